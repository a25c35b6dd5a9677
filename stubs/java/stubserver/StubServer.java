// Stand-in for the app's own server, which can't be had: a small HTTP/HTTPS server on loopback.
// The app's hosts hold no port (the code splits host lists on ':'), so its JVM reaches this port as
// its HTTP proxy: plain HTTP requests (the photo calls) arrive with their full URL, and HTTPS ones
// as a CONNECT tunnel in which this server speaks TLS with a certificate for localhost
// (target/stub-server.p12, which the app's JVM trusts).
// It keeps its data in memory, seeded from the files in stubs/data; each endpoint class registers
// its paths in registerAll.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * start loads the keystore into a server-side TLS factory, registers every endpoint, then accepts
 * on loopback and serves each connection on its own daemon thread, one request per connection.
 * serve answers a CONNECT with 200, wraps the same socket in TLS and reads the tunnelled request;
 * a plain proxied request has its absolute URL cut to the path. A handler is found by exact path,
 * else by each shorter prefix ending in '/'. A held latch delays the handler, a thrown exception
 * becomes "error:" text with status 200, a byte[] goes out as image/jpeg and null as 404.
 */
public class StubServer {
    /** One request: its path, its query and form parameters (decoded once), its raw body, the client's address and whether it came over TLS. */
    public static class Request {
        public String method, path, client;
        public boolean secure;
        public final Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        public byte[] body = new byte[0];

        /** A parameter from the form, or else from the query; "" when absent. */
        public String param(String name) {
            String v = form.containsKey(name) ? form.get(name) : query.get(name);
            return v == null ? "" : v;
        }
    }

    /** Answers a request with a String (text), a byte[] (a file) or null (not found). */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Requests for these paths wait until a test counts the latch down (a slow server). */
    public static final Map<String, java.util.concurrent.CountDownLatch> held = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;
    private SSLSocketFactory tls;

    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    private void registerAll() {
        // main screen
        SearchEndpoints.register(this);
        // sign in and account
        AccountEndpoints.register(this);
        // listing viewer
        ListingEndpoints.register(this);
        // contact
        MessageEndpoints.register(this);
        // posting
        PostingEndpoints.register(this);
        // coins
        CoinEndpoints.register(this);
        // news and web views
        NewsEndpoints.register(this);
        // story
        StoryEndpoints.register(this);
        // blocked users
        BlockedUsersEndpoints.register(this);
    }

    /** Starts on the given port (0 for a free one) and returns the port. */
    public int start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        registerAll();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Request request = read(in);
            if (request != null && request.method.equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.createSocket(s, "localhost", s.getPort(), true);
                secure.setUseClientMode(false);
                in = new BufferedInputStream(secure.getInputStream());
                out = secure.getOutputStream();
                request = read(in);
                if (request != null)
                    request.secure = true;
            }
            if (request == null)
                return;
            request.client = s.getInetAddress().getHostAddress();
            Object reply;
            Handler handler = handlers.get(request.path);
            // a path registered with a trailing '/' also answers the paths below it (the photos, /ph/<id>/<n>m)
            for (int slash = request.path.lastIndexOf('/'); handler == null && slash > 0; slash = request.path.lastIndexOf('/', slash - 1))
                handler = handlers.get(request.path.substring(0, slash + 1));
            try {
                java.util.concurrent.CountDownLatch hold = held.get(request.path);
                if (hold != null)
                    hold.await();
                reply = handler == null ? null : handler.handle(request);
            } catch (Exception e) {
                reply = "error:" + e;
            }
            byte[] body = reply instanceof byte[] ? (byte[]) reply
                    : reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            String type = reply instanceof byte[] ? "image/jpeg" : "text/plain; charset=utf-8";
            String head = "HTTP/1.1 " + (reply == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                buf.write(c);
        return c == -1 && buf.size() == 0 ? null : buf.toString(StandardCharsets.UTF_8);
    }

    private static Request read(InputStream in) throws IOException {
        String start = line(in);
        if (start == null || start.split(" ").length < 2)
            return null;
        Request r = new Request();
        r.method = start.split(" ")[0];
        String target = start.split(" ")[1];
        if (target.startsWith("http://"))
            target = target.substring(target.indexOf('/', 7));
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0)
            decodeForm(target.substring(q + 1), r.query);
        int length = 0;
        String header;
        while ((header = line(in)) != null && header.length() > 0)
            if (header.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
        r.body = in.readNBytes(length);
        if (r.method.equals("POST"))
            decodeForm(new String(r.body, StandardCharsets.UTF_8), r.form);
        return r;
    }

    public static void decodeForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Reads stubs/data/NAME: records parted by blank lines, a "key=value" a line. */
    public static List<Map<String, String>> seed(String name) {
        List<Map<String, String>> records = new ArrayList<>();
        Map<String, String> record = new LinkedHashMap<>();
        try {
            for (String l : Files.readAllLines(new File(System.getProperty("stub.data", "stubs/data"), name).toPath())) {
                if (l.trim().isEmpty()) {
                    if (!record.isEmpty())
                        records.add(record);
                    record = new LinkedHashMap<>();
                } else if (!l.startsWith("#") && l.contains("=")) {
                    record.put(l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=') + 1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed data " + name, e);
        }
        if (!record.isEmpty())
            records.add(record);
        return records;
    }

    private static int sharedPort = -1;

    /** The port of this JVM's one in-process server, started on a free port at the first call. */
    public static synchronized int shared() {
        try {
            if (sharedPort < 0)
                sharedPort = new StubServer().start(0);
            return sharedPort;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Points this JVM's HTTP and HTTPS proxies, for every host, loopback included, at the server's port. */
    public static void proxyTo(int port) {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Runs the server as its own process: java stubserver.StubServer [port]. */
    public static void main(String[] args) throws Exception {
        int port = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("stub server on localhost:" + port);
        Thread.currentThread().join();
    }
}
