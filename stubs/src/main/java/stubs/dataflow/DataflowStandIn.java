/*
 * Stand-in for the Dataflow service's template launch, for this project's runs and tests only: a small
 * in-memory server, not Google's service. It runs no job. It answers
 *   POST /v1b3/projects/{projectId}/locations/{location}/templates:launch?gcsPath=...   (the call made by
 *        `Dataflow.projects().locations().templates().launch(...).setGcsPath(...)`): records the launch
 *        (path, gcsPath, jobName, parameters), logs one line, answers a LaunchTemplateResponse with a new job id
 *   GET  /launches   the recorded launches as JSON, for a user to look at
 *   POST /token      the OAuth token request of the credentials file below (JWT-bearer grant): checks the
 *        JWT's RS256 signature against the stand-in's own key and answers a fresh bearer token, which the
 *        launch call then has to carry.
 * On start it writes a service-account JSON credentials file (a freshly generated RSA key, `token_uri`
 * pointing at this stand-in) to the given path; point GOOGLE_APPLICATION_CREDENTIALS at it.
 * `GoogleCredential.fromStream` reads `token_uri` (google-api-client 2.0.0) and `createScoped` keeps it.
 *
 * Start: java -cp "target/classes:target/lib/*" stubs.dataflow.DataflowStandIn [port, default 8086]
 *        [credentials file, default target/dataflow-stand-in-credentials.json]
 * Tests: DataflowStandIn.start(0, path) (returns the port), port(), rootUrl(), launches(), stop().
 */
package stubs.dataflow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public final class DataflowStandIn {

    /** One recorded template launch. */
    public record Launch(String jobId, String path, String projectId, String location, String gcsPath,
                         String jobName, Map<String, String> parameters) {}

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CLIENT_EMAIL = "dataflow-stand-in@stand-in.iam.gserviceaccount.com";
    private static final List<Launch> LAUNCHES = new ArrayList<>();
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();   // token -> expiry millis
    private static HttpServer server;
    private static KeyPair key;
    private static int jobCounter;

    private DataflowStandIn() {}

    public static void main(String[] args) throws Exception {
        Path credentials = Path.of(args.length > 1 ? args[1] : "target/dataflow-stand-in-credentials.json");
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8086, credentials);
        System.out.println("Dataflow stand-in (in memory, not Google's service) listening on " + rootUrl()
                + "; credentials for GOOGLE_APPLICATION_CREDENTIALS written to " + credentials.toAbsolutePath());
    }

    /**
     * Starts the stand-in on 127.0.0.1:port (0 = a free port) with no launches recorded, and writes the
     * credentials file (new key, token_uri = this stand-in) to credentialsFile. Returns the port.
     */
    public static synchronized int start(int port, Path credentialsFile) throws IOException, GeneralSecurityException {
        if (server != null) throw new IllegalStateException("already running on port " + port());
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        key = gen.generateKeyPair();
        synchronized (LAUNCHES) { LAUNCHES.clear(); }
        TOKENS.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", DataflowStandIn::handle);
        server.start();
        writeCredentials(credentialsFile);
        return port();
    }

    public static synchronized int port() { return server.getAddress().getPort(); }

    /** The root URL to give to `Dataflow.Builder.setRootUrl`. */
    public static String rootUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** The launches recorded since start, oldest first. */
    public static List<Launch> launches() {
        synchronized (LAUNCHES) { return List.copyOf(LAUNCHES); }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void writeCredentials(Path file) throws IOException {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(key.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        Map<String, String> creds = new LinkedHashMap<>();
        creds.put("type", "service_account");
        creds.put("project_id", "stand-in-project");
        creds.put("private_key_id", UUID.randomUUID().toString().replace("-", ""));
        creds.put("private_key", pem);
        creds.put("client_email", CLIENT_EMAIL);
        creds.put("client_id", "100000000000000000001");
        creds.put("token_uri", rootUrl() + "token");
        if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(creds));
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException e) {
            // not a POSIX file system: leave the permissions as they are
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code;
        Object out;
        try {
            InputStream raw = ex.getRequestBody();   // the Google client gzips request bodies
            byte[] body = ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(raw) : raw).readAllBytes();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/token")) {
                String[] r = token(form(new String(body, StandardCharsets.UTF_8)));
                code = Integer.parseInt(r[0]);
                out = code == 200 ? Map.of("access_token", r[1], "token_type", "Bearer", "expires_in", 3600)
                        : Map.of("error", "invalid_grant", "error_description", r[1]);
            } else if (method.equals("GET") && path.equals("/launches")) {
                code = 200;
                out = launches();
            } else if (method.equals("POST") && path.matches("/v1b3/projects/[^/]+/locations/[^/]+/templates:launch")) {
                String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
                Long expiry = TOKENS.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
                if (expiry == null || expiry < System.currentTimeMillis()) {
                    code = 401;
                    out = error(401, "UNAUTHENTICATED", "Request had no valid bearer token from this stand-in's /token");
                } else {
                    code = 200;
                    out = launch(path, form(ex.getRequestURI().getRawQuery()), body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body));
                }
            } else {
                code = 404;
                out = error(404, "NOT_FOUND", "No such call in this stand-in: " + method + " " + path);
            }
        } catch (IllegalArgumentException | IOException e) {
            code = 400;
            out = error(400, "INVALID_ARGUMENT", String.valueOf(e.getMessage()));
        } catch (Throwable t) {
            System.out.println("[dataflow stand-in] failed on " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + t);
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        byte[] bytes = JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** JWT-bearer grant: checks the assertion signed with the key from the credentials file; {status, token or reason}. */
    private static String[] token(Map<String, String> form) throws Exception {
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
            return new String[] {"400", "grant_type must be urn:ietf:params:oauth:grant-type:jwt-bearer"};
        }
        String[] jwt = String.valueOf(form.get("assertion")).split("\\.");
        if (jwt.length != 3) return new String[] {"400", "assertion is not a signed JWT"};
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(key.getPublic());
        sig.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (!sig.verify(Base64.getUrlDecoder().decode(jwt[2]))) return new String[] {"400", "JWT signature does not match this stand-in's key"};
        JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(jwt[1]));
        // no check of "aud": google-auth (the Datastore client) names Google's token server there, not token_uri
        if (!CLIENT_EMAIL.equals(claims.path("iss").asText()) || claims.path("exp").asLong() * 1000 < System.currentTimeMillis()) {
            return new String[] {"400", "JWT iss or exp is wrong"};
        }
        String token = "stand-in-" + UUID.randomUUID();
        TOKENS.put(token, System.currentTimeMillis() + 3600_000L);
        return new String[] {"200", token};
    }

    private static Object launch(String path, Map<String, String> query, JsonNode body) {
        String[] p = path.split("/");   // "", v1b3, projects, {projectId}, locations, {location}, templates:launch
        String gcsPath = query.get("gcsPath");
        if (gcsPath == null || gcsPath.isEmpty()) throw new IllegalArgumentException("gcsPath is required");
        String jobName = body.path("jobName").asText("");
        if (jobName.isEmpty()) throw new IllegalArgumentException("jobName is required");
        if ("true".equals(query.get("validateOnly"))) return Map.of();
        Map<String, String> parameters = new LinkedHashMap<>();
        body.path("parameters").fields().forEachRemaining(e -> parameters.put(e.getKey(), e.getValue().asText()));
        Launch launch;
        synchronized (LAUNCHES) {
            String jobId = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH_mm_ss").withZone(ZoneOffset.UTC).format(Instant.now())
                    + "-" + (++jobCounter);
            launch = new Launch(jobId, path, p[3], p[5], gcsPath, jobName, Collections.unmodifiableMap(parameters));
            LAUNCHES.add(launch);
        }
        System.out.println("[dataflow stand-in] launch " + launch);
        ObjectNode job = JSON.createObjectNode().put("id", launch.jobId()).put("projectId", launch.projectId())
                .put("location", launch.location()).put("name", jobName).put("createTime", Instant.now().toString());
        ObjectNode r = JSON.createObjectNode();
        r.set("job", job);
        return r;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, Object> error(int code, String status, String message) {
        return Map.of("error", Map.of("code", code, "message", message, "status", status));
    }
}
