/*
 * Loopback servers for tests: plain TCP and TLS line echo servers built on one Echo class, and an
 * Apache SSHD server whose shell echoes. Echo runs an accept thread that records each client and
 * starts one reader thread per connection; push writes to every recorded client, and close shuts
 * the clients and then the listening socket, which ends the accept loop through its IOException.
 * The ssl factory also replaces the JVM's default SSLContext so default clients trust its
 * self-signed key. Every reply goes through write, which locks on the stream so echoed and pushed
 * lines do not mix.
 */
package com.lorrano.terminus;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Servers on 127.0.0.1 at free ports that answer each line with "echo: " and the line. */
final class TestServers {

    private TestServers() {
    }

    /** A line echo server over plain TCP (telnet) or TLS; push sends a line to every client. */
    static final class Echo implements AutoCloseable {
        /**
         * With port 0 at creation, port() returns the free port the OS chose.
         */
        final ServerSocket server;
        /**
         * CopyOnWriteArrayList lets push and close iterate while the accept thread adds clients;
         * clients are never removed.
         */
        private final List<Socket> clients = new CopyOnWriteArrayList<>();

        Echo(ServerSocket server) {
            this.server = server;
            Thread accept = new Thread(() -> {
                try {
                    // Runs until accept throws, which close() causes by closing the server socket.
                    while (true) {
                        Socket client = server.accept();
                        clients.add(client);
                        // One thread per client so an idle client does not hold up accepting
                        // others.
                        new Thread(() -> echo(client)).start();
                    }
                } catch (IOException closed) {
                    // the server was closed
                }
            });
            // Daemon so an unclosed server does not stop the JVM exiting; client threads started
            // from it inherit daemon status.
            accept.setDaemon(true);
            accept.start();
        }

        int port() {
            return server.getLocalPort();
        }

        /**
         * An IOException from one client ends the loop, so later clients miss the line.
         */
        void push(String line) throws IOException {
            for (Socket client : clients) write(client.getOutputStream(), line);
        }

        /**
         * readLine returns null when the client closes, ending the loop; closing the reader then
         * closes the socket.
         */
        private void echo(Socket client) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) write(client.getOutputStream(), "echo: " + line);
            } catch (IOException closed) {
                // the client went away
            }
        }

        @Override
        public void close() throws IOException {
            // Clients first so their reader threads stop, then the server so accept throws and its
            // thread ends.
            for (Socket client : clients) client.close();
            server.close();
        }
    }

    static Echo telnet() throws IOException {
        // Port 0 takes a free port, 5 is the backlog of pending connections, and binding to
        // loopback keeps the server off other interfaces.
        return new Echo(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()));
    }

    /**
     * A TLS echo server with a self-signed key made by keytool; the JVM's default SSL context is set
     * to one that trusts it, as a device's settings would.
     */
    static Echo ssl(int port) throws Exception {
        // Each call makes a new key store in a new temporary directory, so servers never share a
        // key.
        File dir = Files.createTempDirectory("terminus-ssl").toFile();
        File store = new File(dir, "server.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        // The same store supplies the server's key and, being self-signed, the client's only trust
        // anchor.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        trust.init(keyStore);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        // Null trust managers and random source take the provider defaults.
        serverContext.init(keys.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, trust.getTrustManagers(), null);
        // Process-wide: any later use of the default context in this JVM trusts only this key
        // until the default is set again.
        SSLContext.setDefault(clientContext);
        // The caller chooses the port here, unlike telnet(); 0 still picks a free one.
        return new Echo(serverContext.getServerSocketFactory().createServerSocket(port, 5, InetAddress.getLoopbackAddress()));
    }

    /** An SSH server whose shell echoes lines; only the given user and password may log in. */
    static SshServer ssh(String user, String password) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the exact name and password given here pass this check.
        sshd.setPasswordAuthenticator((name, given, session) -> user.equals(name) && password.equals(given));
        // Each shell request gets a new EchoShell, so sessions never share streams.
        sshd.setShellFactory(channel -> new EchoShell());
        sshd.start();
        return sshd;
    }

    /**
     * SSHD hands the streams and exit callback over through the setters before start; the error
     * stream is ignored.
     */
    private static final class EchoShell implements Command, Runnable {
        private InputStream in;
        private OutputStream out;
        private org.apache.sshd.server.ExitCallback exit;

        @Override public void setInputStream(InputStream in) { this.in = in; }
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) { }
        @Override public void setExitCallback(org.apache.sshd.server.ExitCallback exit) { this.exit = exit; }
        /**
         * Returns at once; run reads input on its own thread.
         */
        @Override public void start(org.apache.sshd.server.channel.ChannelSession channel, org.apache.sshd.server.Environment env) {
            new Thread(this).start();
        }
        @Override public void destroy(org.apache.sshd.server.channel.ChannelSession channel) { }

        @Override
        public void run() {
            // Lines are trimmed before the reply, unlike the Echo servers, which send the line
            // back as read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) write(out, "echo: " + line.trim());
            } catch (IOException closed) {
                // the channel was closed
            }
            // Exit status 0 is reported whether the loop ended at end of input or by an
            // IOException.
            exit.onExit(0);
        }
    }

    /**
     * Locks on the stream object so a push and an echo reply on the same stream cannot mix bytes
     * within a line; each line ends in CRLF and is flushed at once so line-reading clients see it
     * immediately.
     */
    private static void write(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
