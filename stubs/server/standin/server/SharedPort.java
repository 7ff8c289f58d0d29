// Stand-in for the single public port of the sign-in and key service (PROTOCOL.md §13, §15):
// REST calls and WebSocket relay sessions both arrive on the scope's host and port
// (http://127.0.0.1:18080 and ws://127.0.0.1:18080).
//
// Neither served library can do both on one port: the JDK HttpServer gives a handler no access to
// the raw connection after a 101 answer, and the Java-WebSocket server answers any plain HTTP
// request with an error page. So each runs unchanged on its own ephemeral loopback port, and this
// front door owns the public port: per accepted connection it reads the request head, picks the
// WebSocket server when the head carries "Upgrade: websocket" and the HTTP server otherwise, replays
// the head to it and then copies bytes both ways until either side closes. A connection is routed
// once, by its first request (the phone opens a fresh connection for each WebSocket session).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

final class SharedPort {
    private static final int MAX_HEAD = 64 * 1024;
    private static final byte[] HEAD_END = {'\r', '\n', '\r', '\n'};

    private final int port;
    private final InetSocketAddress httpTarget;
    private final InetSocketAddress webSocketTarget;
    private final ExecutorService pool = Executors.newCachedThreadPool(StandInServer.daemonThreads("stand-in-port"));
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;

    SharedPort(int port, InetSocketAddress httpTarget, InetSocketAddress webSocketTarget) {
        this.port = port;
        this.httpTarget = httpTarget;
        this.webSocketTarget = webSocketTarget;
    }

    void start() throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool.execute(this::acceptLoop);
    }

    void stop() {
        closeQuietly(listener);
        for (Socket s : open) {
            closeQuietly(s);
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        ServerSocket server = listener;
        while (!server.isClosed()) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return; // closed by stop()
            }
            open.add(client);
            try {
                pool.execute(() -> route(client));
            } catch (RejectedExecutionException e) {
                close(client);
            }
        }
    }

    private void route(Socket client) {
        Socket backend = new Socket();
        open.add(backend);
        try {
            client.setTcpNoDelay(true);
            client.setSoTimeout(10_000);
            byte[] head = readHead(client.getInputStream());
            client.setSoTimeout(0);
            if (head.length == 0) {
                close(client);
                close(backend);
                return;
            }
            backend.setTcpNoDelay(true);
            backend.connect(isWebSocketUpgrade(head) ? webSocketTarget : httpTarget, 3000);
            OutputStream toBackend = backend.getOutputStream();
            toBackend.write(head);
            toBackend.flush();
            AtomicInteger running = new AtomicInteger(2);
            pool.execute(() -> pipe(backend, client, running));
            pipe(client, backend, running);
        } catch (IOException | RejectedExecutionException e) {
            close(client);
            close(backend);
        }
    }

    /** Copies until end of stream, then half-closes; both sockets close when both pipes ended. */
    private void pipe(Socket from, Socket to, AtomicInteger running) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
        if (running.decrementAndGet() == 0) {
            close(from);
            close(to);
        }
    }

    /** Bytes up to and including the blank line ending the request head (or all read before EOF). */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        while (head.size() < MAX_HEAD) {
            int n = in.read(buf);
            if (n < 0) {
                break;
            }
            head.write(buf, 0, n);
            if (indexOf(head.toByteArray(), HEAD_END) >= 0) {
                break;
            }
        }
        return head.toByteArray();
    }

    static boolean isWebSocketUpgrade(byte[] head) {
        int end = indexOf(head, HEAD_END);
        String text = new String(head, 0, end >= 0 ? end : head.length, StandardCharsets.ISO_8859_1);
        String[] lines = text.split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Upgrade")
                    && lines[i].substring(colon + 1).toLowerCase(Locale.ROOT).contains("websocket")) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void close(Socket s) {
        open.remove(s);
        closeQuietly(s);
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
