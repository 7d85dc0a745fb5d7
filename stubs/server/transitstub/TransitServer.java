/*
 * Stand-in for the bus operator's servers (test support, not app code). Tests and run examples
 * start it in the app's JVM; it listens with TLS on 127.0.0.1:443 and answers for
 * https://transit-data.example/ and https://mirror.transit-data.example/ (stubs/hosts maps both
 * to 127.0.0.1; the keystore target/stub-server.jks is made by the build and trusted by the JVM).
 * Everything it answers is computed from stubs/data (see TransitData).
 */
package transitstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public final class TransitServer {

    public static final String MAIN_HOST = "transit-data.example";
    public static final String MIRROR_HOST = "mirror.transit-data.example";
    /** Alerts the alert server keeps per token; past it, it answers {"token":"MAX"}. */
    public static final int MAX_ALERTS_PER_TOKEN = 3;
    /** The password that support/RemotePackageInstaller.extractExport sets on the package. */
    static final String ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    /** Holds the stop action of the running server, so a copy of this class loaded by another
     *  class loader (another Robolectric sandbox) can free the port before it binds. */
    private static final String OWNER = "transitstub.TransitServer.owner";
    private static final Runnable STOPPER = TransitServer::stop;

    private static HttpsServer server;
    private static ExecutorService executor;
    private static volatile boolean mainHostDown;
    private static volatile Clock clock = defaultClock();
    private static volatile TransitData data;
    private static volatile Path zip;
    private static volatile String checker;
    private static volatile List<String> versionLines;
    private static List<Path> published = List.of();
    private static Path work;
    private static final List<String> liveTokens = Collections.synchronizedList(new ArrayList<>());
    private static final List<Map<String, String>> alerts = Collections.synchronizedList(new ArrayList<>());
    private static final java.util.concurrent.atomic.AtomicInteger packageDownloads = new java.util.concurrent.atomic.AtomicInteger();

    private TransitServer() {
    }

    // ---------------------------------------------------------------- API for tests

    /** Listens on 127.0.0.1:443 (no-op while running); serves stubs/data/export.sql unless another package was published. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Object other = System.getProperties().get(OWNER);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        if (data == null) {
            publish(dataDir().resolve("export.sql"));
        }
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(keystore())) {
                ks.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD);
            SSLContext tls;
            try {
                tls = SSLContext.getInstance("TLS", "SunJSSE");
            } catch (NoSuchProviderException e) {
                tls = SSLContext.getInstance("TLS");
            }
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.createContext("/", TransitServer::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "transit-stub");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
            System.getProperties().put(OWNER, STOPPER);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Stops listening: the app then gets "connection refused". State (package, tokens, alerts) is kept. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        System.getProperties().remove(OWNER, STOPPER);
    }

    /** While true, every request whose Host is transit-data.example gets HTTP 500 (the mirror still answers). */
    public static void setMainHostDown(boolean down) {
        mainHostDown = down;
    }

    /**
     * Serves a new data package: the given SQL files joined into one export.sql, zipped and
     * encrypted, with a new checker line; arrivals, timetables and places follow the new data.
     * E.g. publish(dataDir().resolve("export.sql"), dataDir().resolve("update.sql")).
     */
    public static synchronized void publish(Path... sqlFiles) {
        try {
            List<String> sql = new ArrayList<>();
            for (Path f : sqlFiles) {
                sql.addAll(Files.readAllLines(f, StandardCharsets.UTF_8));
            }
            TransitData d = TransitData.load(sql, dataDir().resolve("schedule.txt"), dataDir().resolve("places.txt"));
            if (work == null) {
                work = Files.createTempDirectory("transitstub");
            }
            Path src = Files.createTempDirectory(work, "sql").resolve("export.sql");
            Files.write(src, sql, StandardCharsets.UTF_8);
            String name = "export_" + md5(Files.readAllBytes(src)).substring(0, 12) + ".zip";
            Path z = Files.createTempDirectory(work, "zip").resolve(name);
            ZipParameters p = new ZipParameters();
            p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            p.setEncryptFiles(true);
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(ZIP_PASSWORD);
            new ZipFile(z.toFile()).addFile(src.toFile(), p);
            data = d;
            zip = z;
            checker = md5(Files.readAllBytes(z)) + "  " + name;
            published = List.of(sqlFiles);
        } catch (Exception e) {
            throw new IllegalStateException("could not publish " + Arrays.toString(sqlFiles), e);
        }
    }

    /** The clock (and zone) the bus positions are computed with; null: the system clock in Europe/Madrid. */
    public static void setClock(Clock c) {
        clock = c == null ? defaultClock() : c;
    }

    /** Lines served as "version" (version code, then optionally title and message); none: stubs/data/version.txt. */
    public static void setVersion(String... lines) {
        versionLines = lines.length == 0 ? null : List.of(lines);
    }

    /** The current checker line: "<md5 of the zip>  <zip name>". */
    public static String checker() {
        return checker;
    }

    /** How many times the data package (the zip named in the checker) was served since the last reset. */
    public static int packageDownloads() {
        return packageDownloads.get();
    }

    /** Tokens posted to live-token/, oldest first. */
    public static List<String> liveTokens() {
        synchronized (liveTokens) {
            return new ArrayList<>(liveTokens);
        }
    }

    /** Accepted alerts (form fields token, bus, parada, linea, tiempo, plus "host"), oldest first. */
    public static List<Map<String, String>> alerts() {
        synchronized (alerts) {
            return new ArrayList<>(alerts);
        }
    }

    /** Main host up, system clock, version file, no tokens, alerts or package downloads, and export.sql served again. */
    public static synchronized void reset() {
        mainHostDown = false;
        clock = defaultClock();
        versionLines = null;
        liveTokens.clear();
        alerts.clear();
        packageDownloads.set(0);
        if (!published.equals(List.of(dataDir().resolve("export.sql")))) {
            publish(dataDir().resolve("export.sql"));
        }
    }

    /** stubs/data of the project (system property stubs.dir, else found from the working directory). */
    public static Path dataDir() {
        return stubsDir().resolve("data");
    }

    // ---------------------------------------------------------------- internals

    private static Clock defaultClock() {
        return Clock.system(ZoneId.of("Europe/Madrid"));
    }

    private static Path stubsDir() {
        String p = System.getProperty("stubs.dir");
        if (p != null) {
            return Paths.get(p).toAbsolutePath();
        }
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            if (Files.isDirectory(d.resolve("stubs").resolve("data"))) {
                return d.resolve("stubs");
            }
            if (d.getFileName() != null && d.getFileName().toString().equals("stubs") && Files.isDirectory(d.resolve("data"))) {
                return d;
            }
        }
        return Paths.get("stubs").toAbsolutePath();
    }

    private static Path keystore() {
        return stubsDir().getParent().resolve("target").resolve("stub-server.jks");
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                out.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String dataText(String file) throws IOException {
        return String.join("\n", TransitData.dataLines(dataDir().resolve(file))) + "\n";
    }

    private static double number(Map<String, String> params, String key, double def) {
        String v = params.get(key);
        return v == null || v.isEmpty() ? def : Double.parseDouble(v);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
            if (mainHostDown && host.equals(MAIN_HOST)) {
                send(ex, 500, "text/plain", "main host down");
                return;
            }
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            if (post) {
                params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            TransitData d = data;
            String json = "application/json; charset=utf-8";
            String text = "text/plain; charset=utf-8";
            if (path.equals("/cloud_v4/checker")) {
                send(ex, 200, text, checker + "\n");
            } else if (path.startsWith("/cloud_v4/")) {
                Path z = zip;
                if (z != null && z.getFileName().toString().equals(path.substring("/cloud_v4/".length()))) {
                    packageDownloads.incrementAndGet();
                    send(ex, 200, "application/zip", Files.readAllBytes(z));
                } else {
                    send(ex, 404, text, "not found");
                }
            } else if (path.equals("/version")) {
                List<String> v = versionLines;
                send(ex, 200, text, v != null ? String.join("\n", v) + "\n" : dataText("version.txt"));
            } else if (path.equals("/fare/fare_es") || path.equals("/fare/fare_gl")) {
                send(ex, 200, text, dataText(path.substring("/fare/".length()) + ".txt"));
            } else if (path.equals("/anuncio.html")) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(dataDir().resolve("anuncio.html")));
            } else if (path.equals("/ads/banner.js")) {
                send(ex, 200, "application/javascript; charset=utf-8", Files.readAllBytes(dataDir().resolve("banner.js")));
            } else if (path.startsWith("/timetable_v2/line") && path.endsWith(".json")) {
                String body = d.timetableJson(path.substring("/timetable_v2/line".length(), path.length() - ".json".length()));
                send(ex, body == null ? 404 : 200, body == null ? text : json, body == null ? "not found" : body);
            } else if (path.startsWith("/timetable/line")) {
                String body = d.timetableText(path.substring("/timetable/line".length()));
                send(ex, body == null ? 404 : 200, text, body == null ? "not found" : body);
            } else if (path.equals("/provider/infobus")) {
                String func = params.get("func");
                String dato = params.get("dato");
                ZonedDateTime now = ZonedDateTime.now(clock);
                if ("0".equals(func) && dato != null && dato.matches("\\d{1,9}")) {
                    send(ex, 200, json, d.arrivalsJson(Integer.parseInt(dato), now));
                } else if ("2".equals(func) && dato != null && !dato.isEmpty()) {
                    send(ex, 200, json, d.lineStateJson(dato, now));
                } else {
                    send(ex, 200, json, "{\"resultado\":\"ERROR\",\"mensaje\":\"Peticion incorrecta\"}");
                }
            } else if (path.equals("/v1/autocomplete")) {
                send(ex, 200, json, d.autocompleteJson(params.getOrDefault("text", ""),
                        number(params, "focus.point.lat", 43.36208), number(params, "focus.point.lon", -8.412474)));
            } else if (path.equals("/v1/reverse") && params.containsKey("point.lat") && params.containsKey("point.lon")) {
                send(ex, 200, json, d.reverseJson(number(params, "point.lat", 0), number(params, "point.lon", 0)));
            } else if (path.matches("/(token-device|live-token)/?") && !post) {
                send(ex, 405, text, "POST only");
            } else if (path.matches("/token-device/?")) {
                String token = params.get("token");
                if (token == null || token.isEmpty()) {
                    send(ex, 400, json, "{\"token\":\"ERROR\"}");
                    return;
                }
                String answer;
                synchronized (alerts) {
                    long held = alerts.stream().filter(a -> token.equals(a.get("token"))).count();
                    if (held >= MAX_ALERTS_PER_TOKEN) {
                        answer = "MAX";
                    } else {
                        Map<String, String> alert = new LinkedHashMap<>(params);
                        alert.put("host", host);
                        alerts.add(Collections.unmodifiableMap(alert));
                        answer = "OK";
                    }
                }
                send(ex, 200, json, "{\"token\":\"" + answer + "\"}");
            } else if (path.matches("/live-token/?")) {
                String token = params.get("token");
                if (token == null || token.isEmpty()) {
                    send(ex, 400, json, "{\"token\":\"ERROR\"}");
                    return;
                }
                liveTokens.add(token);
                send(ex, 200, json, "{\"token\":\"OK\"}");
            } else {
                send(ex, 404, text, "not found");
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
                // the answer had already started
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
