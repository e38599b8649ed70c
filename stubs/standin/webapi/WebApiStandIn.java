// Stand-in of the outside web APIs the project calls over HTTPS (outside this code): Volcano Ark bots chat completions,
// Zhipu assistant and web-search-pro, Tencent Cloud SearchCommon and ReconstructDocument, TextIn pdf_to_markdown and the
// Volcengine speech token API. One local server: an HTTP proxy that accepts CONNECT <host>:443 for those hosts, ends TLS
// itself with the certificate of stubs/webapi/webapi.p12 and answers the HTTP request inside from its own small data.
package standin.webapi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Start: {@code main(port)} (argument, else the system property {@value #PORT_SETTING}, else 8443) or {@link #start(int)} in-process.
 * A run reaches it through the JVM's standard settings alone:
 * {@code -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port> -Djavax.net.ssl.trustStore=stubs/webapi/webapi.p12
 * -Djavax.net.ssl.trustStorePassword=changeit}.
 */
public final class WebApiStandIn {
    /** system property: port of {@link #main} when no argument names one */
    public static final String PORT_SETTING = "webapi.standin.port";
    /** the keystore (also the trust store of a client run), relative to the project directory */
    public static final String KEYSTORE = "stubs/webapi/webapi.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";
    /** the hosts the certificate names and the server answers for */
    public static final Set<String> HOSTS = new HashSet<>(Arrays.asList(WebApis.ARK, WebApis.ZHIPU, WebApis.TMS,
            WebApis.LKE, WebApis.TEXTIN, WebApis.OPENSPEECH));

    private static final int IDLE_TIMEOUT_MS = 60000;
    private static final Map<Integer, WebApiStandIn> STARTED = new LinkedHashMap<>();

    private final ServerSocket server;
    private final SSLContext tls;
    private final WebApis apis = new WebApis(WebDocs.load());
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "webapi-standin");
        t.setDaemon(true);
        return t;
    });

    private WebApiStandIn(int port) throws Exception {
        tls = tlsContext();
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::acceptLoop, "webapi-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty(PORT_SETTING, "8443"));
        int bound = start(port);
        System.out.println("web API stand-in: HTTPS proxy on 127.0.0.1:" + bound + " for " + HOSTS);
        System.out.println("clients: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + bound + " -Djavax.net.ssl.trustStore="
                + KEYSTORE + " -Djavax.net.ssl.trustStorePassword=" + KEYSTORE_PASSWORD);
        Thread.currentThread().join();
    }

    /** Starts the server on this machine's loopback address (0 = any free port) and answers the bound port. */
    public static synchronized int start(int port) {
        WebApiStandIn s = port == 0 ? null : STARTED.get(port);
        if (s != null) {
            return port;
        }
        try {
            s = new WebApiStandIn(port);
        } catch (Exception e) {
            throw new IllegalStateException("web API stand-in cannot start on port " + port + ": " + e, e);
        }
        STARTED.put(s.server.getLocalPort(), s);
        return s.server.getLocalPort();
    }

    /** Points this JVM at a started server: the standard https proxy settings and, when none is set, the trust store. */
    public static void useFromThisJvm(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
            System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        }
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = openKeystore()) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static InputStream openKeystore() throws IOException {
        InputStream in = WebApiStandIn.class.getClassLoader().getResourceAsStream("webapi/webapi.p12");
        return in != null ? in : new FileInputStream(KEYSTORE);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                workers.execute(() -> serve(s));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("web API stand-in: accept failed: " + e);
                }
            }
        }
    }

    /** One client connection: a CONNECT tunnel to a served host (TLS ended here), or plain HTTP requests. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(IDLE_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String first = readLine(in);
            if (first == null || first.isEmpty()) {
                return;
            }
            String[] parts = first.split(" ");
            if (parts.length == 3 && "CONNECT".equalsIgnoreCase(parts[0])) {
                Map<String, String> connectHeaders = readHeaders(in);
                String target = parts[1].toLowerCase(Locale.ROOT);
                String host = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
                OutputStream out = s.getOutputStream();
                if (connectHeaders == null || !HOSTS.contains(host) || !target.endsWith(":443")) {
                    byte[] msg = ("this stand-in serves only " + HOSTS + " on port 443").getBytes(StandardCharsets.UTF_8);
                    out.write(("HTTP/1.1 403 Forbidden\r\nContent-Type: text/plain\r\nContent-Length: " + msg.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(msg);
                    out.flush();
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, 443, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                try (SSLSocket t = ssl) {
                    httpLoop(host, new BufferedInputStream(t.getInputStream()), t.getOutputStream(), null);
                }
            } else {
                httpLoop(null, in, s.getOutputStream(), first);
            }
        } catch (SocketTimeoutException e) {
            // idle keep-alive connection: closed
        } catch (IOException e) {
            if (!String.valueOf(e.getMessage()).contains("Connection reset")) {
                System.err.println("web API stand-in: connection failed: " + e);
            }
        }
    }

    /** Requests on one connection (keep-alive) until the client closes it or asks to. */
    private void httpLoop(String tunnelHost, InputStream in, OutputStream out, String firstLine) throws IOException {
        String line = firstLine;
        while (true) {
            if (line == null) {
                line = readLine(in);
            }
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            Map<String, String> headers = readHeaders(in);
            if (parts.length != 3 || headers == null) {
                writeResponse(out, new WebApis.Reply(400, "text/plain", "bad request line: " + line), true);
                return;
            }
            byte[] body = readBody(in, headers);
            String target = parts[1];
            String host = tunnelHost;
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int start = target.indexOf("://") + 3;
                int slash = target.indexOf('/', start);
                host = slash < 0 ? target.substring(start) : target.substring(start, slash);
                target = slash < 0 ? "/" : target.substring(slash);
            } else if (host == null) {
                host = headers.getOrDefault("host", "");
            }
            if (host.contains(":")) {
                host = host.substring(0, host.indexOf(':'));
            }
            WebApis.Reply reply;
            try {
                reply = apis.handle(new WebApis.Request(parts[0].toUpperCase(Locale.ROOT), host.toLowerCase(Locale.ROOT),
                        target, headers, body));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new WebApis.Reply(500, "text/plain", "stand-in failure: " + e);
            }
            boolean close = "close".equalsIgnoreCase(headers.get("connection"));
            writeResponse(out, reply, close);
            if (close) {
                return;
            }
            line = null;
        }
    }

    private static void writeResponse(OutputStream out, WebApis.Reply reply, boolean close) throws IOException {
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        // The reason phrase is always "OK" for a status below 400 and "Error" otherwise, not the
        // standard phrase for each code as a real server sends. The body is always sent whole with
        // Content-Length and never chunked, and "; charset=utf-8" is added to every content type.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ')
                .append(reply.status < 400 ? "OK" : "Error").append("\r\n")
                .append("Content-Type: ").append(reply.contentType).append("; charset=utf-8\r\n")
                .append("Content-Length: ").append(body.length).append("\r\n");
        if (close) {
            head.append("Connection: close\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Header names in lower case; null at end of stream. */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String h = readLine(in); ; h = readLine(in)) {
            if (h == null) {
                return null;
            }
            if (h.isEmpty()) {
                return headers;
            }
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (String size = readLine(in); size != null; size = readLine(in)) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    readHeaders(in);
                    break;
                }
                copy(in, body, n);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream to, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, n));
            if (r < 0) {
                throw new IOException("request body ended early");
            }
            to.write(buf, 0, r);
            n -= r;
        }
    }

    /** One CRLF (or LF) terminated line as ISO-8859-1; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
