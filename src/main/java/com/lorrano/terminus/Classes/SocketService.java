/*
 * Keeps the app's network connections as an Android service: each start intent carries a
 * communication id and an action, and onStartCommand hands it to connect, write, disconnect or
 * ping. Opening and pinging run on a cached pool, writes and closes run on one single thread, and
 * every live connection gets its own daemon reader thread. Results come back through post, which
 * reloads the communication on the main thread. Whoever removes an entry from the static
 * connections map with remove(id, connection) closes that connection and reports it, so each close
 * is reported once.
 */
package com.lorrano.terminus.Classes;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import org.apache.commons.net.telnet.TelnetClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds the telnet, ssl and ssh connections, started through SocketUtils.trigSocketService.
 * Network work runs on background threads; the Communication, the Database and the broadcasts
 * are only touched on the main thread.
 */
public class SocketService extends Service implements SocketEventHandler {

    public static String TAG = "SocketService";

    /**
     * Milliseconds; bounds the TCP connect, the TLS handshake, the ssh session and channel
     * connects, and the ping.
     */
    private static final int timeout = 10000;

    // Live connections keyed by communication id.
    private static final Map<Integer, Connection> connections = new ConcurrentHashMap<>();
    // Connects and pings may block for the time-out, so they run side by side; writes and closes
    // share one thread so they keep their order.
    private static final ExecutorService connector = Executors.newCachedThreadPool();
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    private static long lastTimestamp;

    public static boolean isLive(int id) {
        return connections.containsKey(id);
    }

    // Message and exchange keys must be unique: never repeat or go back, even within one ms.
    static synchronized long nextTimestamp() {
        // Example: after 5000, a second call in the same millisecond gets 5001; if the clock then
        // reads 4990, the next call still gets 5002.
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        // A missing id reads as 0, and the action is dropped unless Database returns a
        // communication for it.
        int id = intent.getIntExtra(Communication.intent, 0);
        String action = intent.getStringExtra(SocketUtils.keyAction);
        Communication communication = Database.selectCommunication(id);
        if (communication == null || action == null) return START_NOT_STICKY;
        Connection connection = connections.get(id);
        switch (action) {
            case "connect":
                // A connect on an id that is already live only repeats the didConnect broadcast;
                // no second connection is opened.
                if (connection != null) didConnect(communication);
                else connect(communication);
                break;
            case "write":
                // Without a live connection the text is neither stored nor sent; the screen gets a
                // warningHandler broadcast.
                if (connection == null) warningHandler(communication);
                else write(communication, connection, intent.getStringExtra(SocketUtils.keyValue));
                break;
            // A successful remove makes this call the owner of the close; the close is queued on
            // the writer so writes already queued for this connection go out first.
            case "disconnect":
                // Removing it here keeps the read loop from reporting the same disconnection.
                if (connection == null || !connections.remove(id, connection)) warningHandler(communication);
                else writer.execute(() -> closed(id, connection, null));
                break;
            case "ping":
                ping(communication);
                break;
        }
        return START_NOT_STICKY;
    }

    private void connect(Communication communication) {
        int id = communication.getId();
        String protocol = communication.getProtocol().toLowerCase();
        String url = communication.getUrl();
        int port = communication.getPort();
        String username = communication.getUsername();
        String password = communication.getPassword();
        // Unsaved ssh password: used once.
        if (password == null && protocol.equals(Communication.protocolSsh)) {
            password = SocketUtils.tmpPassword;
            SocketUtils.tmpPassword = null;
        }
        String pass = password;

        // Broadcast before the attempt is queued, so a screen can show progress while the pool
        // thread blocks for up to the time-out.
        loadHandler(communication);
        connector.execute(() -> {
            Connection connection = new Connection();
            try {
                connection.open(protocol, url, port, username, pass);
            } catch (Exception e) {
                // Releases whatever open created before it threw, such as an ssh session whose
                // channel failed.
                connection.close();
                // Goes through post, so no error is broadcast for a communication deleted in the
                // meantime.
                post(id, c -> errorHandler(e, c));
                return;
            }
            post(id, c -> {
                // A second connect finished first: keep that one.
                if (connections.putIfAbsent(id, connection) != null) {
                    // Closing the surplus connection on the writer keeps network work off the main
                    // thread.
                    writer.execute(connection::close);
                    didConnect(c);
                    return;
                }
                if (c.getExchanges() == null) c.setExchanges(new TreeMap<>());
                // Each successful connect starts a new exchange keyed by nextTimestamp, and
                // addMessage appends to the last exchange, so this session's messages are grouped
                // under it.
                c.getExchanges().put(nextTimestamp(), new ArrayList<>());
                c.setConnected(true);
                Database.updateCommunication(id, c);
                didConnect(c);
                // The reader starts only after the map entry exists, so a server that closes at
                // once still finds an entry to remove and is reported.
                Thread reader = new Thread(() -> read(id, connection), TAG + "-" + id);
                reader.setDaemon(true);
                reader.start();
            });
        });
    }

    private void write(Communication communication, Connection connection, String text) {
        int id = communication.getId();
        // Stored and broadcast on the main thread before the bytes are queued, so a failed send
        // still leaves the message stored.
        addMessage(communication, text, CMessage.originClient, true);
        writer.execute(() -> {
            try {
                connection.out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
                connection.out.flush();
            } catch (IOException e) {
                // Only the first remover reports; if the reader or a disconnect already removed
                // this connection, the failure is dropped.
                if (connections.remove(id, connection)) closed(id, connection, e);
            }
        });
    }

    // Read loop, on the connection's own thread, until the server closes the stream.
    private void read(int id, Connection connection) {
        // Each read becomes one message, so a reply over 4096 bytes, or one arriving in parts, is
        // stored as several messages.
        byte[] buffer = new byte[4096];
        Exception error = null;
        try {
            int n;
            while ((n = connection.in.read(buffer)) != -1) {
                // Strips line breaks only at the end: "a\r\nb\r\n" becomes "a\r\nb", and a chunk
                // made only of line breaks becomes empty and is not stored.
                String text = new String(buffer, 0, n, StandardCharsets.UTF_8).replaceAll("[\r\n]+$", "");
                if (!text.isEmpty()) post(id, c -> addMessage(c, text, CMessage.originServer, false));
            }
        } catch (IOException e) {
            error = e;
        }
        // Only if a user's disconnect did not remove it first.
        if (connections.remove(id, connection)) closed(id, connection, error);
    }

    // Off the main thread, once per connection, after its removal from the live map.
    private void closed(int id, Connection connection, Exception error) {
        // Closing the streams also ends a reader blocked in read; that reader's remove then fails,
        // so a disconnect is not reported twice.
        connection.close();
        post(id, c -> {
            c.setConnected(false);
            Database.updateCommunication(id, c);
            didDisconnect(error, c);
        });
    }

    private void ping(Communication communication) {
        int id = communication.getId();
        String url = communication.getUrl();
        int port = communication.getPort();
        connector.execute(() -> {
            String error = null;
            try (Socket socket = new Socket()) {
                // Only tests that a TCP connection to the address opens within the time-out, with
                // no protocol handshake and apart from any live connection.
                socket.connect(new InetSocketAddress(url, port), timeout);
            } catch (Exception e) {
                error = reason(e);
            }
            String reason = error;
            // The reason travels as the broadcast's "error" extra, and only with "unreachable".
            post(id, c -> broadcast(reason == null ? "reachable" : "unreachable", id, reason));
        });
    }

    // Main thread: append to the latest exchange (created when there is none), save, notify.
    private void addMessage(Communication communication, String text, String origin, boolean seen) {
        Map.Entry<Long, List<CMessage>> latest = communication.getExchanges().lastEntry();
        List<CMessage> messages;
        if (latest != null) {
            messages = latest.getValue();
        } else {
            messages = new ArrayList<>();
            communication.getExchanges().put(nextTimestamp(), messages);
        }
        // Message timestamps come from the same counter, so within this process they never repeat
        // an exchange key or each other.
        messages.add(new CMessage(nextTimestamp(), text, origin, seen));
        Database.updateCommunication(communication.getId(), communication);
        didReceiveData(text, communication);
    }

    private interface Task {
        void run(Communication communication);
    }

    // Run on the main thread with the stored communication; skipped if it was deleted meanwhile.
    private static void post(int id, Task task) {
        // All Database and Communication access happens in these main-thread runs, in posting
        // order.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Reloaded when the task runs, so it acts on the stored state at that moment rather
            // than on a copy captured off the main thread.
            Communication communication = Database.selectCommunication(id);
            if (communication != null) task.run(communication);
        });
    }

    private static String reason(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private void broadcast(String action, int id, String error) {
        Intent intent = new Intent(action).putExtra(Communication.intent, id);
        if (error != null) intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    /**
     * SocketEventHandler: each event is broadcast under its own name with the communication id.
     */

    @Override
    public void didConnect(Communication communication) {
        broadcast("didConnect", communication.getId(), null);
    }

    @Override
    public void didDisconnect(Exception error, Communication communication) {
        broadcast("didDisconnect", communication.getId(), null);
    }

    @Override
    public void didReceiveData(String data, Communication communication) {
        broadcast("didReceiveData", communication.getId(), null);
    }

    @Override
    public void loadHandler(Communication communication) {
        broadcast("loadHandler", communication.getId(), null);
    }

    @Override
    public void warningHandler(Communication communication) {
        broadcast("warningHandler", communication.getId(), "not connected");
    }

    @Override
    public void errorHandler(Exception error, Communication communication) {
        broadcast("errorHandler", communication.getId(), reason(error));
    }

    // One open connection: its streams and what has to be closed.
    private static class Connection {
        InputStream in;
        OutputStream out;
        private TelnetClient telnet;
        private Socket socket;
        private Session session;
        private Channel channel;

        /**
         * Fields are set as each step succeeds, so after a failure close() releases only what was
         * created.
         */
        void open(String protocol, String url, int port, String username, String password) throws Exception {
            switch (protocol) {
                case "telnet":
                    telnet = new TelnetClient();
                    // Without its own reader thread a read returns all that has arrived, not a
                    // few bytes at a time.
                    telnet.setReaderThread(false);
                    telnet.setConnectTimeout(timeout);
                    telnet.connect(url, port);
                    in = telnet.getInputStream();
                    out = telnet.getOutputStream();
                    break;
                case "ssl":
                    SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                    socket = ssl;
                    ssl.connect(new InetSocketAddress(url, port), timeout);
                    // Time-out for the handshake only; reads then block until data or close.
                    ssl.setSoTimeout(timeout);
                    ssl.startHandshake();
                    ssl.setSoTimeout(0);
                    in = ssl.getInputStream();
                    out = ssl.getOutputStream();
                    break;
                case "ssh":
                    session = new JSch().getSession(username, url, port);
                    if (password != null) session.setPassword(password.getBytes(StandardCharsets.UTF_8));
                    session.setConfig("StrictHostKeyChecking", "no");
                    session.connect(timeout);
                    // The streams are taken before channel.connect so output the shell sends right
                    // after starting is captured.
                    channel = session.openChannel("shell");
                    in = channel.getInputStream();
                    out = channel.getOutputStream();
                    channel.connect(timeout);
                    break;
                default:
                    throw new IOException("unknown protocol " + protocol);
            }
        }

        void close() {
            try {
                // Only one of telnet and socket is ever set on a connection, so sharing the try
                // skips no close.
                if (telnet != null && telnet.isConnected()) telnet.disconnect();
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            if (channel != null) channel.disconnect();
            if (session != null) session.disconnect();
        }
    }
}
