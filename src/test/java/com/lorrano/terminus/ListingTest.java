/*
 * Checks the main and archived listings as the app starts from the launcher: which rows show and
 * in what order, the empty and no-results states, search, multi-selection with archive and remove,
 * opening a row, the night theme and the help item's intents. Each test seeds the stored database
 * before start and then compares what the screens show with what readDatabase returns. rows, row
 * and text are package-level helpers that ConnectionTest also uses. They hide the list's header
 * and footer spacers so that index 0 is the first communication.
 */
package com.lorrano.terminus;

import static com.lorrano.terminus.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.lorrano.terminus.Classes.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The listing and the archived listing, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ListingTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a new process, so the seeded database and the screens do not carry
        // over from an earlier test.
        newProcess();
    }

    /** The rows that a list shows, without its header and footer spacers. */
    static int rows(ListView list) {
        // The adapter counts the spacer views too: two communications with one header and one
        // footer give 4 - 1 - 1 = 2.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static View row(ListView list, int index) {
        ListAdapter adapter = list.getAdapter();
        // Asks the adapter for the row at the shifted position with no view to recycle, rather
        // than reading a child of the list, so rows that are not on screen can be reached too.
        return adapter.getView(index + list.getHeaderViewsCount(), null, list);
    }

    /**
     * Casts, so the id must name a TextView.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Stores three communications with values 1000, 2000 and 3000. The third is archived, so the
     * main listing shows only ids 1 and 2, and the two have different flags on their last message.
     */
    static void seedThree() throws Exception {
        writeDatabase(
                communication(1, "alpha.test", 23, "telnet", "", null, "{\"1000\":[" + message(1001, "old reply", "server", true) + "]}", false, 1000, "default"),
                communication(2, "beta.test", 22, "ssh", "bob", "pw", "{\"2000\":[" + message(2001, "fresh reply", "server", false) + "]}", false, 2000, "default"),
                communication(3, "gamma.test", 443, "ssl", "", null, "{}", false, 3000, "archived"));
    }

    @Test
    public void startsFromLauncherWithEmptyDatabase() throws Exception {
        CommunicationListingActivity listing = start();

        assertEquals(View.VISIBLE, listing.findViewById(R.id.layout_empty_data).getVisibility());
        assertEquals(listing.getString(R.string.communication_listing_activity_empty_data_legend), text(listing, R.id.text_view_legend));
        assertEquals(0, rows(listing.findViewById(R.id.list_view_communications_advanced)));
        // Starting with nothing seeded still writes a database with an empty communications array.
        assertTrue(readDatabase().contains("\"communications\":[]"));
    }

    @Config(qualifiers = "night")
    @Test
    public void startsInDarkThemeAtNight() throws Exception {
        CommunicationListingActivity listing = start();
        // The night qualifier makes the theme resolve colorBackground to the dark background color
        // and sets the navigation bar to the black overlay.
        assertEquals(listing.getColor(R.color.darkBackground), ThemeManager.getXmlAttrColor(listing, R.attr.colorBackground));
        assertEquals(listing.getColor(R.color.colorBlackOverlay), listing.getWindow().getNavigationBarColor());
    }

    static String text(android.app.Activity activity, int id) {
        // Searches within the activity's content view; the toolbar title and legend are found this
        // way too.
        return text(activity.findViewById(android.R.id.content), id);
    }

    @Test
    public void listsDefaultCommunicationsMostRecentFirst() throws Exception {
        seedThree();
        CommunicationListingActivity listing = start();
        ListView list = listing.findViewById(R.id.list_view_communications_advanced);

        // Only the two default ones are listed, and beta, with 2000, comes before alpha with 1000.
        assertEquals(2, rows(list));
        View first = row(list, 0);
        assertEquals("beta.test:22", text(first, R.id.text_view_label));
        assertEquals("fresh reply", text(first, R.id.text_view_legend));
        // The label joins address and port, the legend is the last message, and the icon is the
        // address's first letter.
        assertEquals("b", text(first, R.id.text_view_icon));
        // The two rows' label typefaces differ, and they match the differing flags that seedThree
        // gave their last messages.
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) first.findViewById(R.id.text_view_label)).getTypeface());
        View second = row(list, 1);
        assertEquals("alpha.test:23", text(second, R.id.text_view_label));
        assertEquals(Typeface.DEFAULT, ((TextView) second.findViewById(R.id.text_view_label)).getTypeface());
        assertEquals(View.GONE, listing.findViewById(R.id.layout_empty_data).getVisibility());
    }

    static SearchView searchView(CommunicationListingActivity listing) {
        Toolbar toolbar = listing.findViewById(R.id.toolbar);
        // The search view is the action view of the toolbar's menu item, so the menu must already
        // be inflated.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    @Test
    public void searchFiltersByAddressPrefix() throws Exception {
        seedThree();
        CommunicationListingActivity listing = start();
        ListView list = listing.findViewById(R.id.list_view_communications_advanced);
        SearchView search = searchView(listing);

        // "ALP" matches alpha.test, so the match ignores case.
        search.setQuery("ALP", false);
        waitFor("one match", () -> rows(list) == 1);
        assertEquals("alpha.test:23", text(row(list, 0), R.id.text_view_label));

        search.setQuery("zeta", false);
        waitFor("no match", () -> rows(list) == 0);
        // With no match, the empty layout shows the no-results legend rather than the empty-data
        // one.
        assertEquals(View.VISIBLE, listing.findViewById(R.id.layout_empty_data).getVisibility());
        assertEquals(listing.getString(R.string.communication_listing_activity_filter_no_results), text(listing, R.id.text_view_legend));
    }

    @Test
    public void tappingRowOpensCommunication() throws Exception {
        seedThree();
        CommunicationListingActivity listing = start();
        // Row 1 is alpha, the older of the two communications.
        click(row(listing.findViewById(R.id.list_view_communications_advanced), 1).findViewById(R.id.linear_layout_main));

        CommunicationActivity opened = next();
        assertEquals("alpha.test:23", text(opened, R.id.toolbar_title));
    }

    @Test
    public void selectedRowsAreArchived() throws Exception {
        seedThree();
        CommunicationListingActivity listing = start();
        ListView list = listing.findViewById(R.id.list_view_communications_advanced);

        // The long click on beta starts the selection, a tap on alpha adds it, and the toolbar
        // legend counts the selected rows.
        row(list, 0).findViewById(R.id.linear_layout_main).performLongClick();
        click(row(list, 1).findViewById(R.id.linear_layout_main));
        assertEquals("2", text(listing, R.id.toolbar_legend));
        assertTrue(menuVisible(listing, R.id.action_archive));
        // a second tap on a selected row deselects it
        click(row(list, 1).findViewById(R.id.linear_layout_main));
        assertEquals("1", text(listing, R.id.toolbar_legend));

        // Archiving leaves only alpha and hides the archive action, since nothing is selected any
        // more.
        menu(listing, R.id.action_archive);
        assertEquals(1, rows(list));
        assertEquals("alpha.test:23", text(row(list, 0), R.id.text_view_label));
        assertFalse(menuVisible(listing, R.id.action_archive));
        // With whitespace stripped, the pattern needs an archived status between "id":2 and
        // "id":3, which is the status of communication 2.
        assertTrue(readDatabase().replaceAll("\\s", "").matches(".*\"id\":2,.*\"status\":\"archived\".*\"id\":3.*"));
    }

    @Test
    public void selectedRowsAreRemovedOnlyAfterConfirmation() throws Exception {
        seedThree();
        CommunicationListingActivity listing = start();
        ListView list = listing.findViewById(R.id.list_view_communications_advanced);

        row(list, 0).findViewById(R.id.linear_layout_main).performLongClick();
        menu(listing, R.id.action_remove);
        Dialog dialog = dialog();
        // The title counts the selected rows, here one.
        assertEquals("Remove 1 communication", ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());
        click(dialog.findViewById(R.id.button_negative));
        // The negative button removes nothing.
        assertTrue(readDatabase().contains("beta.test"));

        menu(listing, R.id.action_remove);
        // leaving the screen ends the selection; the confirmed one is still removed
        leaveAndReturn();
        // The confirm dialog is still there after returning, and confirming removes beta, leaving
        // only alpha.
        click(dialog().findViewById(R.id.button_positive));
        assertFalse(readDatabase().contains("beta.test"));
        assertEquals(1, rows(list));
    }

    /** Archiving and removing selected search results act on the stored communications. */
    @Test
    public void selectedSearchResultsAreArchivedAndRemoved() throws Exception {
        // alpha and alps both start with "alp"; beta does not.
        writeDatabase(
                communication(1, "alpha.example", 23, "telnet", "", null, "{}", false, 1000, "default"),
                communication(2, "beta.example", 23, "telnet", "", null, "{}", false, 2000, "default"),
                communication(3, "alps.example", 22, "ssh", "bob", null, "{}", false, 3000, "default"));
        CommunicationListingActivity listing = start();
        ListView list = listing.findViewById(R.id.list_view_communications_advanced);
        SearchView search = searchView(listing);

        search.setQuery("alp", false);
        waitFor("two matches", () -> rows(list) == 2);
        // The matches are listed newest first, alps with 3000 then alpha with 1000, so row 1 is
        // alpha.
        row(list, 1).findViewById(R.id.linear_layout_main).performLongClick();
        menu(listing, R.id.action_archive);
        assertEquals(1, rows(list));
        assertEquals("alps.example:22", text(row(list, 0), R.id.text_view_label));
        assertTrue(readDatabase().replaceAll("\\s", "").matches(".*\"id\":1,.*\"status\":\"archived\".*\"id\":2.*"));
        // Clearing the search shows alps and beta, so the archive acted on alpha's stored record
        // and not only on the filtered list.
        search.setQuery("", false);
        waitFor("the cleared search", () -> rows(list) == 2);
        assertEquals("beta.example:23", text(row(list, 1), R.id.text_view_label));
        menu(listing, R.id.action_archived);
        // The archived listing is opened from the menu and must show alpha.
        ListView archived = ((CommunicationListingArchivedActivity) next()).findViewById(R.id.list_view_communications_advanced);
        assertEquals("alpha.example:23", text(row(archived, 0), R.id.text_view_label));
        back();

        // With alpha archived, the search finds only alps, which is selected and removed after
        // confirmation.
        search.setQuery("alp", false);
        waitFor("one match", () -> rows(list) == 1);
        row(list, 0).findViewById(R.id.linear_layout_main).performLongClick();
        menu(listing, R.id.action_remove);
        click(dialog().findViewById(R.id.button_positive));
        assertEquals(0, rows(list));
        // Removal empties the filtered list and deletes alps from the database; clearing the
        // search leaves beta alone.
        assertFalse(readDatabase().contains("alps.example"));
        search.setQuery("", false);
        waitFor("the cleared search", () -> rows(list) == 1);
        assertEquals("beta.example:23", text(row(list, 0), R.id.text_view_label));
    }

    @Test
    public void archivedScreenListsUnarchivesRemovesAndOpens() throws Exception {
        // All three are archived, so the main listing starts on its empty layout.
        writeDatabase(
                communication(3, "gamma.test", 443, "ssl", "", null, "{}", false, 3000, "archived"),
                communication(4, "delta.test", 23, "telnet", "", null, "{}", false, 4000, "archived"),
                communication(5, "eps.test", 23, "telnet", "", null, "{}", false, 5000, "archived"));
        CommunicationListingActivity listing = start();
        assertEquals(View.VISIBLE, listing.findViewById(R.id.layout_empty_data).getVisibility());

        menu(listing, R.id.action_archived);
        CommunicationListingArchivedActivity archived = next();
        ListView list = archived.findViewById(R.id.list_view_communications_advanced);
        assertEquals(3, rows(list));
        // eps, with the largest value, is listed first.
        assertEquals("eps.test:23", text(row(list, 0), R.id.text_view_label));

        row(list, 0).findViewById(R.id.linear_layout_main).performLongClick();
        menu(archived, R.id.action_unarchive);
        // Unarchiving eps leaves two archived rows, with delta first.
        assertEquals(2, rows(list));

        row(list, 0).findViewById(R.id.linear_layout_main).performLongClick();
        menu(archived, R.id.action_remove);
        // Leaving the screen and coming back does not discard the pending remove, and confirming
        // deletes delta.
        leaveAndReturn();
        click(dialog().findViewById(R.id.button_positive));
        assertEquals(1, rows(list));
        assertFalse(readDatabase().contains("delta.test"));

        // A tap on the last archived row, gamma, opens its communication screen.
        click(row(list, 0).findViewById(R.id.linear_layout_main));
        CommunicationActivity opened = next();
        assertEquals("gamma.test:443", text(opened, R.id.toolbar_title));
        back();
        back();
        // The list is looked up again after the two backs, and the main listing now holds eps, the
        // one that was unarchived.
        list = listing.findViewById(R.id.list_view_communications_advanced);
        assertEquals(1, rows(list));
        assertEquals("eps.test:23", text(row(list, 0), R.id.text_view_label));

        menu(listing, R.id.action_archived);
        archived = next();
        row(archived.findViewById(R.id.list_view_communications_advanced), 0).findViewById(R.id.linear_layout_main).performLongClick();
        menu(archived, R.id.action_unarchive);
        // Unarchiving the last archived communication shows the archived listing's own empty
        // legend.
        assertEquals(View.VISIBLE, archived.findViewById(R.id.layout_empty_data).getVisibility());
        assertEquals(archived.getString(R.string.communication_listing_archived_activity_empty_data_legend), text(archived, R.id.text_view_legend));
    }

    @Test
    public void helpOpensStoreOrElseWebPage() throws Exception {
        CommunicationListingActivity listing = start();
        menu(listing, R.id.action_help_and_comments);
        // Without activity checks, the first tap starts a view intent for the app's page in the
        // store.
        Intent store = shadowOf(listing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorrano.terminus", store.getDataString());

        // a device without a store app: only a browser handles the web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lorrano.terminus")), browser);
        menu(listing, R.id.action_help_and_comments);
        assertEquals("http://play.google.com/store/apps/details?id=com.lorrano.terminus", shadowOf(listing).getNextStartedActivity().getDataString());
    }
}
