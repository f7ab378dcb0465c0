// Stands in for the app's web service, which can't be had here: a small loopback HTTP(S) server
// written from the client's code (webservice/ServiceManager, HttpTransport, ParserManager).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the app's web service on 127.0.0.1.
 *
 * <p>Protocol (as the client speaks it): POST {@code <any base path>/<Method>}, dispatched on the
 * last path segment: RegisterDevice, RegisterDeviceDemo, ConfirmPassword, ChangePassword,
 * LockDevice, SynchronizeValidation, SynchronizeEntries, SearchValidation, GetValidationForEntries
 * (plus AdminUnlock, an admin hook of this stand-in). Request and response bodies are zlib
 * (RFC 1950) UTF-8 JSON; requests are also accepted as raw deflate, gzip or plain JSON. Every reply
 * carries a zlib body, also on errors: {"statuscode":&lt;HTTP code&gt;,"message":"DTE_..."} (the
 * account calls take their status from that body). No Content-Encoding header is sent. The JDK
 * server sets the HTTP reason phrase itself, so the "DTE_" reason travels in the body's message
 * and in the header dte-reason.
 *
 * <p>Status codes: 200; 403 unknown or unregistered registration id, another device, or a wrong
 * dte-database; 423 device locked; 425 RegisterDeviceDemo for a database without demo data; 428
 * a password is required but none is set (the client then sends ConfirmPassword); 404 unknown
 * method; 400 undecodable body; 500 server fault. Body statuscode 1 = password does not match
 * (RegisterDevice, ChangePassword, ConfirmPassword when another password is already set).
 *
 * <p>Lock rule: LockDevice locks the registration; every later sync and password call answers 423
 * until the lock is lifted, either by {@link #unlock(String)} (or POST .../AdminUnlock with
 * {"registrationid":...}, plain JSON accepted) or by a successful RegisterDevice of that
 * registration id (a new registration link). The client's lock screen keeps retrying a full update
 * and unlocks itself once that succeeds.
 *
 * <p>Settings (system properties; main arguments override the ports):
 * standin.port (HTTP port, 0 = a free one; main default 8080), standin.httpsPort (-1 = no HTTPS;
 * HTTPS serves demo mode's https://demo.example/android/, so 443), standin.dataFile (default
 * stubs/server/validation-data.json), standin.tlsDir (default target/standin-tls: key store of
 * the self-signed demo.example certificate, a trust store and a hosts file), javax.net.ssl.trustStore
 * (+ trustStorePassword, trustStoreType: when set, the certificate is written into that trust store),
 * jdk.net.hosts.file (when set and the file is missing, it is written mapping demo.example to
 * 127.0.0.1), standin.verbose (log one line per request).
 */
public final class WebServiceStandIn {

    public static final String DEFAULT_DATA_FILE = "stubs/server/validation-data.json";
    public static final String DEFAULT_TLS_DIR = "target/standin-tls";
    public static final String DEMO_HOST = "demo.example";
    /** The path the printed links and {@link #getBaseUrl()} use; any other prefix works too. */
    public static final String BASE_PATH = "/svc";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final ServiceStore store;
    private final ExecutorService executor;
    private HttpServer http;
    private HttpsServer https;
    private volatile boolean verbose = Boolean.getBoolean("standin.verbose");

    private WebServiceStandIn(ServiceStore store) {
        this.store = store;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts with the data file and TLS directory from the settings (or their defaults). */
    public static WebServiceStandIn start(int httpPort, int httpsPortOrMinus1) throws IOException {
        return start(httpPort, httpsPortOrMinus1,
                Paths.get(System.getProperty("standin.dataFile", DEFAULT_DATA_FILE)),
                Paths.get(System.getProperty("standin.tlsDir", DEFAULT_TLS_DIR)));
    }

    /**
     * Starts the server on 127.0.0.1: HTTP at httpPort (0 = a free port) and, unless
     * httpsPortOrMinus1 is negative, HTTPS at that port with a self-signed demo.example certificate.
     */
    public static WebServiceStandIn start(int httpPort, int httpsPortOrMinus1, Path dataFile, Path tlsDir)
            throws IOException {
        WebServiceStandIn s = new WebServiceStandIn(new ServiceStore(dataFile));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            s.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            s.http.createContext("/", s::handle);
            s.http.setExecutor(s.executor);
            s.http.start();
            if (httpsPortOrMinus1 >= 0) {
                SSLContext tls = tlsContext(tlsDir);
                s.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPortOrMinus1), 0);
                s.https.setHttpsConfigurator(new HttpsConfigurator(tls));
                s.https.createContext("/", s::handle);
                s.https.setExecutor(s.executor);
                s.https.start();
            }
        } catch (IOException | RuntimeException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    /** Stops both servers. */
    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        executor.shutdownNow();
    }

    /** The bound HTTP port. */
    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The bound HTTPS port, or -1 without HTTPS. */
    public int getHttpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/svc/ : the base URL as the client stores it (with the final slash). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH + "/";
    }

    /** The registration link for an issued registration id, with the server at 127.0.0.1. */
    public String registrationLink(String registrationId) {
        return registrationLink(registrationId, "127.0.0.1");
    }

    /** The registration link, with the server reached at host (e.g. 10.0.2.2 from an emulator). */
    public String registrationLink(String registrationId, String host) {
        Map<String, String> p = store.registrationParams(registrationId);
        if (p == null) {
            return null;
        }
        String url = "http://" + host + ":" + getPort() + BASE_PATH;   // the client appends "/"
        StringBuilder b = new StringBuilder("http://register.example/?");
        b.append("tk=").append(enc(p.get("tk")))
                .append("&op=").append(enc(p.get("op")))
                .append("&mail=").append(enc(p.get("mail")))
                .append("&db=").append(enc(p.get("db")))
                .append("&url=").append(enc(url))
                .append("&regId=").append(enc(registrationId));
        if (p.get("password") != null) {
            b.append("&password=").append(enc(p.get("password")));
        }
        return b.toString();
    }

    /** The state behind the server (registrations, locks, stored entries). */
    public ServiceStore getStore() {
        return store;
    }

    /** Lifts a LockDevice lock; false for an unknown registration id. */
    public boolean unlock(String registrationId) {
        return store.unlock(registrationId);
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    // ------------------------------------------------------------------ HTTP handling

    private void handle(HttpExchange ex) {
        String method = "";
        ServiceStore.Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String[] segments = path.split("/");
            method = segments.length == 0 ? "" : segments[segments.length - 1];
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                reply = ServiceStore.error(405, "DTE_POST_ONLY");
            } else {
                JsonObject body = decode(ex.getRequestBody().readAllBytes());
                if (body == null) {
                    reply = ServiceStore.error(400, "DTE_BAD_BODY");
                } else {
                    reply = store.handle(method,
                            ex.getRequestHeaders().getFirst("dte-database"),
                            ex.getRequestHeaders().getFirst("dte-device-id"),
                            ex.getRequestHeaders().getFirst("dte-registration-id"),
                            body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = ServiceStore.error(500, "DTE_INTERNAL_ERROR");
        }
        try {
            byte[] out = zlib(GSON.toJson(reply.body));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (reply.status != 200) {
                ex.getResponseHeaders().set("dte-reason", ServiceStore.str(reply.body, "message"));
            }
            ex.sendResponseHeaders(reply.status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
            if (verbose) {
                System.out.println("POST " + method + " -> " + reply.status + " " + GSON.toJson(reply.body));
            }
        } catch (IOException e) {
            if (verbose) {
                System.out.println("POST " + method + ": " + e);
            }
        } finally {
            ex.close();
        }
    }

    /** The request JSON object: zlib, raw deflate, gzip or plain; null when none of them parses. */
    static JsonObject decode(byte[] raw) {
        if (raw.length == 0) {
            return new JsonObject();
        }
        byte[][] candidates = new byte[4][];
        try {
            candidates[0] = new InflaterInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        } catch (IOException ignored) {
            // not zlib
        }
        try {
            candidates[1] = new InflaterInputStream(new ByteArrayInputStream(raw), new Inflater(true)).readAllBytes();
        } catch (IOException ignored) {
            // not raw deflate
        }
        try {
            candidates[2] = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        } catch (IOException ignored) {
            // not gzip
        }
        candidates[3] = raw;
        for (byte[] c : candidates) {
            if (c == null || c.length == 0) {
                continue;
            }
            try {
                JsonElement e = JsonParser.parseString(new String(c, StandardCharsets.UTF_8));
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
                // try the next reading
            }
        }
        return null;
    }

    /** UTF-8 bytes of text, deflated in the zlib wrapper (what the client's InflaterInputStream reads). */
    static byte[] zlib(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DeflaterOutputStream dos = new DeflaterOutputStream(bos)) {
            dos.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ TLS for demo.example

    /**
     * A TLS context with a self-signed certificate for demo.example (made by the JDK's keytool on
     * first use, kept in tlsDir). The certificate is also written into the trust store the settings
     * name (javax.net.ssl.trustStore) or tlsDir/truststore.p12, and a hosts file for
     * jdk.net.hosts.file is provided.
     */
    private static SSLContext tlsContext(Path tlsDir) throws IOException {
        try {
            Files.createDirectories(tlsDir);
            Path keyStoreFile = tlsDir.resolve("demo.example.p12");
            if (!Files.exists(keyStoreFile)) {
                String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", DEMO_HOST,
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=" + DEMO_HOST, "-ext", "SAN=dns:" + DEMO_HOST + ",ip:127.0.0.1",
                        "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(),
                        "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                        .redirectErrorStream(true).start();
                String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) {
                    Files.deleteIfExists(keyStoreFile);
                    throw new IOException("keytool failed: " + output);
                }
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStoreFile)) {
                keyStore.load(in, STORE_PASSWORD);
            }
            Certificate cert = keyStore.getCertificate(DEMO_HOST);
            writeTrustStore(cert, tlsDir.resolve("truststore.p12"), "PKCS12", STORE_PASSWORD);
            String configured = System.getProperty("javax.net.ssl.trustStore");
            if (configured != null && !configured.isEmpty()) {
                String pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
                writeTrustStore(cert, Paths.get(configured),
                        System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()), pw.toCharArray());
            }
            String hosts = "127.0.0.1 " + DEMO_HOST + "\n";
            Files.write(tlsDir.resolve("hosts"), hosts.getBytes(StandardCharsets.US_ASCII));
            String hostsFile = System.getProperty("jdk.net.hosts.file");
            if (hostsFile != null && !hostsFile.isEmpty() && !Files.exists(Paths.get(hostsFile))) {
                Path hp = Paths.get(hostsFile).toAbsolutePath();
                if (hp.getParent() != null) {
                    Files.createDirectories(hp.getParent());
                }
                Files.write(hp, hosts.getBytes(StandardCharsets.US_ASCII));
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (Exception e) {
            throw new IOException("TLS setup failed: " + e, e);
        }
    }

    /** Adds (or replaces) the certificate in a trust store file, keeping its other entries. */
    private static void writeTrustStore(Certificate cert, Path file, String type, char[] password) throws Exception {
        KeyStore ts = KeyStore.getInstance(type);
        if (Files.exists(file) && Files.size(file) > 0) {
            try (InputStream in = Files.newInputStream(file)) {
                ts.load(in, password);
            }
        } else {
            ts.load(null, password);
        }
        ts.setCertificateEntry("standin-" + DEMO_HOST, cert);
        Path abs = file.toAbsolutePath();
        if (abs.getParent() != null) {
            Files.createDirectories(abs.getParent());
        }
        try (OutputStream out = Files.newOutputStream(abs)) {
            ts.store(out, password);
        }
    }

    // ------------------------------------------------------------------ command line

    /**
     * Runs the stand-in until killed. Arguments: [httpPort [httpsPort]] (defaults: standin.port or
     * 8080, standin.httpsPort or -1). Prints the base URL and a registration link per issued id.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8080);
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("standin.httpsPort", -1);
        WebServiceStandIn s = start(port, httpsPort);
        s.setVerbose(true);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Web service stand-in: " + s.getBaseUrl());
        if (s.getHttpsPort() >= 0) {
            System.out.println("HTTPS for https://" + DEMO_HOST + ":" + s.getHttpsPort()
                    + "/android/ (client JVM: -Djdk.net.hosts.file=<tls dir>/hosts -Djavax.net.ssl.trustStore=<tls dir>/truststore.p12"
                    + " -Djavax.net.ssl.trustStorePassword=changeit; tls dir "
                    + Paths.get(System.getProperty("standin.tlsDir", DEFAULT_TLS_DIR)).toAbsolutePath() + ")");
        }
        for (String id : s.store.issuedRegistrationIds()) {
            System.out.println("Registration link: " + s.registrationLink(id));
        }
        Thread.currentThread().join();
    }
}
