/*
 * Builds the start intents for SocketService and holds what the two share: the extra keys and the
 * one-shot ssh password.
 */
package com.lorrano.terminus.Classes;

import android.content.Context;
import android.content.Intent;

/**
 * Entry points to SocketService for the activities.
 */
public class SocketUtils {

    public static String TAG = "SocketUtils";

    // Intent extras read by SocketService, next to Communication.intent for the id.
    public static String keyAction = "action";
    /**
     * Holds the command text, which the service reads only for "write".
     */
    public static String keyValue = "value";

    // Password typed with "Don't save": used once by the next ssh connect, which clears it.
    public static String tmpPassword;

    /**
     * Start the service for a communication.
     * @param action "connect", "write", "disconnect" or "ping".
     * @param value command text for "write", null otherwise.
     */
    public static void trigSocketService(Context context, Communication communication, String action, String value) {
        // The value extra is put even when null.
        Intent intent = new Intent(context, SocketService.class);
        intent.putExtra(Communication.intent, communication.getId());
        intent.putExtra(keyAction, action);
        intent.putExtra(keyValue, value);
        context.startService(intent);
    }

    /**
     * Communications stored as connected without a live connection (e.g. after an app restart)
     * are marked disconnected and saved.
     */
    public static void resetAsleepConnections() {
        for (Communication communication : Database.selectAllCommunications()) {
            // isLive reads the service's static map, so this works without the service running; in
            // a new process that map is empty and every stored connected flag is cleared.
            if (communication.isConnected() && !SocketService.isLive(communication.getId())) {
                communication.setConnected(false);
                Database.updateCommunication(communication.getId(), communication);
            }
        }
    }
}
