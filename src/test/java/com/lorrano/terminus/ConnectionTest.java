/*
 * Drives the communication screen through its menu, input field and send button against local
 * telnet, TLS and SSH echo servers and a socket that never answers. It then checks the bubbles,
 * toasts, dialogs, menu icons and stored database that result. Each test seeds one stored
 * communication with open, taps its listing row and works on the screen that opens, after setUp
 * has given it a new process. bubbles flattens the exchange list into strings, marking client
 * messages with "> " so they can be told apart from server lines. connect and sendAndSeeReply wait
 * on that view or on the menu rather than on a fixed delay. Servers are closed by
 * try-with-resources or finally, so a failing assertion does not leave one running.
 */
package com.lorrano.terminus;

import static com.lorrano.terminus.AppDriver.*;
import static com.lorrano.terminus.ListingTest.row;
import static com.lorrano.terminus.ListingTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrano.terminus.Classes.SocketUtils;

import org.apache.sshd.server.SshServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Connecting, sending and disconnecting over telnet, ssl and ssh, against servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Runs before every test, so each test starts from newProcess and not from what the previous
     * test left behind.
     */
    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    /**
     * Stores a single communication with id 1, the loopback address and the given port, protocol,
     * credentials and connected flag, with no exchanges and status "default" so it shows in the
     * main listing. It then starts the listing and taps row 0, which must be this communication
     * because it is the only one, and returns the screen that the tap opens.
     */
    private static CommunicationActivity open(String protocol, int port, String username, String password, boolean connected) throws Exception {
        writeDatabase(communication(1, "127.0.0.1", port, protocol, username, password, "{}", connected, 1000, "default"));
        CommunicationListingActivity listing = start();
        click(row(listing.findViewById(R.id.list_view_communications_advanced), 0).findViewById(R.id.linear_layout_main));
        return next();
    }

    /** The texts of the bubbles that the screen shows, session after session. */
    private static List<String> bubbles(CommunicationActivity screen) {
        // The exchange list holds one row per session, each with its own bubble layout.
        ListView list = screen.findViewById(R.id.list_view_exchanges);
        List<String> texts = new ArrayList<>();
        // Returns an empty list while the exchange list is hidden, so a screen with no session yet
        // compares equal to List.of().
        if (list.getVisibility() != View.VISIBLE) return texts;
        // ListingTest.rows leaves out the header and footer spacers, so i counts sessions and
        // row(list, i) shifts it past the header.
        for (int i = 0; i < ListingTest.rows(list); i++) {
            LinearLayout bubbles = row(list, i).findViewById(R.id.linear_layout_exchange);
            for (int j = 0; j < bubbles.getChildCount(); j++) {
                // A bubble holds either the outgoing text view or the incoming one; when the
                // outgoing one is absent the incoming one must exist. Sending ls and getting its
                // echo yields "> ls" then "echo: ls".
                TextView client = bubbles.getChildAt(j).findViewById(R.id.text_view_message_out_coming);
                TextView server = bubbles.getChildAt(j).findViewById(R.id.text_view_message_incoming);
                texts.add(client != null ? "> " + client.getText() : server.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Sets the input text and taps send without waiting, so callers that need the reply use
     * sendAndSeeReply.
     */
    private static void send(CommunicationActivity screen, String command) {
        ((EditText) screen.findViewById(R.id.edit_text_input)).setText(command);
        click(screen.findViewById(R.id.image_view_send));
    }

    /**
     * Tapping the disconnected icon starts the connection, and the connected icon appearing in the
     * menu is taken as its end.
     */
    private static void connect(CommunicationActivity screen) throws InterruptedException {
        menu(screen, R.id.action_disconnected);
        waitFor("connected", () -> menuVisible(screen, R.id.action_connected));
    }

    /**
     * The echo servers answer "echo: " followed by the command, so the expected reply bubble is
     * known before it arrives.
     */
    private static void sendAndSeeReply(CommunicationActivity screen, String command) throws InterruptedException {
        send(screen, command);
        waitFor("reply to " + command, () -> bubbles(screen).contains("echo: " + command));
    }

    /**
     * True only while a dialog is up whose title reads the error title; a null dialog
     * short-circuits before findViewById is called on it.
     */
    private static boolean errorShown(CommunicationActivity screen) {
        TextView title = dialog() == null ? null : dialog().findViewById(R.id.text_view_title);
        return title != null && screen.getString(R.string.dialog_error).equals(title.getText().toString());
    }

    @Test
    public void telnetConnectsAndShowsCommandsWithReplies() throws Exception {
        try (TestServers.Echo server = TestServers.telnet()) {
            CommunicationActivity screen = open("telnet", server.port(), "", null, false);
            // Before connecting, the menu offers only the disconnected icon, which is the one
            // tapped to connect.
            assertTrue(menuVisible(screen, R.id.action_disconnected));

            connect(screen);
            // A successful connect shows the success toast and leaves the loading dialog closed.
            assertEquals(screen.getString(R.string.new_communication_activity_legend_communication_success), ShadowToast.getTextOfLatestToast());
            assertFalse(dialog().isShowing());
            sendAndSeeReply(screen, "ls");
            sendAndSeeReply(screen, "pwd");

            assertEquals(List.of("> ls", "echo: ls", "> pwd", "echo: pwd"), bubbles(screen));
            // While the session is live, the stored communication carries connected true.
            assertTrue(readDatabase().contains("\"connected\":true"));

            // every message removed, then the server's next line shows
            LinearLayout all = row(screen.findViewById(R.id.list_view_exchanges), 0).findViewById(R.id.linear_layout_exchange);
            // Bubbles alternate outgoing and incoming, so even indexes pick the client view. The
            // long click on the first bubble begins the selection and the plain clicks add the
            // other three.
            for (int j = 0; j < all.getChildCount(); j++) {
                View bubble = all.getChildAt(j).findViewById(j % 2 == 0 ? R.id.text_view_message_out_coming : R.id.text_view_message_incoming);
                if (j == 0) bubble.performLongClick(); else bubble.performClick();
            }
            menu(screen, R.id.action_remove);
            click(dialog().findViewById(R.id.button_positive));
            assertEquals(List.of(), bubbles(screen));
            // Removing the messages did not close the session, so a line pushed now still arrives
            // and is the only bubble.
            server.push("news");
            waitFor("the news", () -> bubbles(screen).equals(List.of("news")));
        }
    }

    // Robolectric's Conscrypt provider can't run the JDK's TLS server that the test uses.
    @ConscryptMode(ConscryptMode.Mode.OFF)
    @Test
    public void sslConnectsAndShowsReply() throws Exception {
        // port() reports the port the server actually listens on, and that port is what gets
        // stored in the communication.
        try (TestServers.Echo server = TestServers.ssl(0)) {
            CommunicationActivity screen = open("ssl", server.port(), "", null, false);
            connect(screen);
            sendAndSeeReply(screen, "hello");
            assertEquals(List.of("> hello", "echo: hello"), bubbles(screen));
        }
    }

    /** Back on the loading dialog cancels: the listing is back, and the attempt's end reaches no screen. */
    @ConscryptMode(ConscryptMode.Mode.OFF)
    @Test
    public void cancellingConnectionReturnsToListing() throws Exception {
        // Declared outside the try block because both are needed after the silent socket is
        // closed.
        CommunicationActivity screen;
        int port;
        // accepts the connection in its backlog and never answers the handshake
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The port is kept so that a TLS server can later be opened on the same port without
            // changing the stored communication.
            port = silent.getLocalPort();
            screen = open("ssl", port, "", null, false);
            menu(screen, R.id.action_disconnected);
            // Waits until the loading dialog shows the connecting legend, so the back press lands
            // during the attempt and not before it starts.
            waitFor("connecting", () -> screen.getString(R.string.communication_content_legend_connecting)
                    .equals(((TextView) dialog().findViewById(R.id.text_view_loading)).getText().toString()));
            dialog().onBackPressed();
            // Lets the work posted by the back press run before the toast is read.
            idle();
            assertEquals(screen.getString(R.string.new_communication_activity_legend_communication_canceled), ShadowToast.getTextOfLatestToast());
        }
        CommunicationListingActivity listing = back();
        // The test goes on only once an errorHandler intent has been broadcast, so the later
        // reconnect cannot race with the end of the cancelled attempt.
        waitFor("the attempt's end", () -> shadowOf(listing.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "errorHandler".equals(intent.getAction())));

        // A working TLS echo server now listens on the port the silent socket used, so tapping the
        // same row must connect.
        try (TestServers.Echo server = TestServers.ssl(port)) {
            click(row(listing.findViewById(R.id.list_view_communications_advanced), 0).findViewById(R.id.linear_layout_main));
            connect(next());
        }
    }

    /** A screen opened again while a cancelled attempt goes on takes that attempt's connection. */
    @Test
    public void reopenedScreenTakesCancelledAttemptsConnection() throws Exception {
        SshServer sshd = TestServers.ssh("bob", "secret");
        // The future completes false after ten seconds unless the test completes it first, so
        // authentication blocks until the test releases it.
        CompletableFuture<Boolean> login = new CompletableFuture<Boolean>().completeOnTimeout(false, 10, TimeUnit.SECONDS);
        // Every login blocks on login.join(), which keeps the first attempt stuck in
        // authentication while its screen is left and opened again.
        sshd.setPasswordAuthenticator((name, given, session) -> login.join() && "secret".equals(given));
        try {
            CommunicationActivity screen = open("ssh", sshd.getPort(), "bob", "secret", false);
            menu(screen, R.id.action_disconnected);
            // Cancels from the loading dialog while authentication is still held.
            dialog().onBackPressed();
            CommunicationListingActivity listing = back();
            click(row(listing.findViewById(R.id.list_view_communications_advanced), 0).findViewById(R.id.linear_layout_main));
            CommunicationActivity reopened = next();
            // Login is released only after the reopened screen exists, so this new screen, not the
            // closed one, must end up connected.
            login.complete(true);
            waitFor("connected", () -> menuVisible(reopened, R.id.action_connected));
        } finally {
            // stop(true) stops the server immediately and also runs when an assertion fails.
            sshd.stop(true);
        }
    }

    /**
     * With the password already stored, connecting needs no prompt and a command gets its echo.
     */
    @Test
    public void sshConnectsWithStoredPassword() throws Exception {
        SshServer sshd = TestServers.ssh("bob", "secret");
        try {
            CommunicationActivity screen = open("ssh", sshd.getPort(), "bob", "secret", false);
            connect(screen);
            sendAndSeeReply(screen, "whoami");
        } finally {
            sshd.stop(true);
        }
    }

    /** Opens an ssh communication with no stored password and connects: a ping, then the prompt. */
    private static CommunicationActivity openAtPasswordPrompt(SshServer sshd) throws Exception {
        // A null password leaves the communication with nothing stored, which is what makes
        // connecting ask for one.
        CommunicationActivity screen = open("ssh", sshd.getPort(), "bob", null, false);
        menu(screen, R.id.action_disconnected);
        waitFor("the password prompt", () -> screen.findViewById(R.id.text_view_credentials).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** With no stored password: a ping, the prompt, then the password is kept or used once. */
    @Test
    public void sshPromptsForPasswordAndSavesOrNot() throws Exception {
        SshServer sshd = TestServers.ssh("bob", "secret");
        try {
            CommunicationActivity screen = openAtPasswordPrompt(sshd);
            TextView credentials = screen.findViewById(R.id.text_view_credentials);
            // Only the end of the credentials text is checked: the user, host and port followed by
            // the password legend.
            assertTrue(credentials.getText().toString().endsWith("bob@127.0.0.1:" + sshd.getPort()
                    + screen.getString(R.string.new_communication_activity_legend_output_password)));

            // While the prompt is open, the input field takes password input.
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    ((EditText) screen.findViewById(R.id.edit_text_input)).getInputType());
            send(screen, "secret");
            // The negative button of the dialog shown after the password is sent is the choice not
            // to keep it.
            click(dialog().findViewById(R.id.button_negative));
            waitFor("connected", () -> menuVisible(screen, R.id.action_connected));
            // Not keeping it hides the prompt, clears the static SocketUtils.tmpPassword and
            // leaves a null password in the database.
            assertEquals(View.GONE, credentials.getVisibility());
            assertNull(SocketUtils.tmpPassword);
            assertTrue(readDatabase().contains("\"password\":null"));
            sendAndSeeReply(screen, "once");

            // Disconnecting and connecting again must prompt again, which shows the password from
            // before was not remembered.
            menu(screen, R.id.action_connected);
            waitFor("disconnected", () -> menuVisible(screen, R.id.action_disconnected));
            menu(screen, R.id.action_disconnected);
            waitFor("the password prompt again", () -> credentials.getVisibility() == View.VISIBLE);
            send(screen, "secret");
            // This time the positive button keeps it, and the password is written into the stored
            // communication.
            click(dialog().findViewById(R.id.button_positive));
            waitFor("connected", () -> menuVisible(screen, R.id.action_connected));
            assertTrue(readDatabase().contains("\"password\":\"secret\""));
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    public void commandsHistoryResendsCommandNewestFirst() throws Exception {
        try (TestServers.Echo server = TestServers.telnet()) {
            CommunicationActivity screen = open("telnet", server.port(), "", null, false);
            click(screen.findViewById(R.id.image_view_commands_history));
            LinearLayout history = dialog().findViewById(R.id.linear_layout);
            // With no command sent yet, the history dialog holds one text view carrying the
            // no-commands legend.
            assertEquals(screen.getString(R.string.communication_content_no_commands), ((TextView) history.getChildAt(0)).getText().toString());
            click(dialog().findViewById(R.id.button_positive));

            connect(screen);
            sendAndSeeReply(screen, "ls");
            sendAndSeeReply(screen, "pwd");
            sendAndSeeReply(screen, "ls");
            click(screen.findViewById(R.id.image_view_commands_history));
            history = dialog().findViewById(R.id.linear_layout);
            // After ls, pwd, ls there are two entries and pwd is first, so the repeated ls adds no
            // third entry.
            assertEquals(2, history.getChildCount());
            assertEquals("pwd", ((TextView) history.getChildAt(0)).getText().toString());
            click(history.getChildAt(0));
            // Three commands made six bubbles; tapping the entry sends pwd again, so bubbles seven
            // and eight are its command and echo, and index 7 is the echo.
            waitFor("the resent command's reply", () -> bubbles(screen).size() == 8);
            assertEquals("echo: pwd", bubbles(screen).get(7));
        }
    }

    @Test
    public void disconnectClosesAndListingRedrawsOnData() throws Exception {
        try (TestServers.Echo server = TestServers.telnet()) {
            CommunicationActivity screen = open("telnet", server.port(), "", null, false);
            connect(screen);
            // Going back to the listing keeps the session open.
            CommunicationListingActivity listing = back();
            ListView list = listing.findViewById(R.id.list_view_communications_advanced);

            server.push("news");
            // Maps adapter position 0 past the header to a visible child: with one header and
            // nothing scrolled, child 1 - 0 = 1 is the first communication.
            waitFor("the listing's row to show the news", () ->
                    "news".equals(text(list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()), R.id.text_view_legend)));

            click(row(list, 0).findViewById(R.id.linear_layout_main));
            CommunicationActivity again = next();
            // The reopened screen shows the connected icon because the session stayed open while
            // the listing was shown.
            assertTrue(menuVisible(again, R.id.action_connected));
            menu(again, R.id.action_connected);
            waitFor("disconnected", () -> menuVisible(again, R.id.action_disconnected));
            assertEquals(again.getString(R.string.communication_content_legend_disconnected), ShadowToast.getTextOfLatestToast());
            // Disconnecting shows the disconnected toast and stores connected false.
            assertTrue(readDatabase().contains("\"connected\":false"));
        }
    }

    @Test
    public void refusedConnectionShowsErrorAndStaysDisconnected() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket right away leaves a port that
        // nothing listens on.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        CommunicationActivity screen = open("telnet", closedPort, "", null, false);
        menu(screen, R.id.action_disconnected);
        waitFor("the error dialog", () -> errorShown(screen));
        // The error dialog's legend starts with the error text, and the menu stays in the
        // disconnected state.
        assertTrue(((TextView) dialog().findViewById(R.id.text_view_legend)).getText().toString()
                .startsWith(screen.getString(R.string.communication_content_legend_error)));
        assertTrue(menuVisible(screen, R.id.action_disconnected));
        assertFalse(menuVisible(screen, R.id.action_connected));
    }

    @Test
    public void sshWrongPasswordShowsErrorAndPromptsAgain() throws Exception {
        SshServer sshd = TestServers.ssh("bob", "secret");
        try {
            CommunicationActivity screen = openAtPasswordPrompt(sshd);
            TextView credentials = screen.findViewById(R.id.text_view_credentials);
            send(screen, "wrong");
            // A wrong password is sent and not kept.
            click(dialog().findViewById(R.id.button_negative));
            waitFor("the error dialog", () -> errorShown(screen));
            // the prompt is asked again
            String prompts = credentials.getText().toString();
            // indexOf and lastIndexOf differ only when the user and host text appears at least
            // twice, which shows that a second prompt was appended after the first.
            assertNotEquals(prompts.indexOf("bob@127.0.0.1:"), prompts.lastIndexOf("bob@127.0.0.1:"));
            assertTrue(menuVisible(screen, R.id.action_disconnected));
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    public void restartedAppShowsStoredConnectionAsDisconnected() throws Exception {
        // Stored as connected, on port 23 with no server and in a new process, yet the screen
        // shows disconnected and the stored flag is no longer true.
        CommunicationActivity screen = open("telnet", 23, "", null, true);
        assertTrue(menuVisible(screen, R.id.action_disconnected));
        assertFalse(menuVisible(screen, R.id.action_connected));
        assertFalse(readDatabase().contains("\"connected\":true"));
    }
}
