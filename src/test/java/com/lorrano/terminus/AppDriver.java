/*
 * Plays the app under Robolectric the way a user and Android would. A stack of activity
 * controllers stands for the open screens: next and back move them through pause, stop, restart,
 * resume and destroy in Android's order, and every service intent the app sent goes to a single
 * SocketService controller. Tests fill the stored JSON file with writeDatabase, communication and
 * message before start, and read it back to check what was saved. Each interaction ends in idle,
 * so queued service work, broadcasts and posted tasks have run before the next assertion; waitFor
 * repeats idle for background threads.
 */
package com.lorrano.terminus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


import com.lorrano.terminus.Classes.Database;
import com.lorrano.terminus.Classes.SocketService;
import com.lorrano.terminus.Classes.SocketUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a user would under Robolectric: its start, the activities it opens, the socket service it starts. */
final class AppDriver {

    /**
     * Created on the first service intent and reused for all later ones, like one running service.
     */
    private static ServiceController<SocketService> service;
    /**
     * The top of the deque is the visible screen.
     */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    private AppDriver() {
    }

    /** Forgets what an earlier test left in the app's static state, as a new process would. */
    static void newProcess() throws Exception {
        Database.database = null;
        Database.obj = null;
        // The communications list is private, so it is reached by reflection and cleared in place.
        Field field = Database.class.getDeclaredField("communications");
        field.setAccessible(true);
        ((List<?>) field.get(null)).clear();
        SocketUtils.tmpPassword = null;
        // Null makes the next idle create a new service.
        service = null;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static File databaseFile() {
        return new File(context().getFilesDir(), "terminus_db.json");
    }

    static void writeDatabase(String... communications) throws Exception {
        // writeDatabase(a, b) writes {"communications":[a,b]}; with no arguments the list is
        // empty.
        Files.write(databaseFile().toPath(), ("{\"communications\":[" + String.join(",", communications) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    static String readDatabase() throws Exception {
        return new String(Files.readAllBytes(databaseFile().toPath()), StandardCharsets.UTF_8);
    }

    /** A stored communication; exchanges is a JSON object such as {"1000":[message(...)]}. */
    static String communication(int id, String url, int port, String protocol, String username, String password,
                                String exchanges, boolean connected, long lastUsed, String status) {
        // Values go in without escaping, so they must not hold quotes or backslashes; colorId
        // follows the id, so id 1 gives 2 and id 8 gives 1.
        return "{\"id\":" + id + ",\"url\":\"" + url + "\",\"port\":" + port + ",\"fullAddress\":\"" + url + ":" + port
                + "\",\"protocol\":\"" + protocol + "\",\"username\":\"" + username + "\",\"password\":"
                + (password == null ? "null" : "\"" + password + "\"") + ",\"exchanges\":" + exchanges
                + ",\"colorId\":" + (id % 8 + 1) + ",\"connected\":" + connected + ",\"lastUsed\":" + lastUsed
                + ",\"status\":\"" + status + "\"}";
    }

    static String message(long timestamp, String value, String origin, boolean seen) {
        return "{\"timestamp\":" + timestamp + ",\"value\":\"" + value + "\",\"origin\":\"" + origin + "\",\"seen\":" + seen + "}";
    }

    /** The app's start: the launcher activity that the manifest names. */
    static CommunicationListingActivity start() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Taken from the manifest; the cast below expects the listing screen.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        screens.clear();
        screens.push(Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup());
        idle();
        return (CommunicationListingActivity) screens.peek().get();
    }

    /** Opens the activity that the top screen started last, as Android would, and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next() throws Exception {
        ActivityController<? extends Activity> top = screens.peek();
        // Taking the intent consumes it, so each started activity is opened once.
        Intent intent = shadowOf(top.get()).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity was started");
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The old screen pauses, the new one is created, started and resumed, then the old one
        // stops, as on a device.
        top.pause();
        screens.push(Robolectric.buildActivity(type, intent).setup());
        top.stop();
        // A screen that finished itself before starting the next is destroyed and leaves the
        // stack.
        if (top.get().isFinishing()) {
            top.destroy();
            screens.remove(top);
        }
        idle();
        return (T) screens.peek().get();
    }

    /** Presses back on the top screen unless it finished itself, and returns the screen below. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T back() {
        ActivityController<? extends Activity> top = screens.pop();
        // A screen that already finished itself, as archiving does, gets no back press.
        if (!top.get().isFinishing()) top.get().onBackPressed();
        top.pause().stop().destroy();
        // The screen below is restarted and resumed, so its onRestart and onResume run.
        screens.peek().restart().resume();
        idle();
        return (T) screens.peek().get();
    }

    /** Leaves the top screen for another app and comes back to it. */
    static void leaveAndReturn() {
        screens.peek().pause().stop().restart().resume();
        idle();
    }

    /** Hands every intent the app sent to its socket service, then runs the main thread's queue. */
    static void idle() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // startCommand uses flags 0 and start id 1 for every intent.
            if (service == null) service = Robolectric.buildService(SocketService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // Runs after the service intents, so results they post and broadcasts they send are
        // delivered before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Rechecks every 20 ms after an idle, for up to 15 seconds, then fails with the name of
        // what it waited for.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Taps a toolbar menu item. */
    static void menu(AppCompatActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Invokes the item as a tap would, through the activity's menu handling.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static boolean menuVisible(AppCompatActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id).isVisible();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }
}
