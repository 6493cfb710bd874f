/*
 * Robolectric tests of the communication screen, opened by tapping the first row of the listing.
 * Each test starts from fresh static state and one stored telnet communication with two exchanges:
 * key 1000 holding "ls", "a.txt" and "b.txt", and key 5000 holding "pwd". The tests check what the
 * screen shows and what it writes back to the stored file: bubbles and read marks, the empty
 * legend, an unknown id, selecting, copying and removing messages, and archiving from the menu.
 */
package com.lorrano.terminus;

import static com.lorrano.terminus.AppDriver.*;
import static com.lorrano.terminus.ListingTest.row;
import static com.lorrano.terminus.ListingTest.rows;
import static com.lorrano.terminus.ListingTest.text;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrano.terminus.Classes.Communication;
import com.lorrano.terminus.Classes.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The communication screen's stored exchanges, selection and archiving, reached from the listing. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    @Before
    public void setUp() throws Exception {
        // Runs before the file is written, so no state from an earlier test survives into start.
        newProcess();
        // Only "ls" and "pwd", the client messages, start as seen.
        writeDatabase(communication(1, "host.test", 23, "telnet", "", null,
                "{\"1000\":[" + message(1001, "ls", "client", true) + "," + message(1002, "a.txt", "server", false) + ","
                        + message(1003, "b.txt", "server", false) + "],\"5000\":[" + message(5001, "pwd", "client", true) + "]}",
                false, 1000, "default"));
    }

    private static CommunicationActivity open() throws Exception {
        CommunicationListingActivity listing = start();
        // Tapping the row's main layout starts the communication screen, which next() opens.
        click(row(listing.findViewById(R.id.list_view_communications_advanced), 0).findViewById(R.id.linear_layout_main));
        return next();
    }

    private static LinearLayout bubbles(CommunicationActivity screen, int exchange) {
        // The exchange index is the row index in the list; row 0 here is exchange 1000.
        return row(screen.findViewById(R.id.list_view_exchanges), exchange).findViewById(R.id.linear_layout_exchange);
    }

    @Test
    public void showsExchangesAsBubblesAndMarksThemSeen() throws Exception {
        CommunicationActivity screen = open();
        // Opening the screen marks every message seen and saves it, so no unseen flag is left in
        // the file.
        assertFalse(readDatabase().contains("\"seen\":false"));

        ListView list = screen.findViewById(R.id.list_view_exchanges);
        assertEquals(2, rows(list));
        View first = row(list, 0);
        // Built with the same DateUtils call, so the check does not depend on locale or time zone.
        assertEquals(DateUtils.getDateTimeFromTimeStamp(1000), text(first, R.id.text_view_date_time_exchange));
        LinearLayout bubbles = first.findViewById(R.id.linear_layout_exchange);
        assertEquals(3, bubbles.getChildCount());
        // Client messages show as outgoing bubbles and server messages as incoming ones, in stored
        // order.
        assertEquals("ls", text(bubbles.getChildAt(0), R.id.text_view_message_out_coming));
        assertEquals("a.txt", text(bubbles.getChildAt(1), R.id.text_view_message_incoming));
        assertEquals("b.txt", text(bubbles.getChildAt(2), R.id.text_view_message_incoming));
        // the last bubble of a session carries its time, and only the last of a run of replies its icon
        assertEquals(View.VISIBLE, bubbles.getChildAt(2).findViewById(R.id.linear_layout_date_time_last_content_in_list).getVisibility());
        assertEquals(View.INVISIBLE, bubbles.getChildAt(1).findViewById(R.id.relative_layout_icon).getVisibility());

        CommunicationListingActivity listing = back();
        TextView label = row(listing.findViewById(R.id.list_view_communications_advanced), 0).findViewById(R.id.text_view_label);
        // Back on the listing, the label is no longer bold since nothing is unseen.
        assertEquals(Typeface.DEFAULT, label.getTypeface());
    }

    @Test
    public void communicationWithoutExchangesShowsLegend() throws Exception {
        // Replaces setUp's file before start, so this communication has no exchanges.
        writeDatabase(communication(1, "host.test", 23, "telnet", "", null, "{}", false, 1000, "default"));
        CommunicationActivity screen = open();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_error).getVisibility());
        assertEquals(screen.getString(R.string.communication_content_no_exchanges),
                text(screen.findViewById(R.id.layout_error), R.id.text_view_legend));
        // The legend replaces the list, which is removed from the layout.
        assertEquals(View.GONE, screen.findViewById(R.id.list_view_exchanges).getVisibility());
    }

    /** A screen opened with an unknown id shows nothing, ignores broadcasts and closes. */
    @Test
    public void unknownCommunicationOpensAndCloses() throws Exception {
        start();
        // Built directly with id 99, which no stored communication has.
        ActivityController<CommunicationActivity> screen = Robolectric.buildActivity(CommunicationActivity.class,
                new Intent(context(), CommunicationActivity.class).putExtra(Communication.intent, 99)).setup();
        // A broadcast for id 1 arrives while the screen holds 99; the test passes if nothing
        // throws here or while the screen is torn down.
        context().sendBroadcast(new Intent("didReceiveData").putExtra(Communication.intent, 1));
        idle();
        screen.pause().stop().destroy();
    }

    @Test
    public void selectedMessagesAreCopiedAndRemoved() throws Exception {
        CommunicationActivity screen = open();

        // A long click starts the selection with a.txt, and the toolbar legend shows the count.
        bubbles(screen, 0).getChildAt(1).findViewById(R.id.text_view_message_incoming).performLongClick();
        assertEquals("1", text(screen, R.id.toolbar_legend));
        menu(screen, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a.txt", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying ends the selection, so copy is no longer offered.
        assertFalse(menuVisible(screen, R.id.action_copy));

        bubbles(screen, 0).getChildAt(0).findViewById(R.id.text_view_message_out_coming).performLongClick();
        // While selecting, plain clicks add messages, here across both exchanges.
        click(bubbles(screen, 0).getChildAt(1).findViewById(R.id.text_view_message_incoming));
        click(bubbles(screen, 1).getChildAt(0).findViewById(R.id.text_view_message_out_coming));
        assertEquals("3", text(screen, R.id.toolbar_legend));
        // With these three selected, copy is not offered.
        assertFalse(menuVisible(screen, R.id.action_copy));
        menu(screen, R.id.action_remove);
        // The dialog title carries the count.
        assertEquals("Remove 3 messages", ((TextView) dialog().findViewById(R.id.text_view_title)).getText().toString());
        // leaving the screen ends the selection; the confirmed one is still removed
        leaveAndReturn();
        // The dialog still removes the three after the screen came back.
        click(dialog().findViewById(R.id.button_positive));

        String stored = readDatabase();
        // "ls" is matched with its quotes since the bare letters occur in "false"; "5000" is gone
        // because removing pwd empties that exchange, which is dropped.
        assertFalse(stored.contains("\"ls\"") || stored.contains("a.txt") || stored.contains("pwd") || stored.contains("5000"));
        assertTrue(stored.contains("b.txt"));
        assertEquals(1, rows(screen.findViewById(R.id.list_view_exchanges)));
        // Only b.txt is left, in exchange 1000.
        assertEquals(1, bubbles(screen, 0).getChildCount());
    }

    @Test
    public void archivesAndUnarchivesFromItsMenu() throws Exception {
        CommunicationActivity screen = open();
        // One menu item serves both ways; its title follows the status.
        assertEquals(screen.getString(R.string.action_archive), titleOf(screen, R.id.action_archive));
        menu(screen, R.id.action_archive);
        // Archiving finishes the screen and saves the archived status.
        assertTrue(screen.isFinishing());
        assertTrue(readDatabase().contains("\"status\":\"archived\""));

        CommunicationListingActivity listing = back();
        // The listing no longer shows the archived communication.
        assertEquals(0, rows(listing.findViewById(R.id.list_view_communications_advanced)));
        // The archived listing opens from the listing's menu and leads to the same screen.
        menu(listing, R.id.action_archived);
        CommunicationListingArchivedActivity archived = next();
        click(row(archived.findViewById(R.id.list_view_communications_advanced), 0).findViewById(R.id.linear_layout_main));
        screen = next();
        assertEquals(screen.getString(R.string.action_unarchive), titleOf(screen, R.id.action_archive));
        menu(screen, R.id.action_archive);
        assertTrue(readDatabase().contains("\"status\":\"default\""));

        // Back reloads the archived list, now empty, and the main listing shows the communication
        // again.
        archived = back();
        assertEquals(0, rows(archived.findViewById(R.id.list_view_communications_advanced)));
        listing = back();
        assertEquals(1, rows(listing.findViewById(R.id.list_view_communications_advanced)));
    }

    private static String titleOf(CommunicationActivity screen, int id) {
        androidx.appcompat.widget.Toolbar toolbar = screen.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id).getTitle().toString();
    }
}
