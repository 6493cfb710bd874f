/*
 * Drives the communication listing and its new-communication form through Robolectric, using the
 * AppDriver helpers to start and leave activities, click views and read the stored database as
 * text. Each test opens the form from the listing's floating button, fills every field and
 * confirms. It then checks either the activity that opens plus the listing rows and stored JSON,
 * or the error dialog and an unchanged database when the input is refused. setUp calls newProcess
 * before every test.
 */
package com.lorrano.terminus;

import static com.lorrano.terminus.AppDriver.*;
import static com.lorrano.terminus.ListingTest.row;
import static com.lorrano.terminus.ListingTest.rows;
import static com.lorrano.terminus.ListingTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The listing's button and the new-communication form. */
@RunWith(RobolectricTestRunner.class)
public class NewCommunicationTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    /**
     * Callers rely on the form being the next activity started after the floating button is
     * clicked.
     */
    private static CommunicationNewActivity openForm(CommunicationListingActivity listing) throws Exception {
        click(listing.findViewById(R.id.extended_floating_action_button));
        return next();
    }

    /**
     * Every field is set, blanks included, so a second call on the same form overwrites what the
     * first left; protocol is a spinner position, and the stored rows checked below show position
     * 0 saved as telnet and 2 as ssh.
     */
    private static void fill(CommunicationNewActivity form, String address, String port, int protocol, String username, String password) {
        ((EditText) form.findViewById(R.id.edit_text_address)).setText(address);
        ((EditText) form.findViewById(R.id.edit_text_port)).setText(port);
        ((Spinner) form.findViewById(R.id.spinner_protocol)).setSelection(protocol);
        ((EditText) form.findViewById(R.id.edit_text_username)).setText(username);
        ((EditText) form.findViewById(R.id.edit_text_password)).setText(password);
        click(form.findViewById(R.id.button_confirm));
    }

    @Test
    public void createdCommunicationsOpenAndAppearInListing() throws Exception {
        CommunicationListingActivity listing = start();

        // With blank username and password, confirming is expected to open the new communication
        // at once, titled address:port.
        fill(openForm(listing), "one.test", "23", 0, "", "");
        CommunicationActivity opened = next();
        assertEquals("one.test:23", text(opened, R.id.toolbar_title));
        // Returning to the listing lets the next openForm click its button again.
        back();

        fill(openForm(listing), "two.test", "2222", 2, "bob", "");
        assertEquals("two.test:2222", text(next(), R.id.toolbar_title));
        back();

        ListView list = listing.findViewById(R.id.list_view_communications_advanced);
        // Rows run newest first, so the second communication created sits at row 0.
        assertEquals(2, rows(list));
        assertEquals("two.test:2222", text(row(list, 0), R.id.text_view_label));
        assertEquals("one.test:23", text(row(list, 1), R.id.text_view_label));
        // Ids follow creation order; the ssh row, confirmed with an empty password field, is
        // stored with password null, while the telnet check stops at protocol.
        String stored = readDatabase();
        assertTrue(stored.contains("\"id\":1,\"url\":\"one.test\",\"port\":23,\"fullAddress\":\"one.test:23\",\"protocol\":\"telnet\""));
        assertTrue(stored.contains("\"id\":2,\"url\":\"two.test\",\"port\":2222,\"fullAddress\":\"two.test:2222\",\"protocol\":\"ssh\",\"username\":\"bob\",\"password\":null"));
    }

    @Test
    public void emptyPortAndDuplicateAddressAreRefused() throws Exception {
        writeDatabase(communication(1, "one.test", 23, "telnet", "", null, "{}", false, 1000, "default"));
        CommunicationNewActivity form = openForm(start());
        // Snapshot taken once, so the final assertion needs both refused confirms to leave the
        // stored text exactly as it was.
        String before = readDatabase();

        // A blank port is reported even though one.test also duplicates the seeded entry, so the
        // port error takes precedence.
        fill(form, "one.test", "", 0, "", "");
        assertEquals(form.getString(R.string.new_communication_activity_error_port),
                ((TextView) dialog().findViewById(R.id.text_view_legend)).getText().toString());
        // Dismisses the port error before the second attempt.
        click(dialog().findViewById(R.id.button_positive));

        // Spinner position 1 differs from the seed's telnet, yet one.test:23 is still refused as a
        // duplicate, so the check does not depend on protocol.
        fill(form, "one.test", "23", 1, "", "");
        assertEquals(form.getString(R.string.new_communication_activity_error_duplicate),
                ((TextView) dialog().findViewById(R.id.text_view_legend)).getText().toString());
        // Refusal means no activity started, the form stays open and nothing was written.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(form.isFinishing());
        assertEquals(before, readDatabase());
    }
}
