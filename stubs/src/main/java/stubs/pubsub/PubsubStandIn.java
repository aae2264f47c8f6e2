/*
 * Stand-in for Google Pub/Sub, for this project's runs and tests only: a small in-memory server for the
 * JSON REST API v1 calls that the `com.google.api.services.pubsub.Pubsub` client and Beam's PubsubIO
 * (PubsubJsonClient, `--pubsubRootUrl=http://127.0.0.1:<port>`) make. It is not Google's service:
 * nothing is persisted, there is no authentication, no ordering keys, filters, schemas or dead-lettering.
 *
 * Calls answered (paths under /v1/):
 *   PUT    projects/P/topics/T                       create topic        GET/DELETE same path: get/delete
 *   GET    projects/P/topics                         list topics
 *   POST   projects/P/topics/T:publish               publish (creates the topic implicitly if missing)
 *   PUT    projects/P/subscriptions/S  {"topic":..}  create subscription (creates the topic implicitly)
 *   GET/DELETE projects/P/subscriptions/S            get/delete subscription
 *   GET    projects/P/subscriptions                  list subscriptions
 *   POST   projects/P/subscriptions/S:pull | :acknowledge | :modifyAckDeadline
 * A message published to a topic goes to every subscription that the topic has at that moment. Pull hands
 * out up to maxMessages unacked messages that were never leased or whose ack deadline has passed, and
 * leases them for the subscription's ackDeadlineSeconds (default 10); acknowledge removes them. Pull always
 * answers at once (Beam asks with returnImmediately=true); ackIds stay the same across redeliveries.
 *
 * Start: java -cp "target/classes:target/lib/*" stubs.pubsub.PubsubStandIn [port, default 8085]
 * Tests: PubsubStandIn.start(0) (returns the port), port(), rootUrl(), stop().
 */
package stubs.pubsub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public final class PubsubStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Object LOCK = new Object();
    private static final Map<String, String> TOPICS = new TreeMap<>();      // topic name -> itself
    private static final Map<String, Sub> SUBS = new TreeMap<>();           // subscription name -> state
    private static long nextId = 1;
    private static HttpServer server;

    /** One subscription: its topic, ack deadline and the messages not yet acknowledged, by ackId. */
    private static final class Sub {
        String topic;
        int ackDeadlineSeconds;
        final Map<String, Pending> pending = new LinkedHashMap<>();
    }

    private static final class Pending {
        final ObjectNode message;
        long leasedUntil;   // 0 = never leased
        Pending(ObjectNode message) { this.message = message; }
    }

    /** HTTP status with Google's JSON error body. */
    private static final class ApiError extends RuntimeException {
        final int code;
        final String status;
        ApiError(int code, String status, String message) { super(message); this.code = code; this.status = status; }
    }

    private PubsubStandIn() {}

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Pub/Sub stand-in (in memory, not Google's service) listening on " + rootUrl());
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) with empty state; returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already running on port " + port());
        synchronized (LOCK) { TOPICS.clear(); SUBS.clear(); }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PubsubStandIn::handle);
        server.start();
        return port();
    }

    public static synchronized int port() { return server.getAddress().getPort(); }

    /** The root URL to give to `Pubsub.Builder.setRootUrl` or Beam's `--pubsubRootUrl`. */
    public static String rootUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (Throwable t) {   // e.g. a Jackson core/databind version clash: say so instead of a dropped connection
            log("failed on " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + t);
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    private static void answer(HttpExchange ex) throws IOException {
        int code = 200;
        JsonNode out;
        try {
            InputStream raw = ex.getRequestBody();   // the Google client gzips request bodies
            byte[] body = ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(raw) : raw).readAllBytes();
            JsonNode in = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
            out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), in);
        } catch (ApiError e) {
            code = e.code;
            out = error(e.code, e.status, e.getMessage());
        } catch (IOException | RuntimeException e) {
            code = 400;
            out = error(400, "INVALID_ARGUMENT", String.valueOf(e));
        }
        byte[] bytes = JSON.writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static JsonNode route(String method, String path, JsonNode in) {
        if (!path.startsWith("/v1/")) throw new ApiError(404, "NOT_FOUND", "Unknown path " + path);
        String name = path.substring(4);
        String verb = "";
        int colon = name.indexOf(':', name.lastIndexOf('/'));
        if (colon >= 0) { verb = name.substring(colon + 1); name = name.substring(0, colon); }
        String[] p = name.split("/");
        String call = method + " " + (p.length == 3 ? "projects/*/" + p[2] : p.length == 4 ? p[2] : "?") + ":" + verb;
        synchronized (LOCK) {
            switch (call) {
                case "GET projects/*/topics:": return listTopics(name + "/");
                case "PUT topics:": return createTopic(name);
                case "GET topics:": return topicJson(existingTopic(name));
                case "DELETE topics:": return deleteTopic(name);
                case "POST topics:publish": return publish(name, in);
                case "GET projects/*/subscriptions:": return listSubscriptions(name + "/");
                case "PUT subscriptions:": return createSubscription(name, in);
                case "GET subscriptions:": return subscriptionJson(name, existingSub(name));
                case "DELETE subscriptions:": existingSub(name); SUBS.remove(name); log("deleted " + name); return empty();
                case "POST subscriptions:pull": return pull(name, in);
                case "POST subscriptions:acknowledge": return acknowledge(name, in);
                case "POST subscriptions:modifyAckDeadline": return modifyAckDeadline(name, in);
                default: throw new ApiError(404, "NOT_FOUND", "No such call in this stand-in: " + method + " " + path);
            }
        }
    }

    private static JsonNode createTopic(String topic) {
        if (TOPICS.containsKey(topic)) throw new ApiError(409, "ALREADY_EXISTS", "Topic already exists: " + topic);
        TOPICS.put(topic, topic);
        log("created " + topic);
        return topicJson(topic);
    }

    private static String existingTopic(String topic) {
        if (!TOPICS.containsKey(topic)) throw new ApiError(404, "NOT_FOUND", "Topic not found: " + topic);
        return topic;
    }

    private static JsonNode deleteTopic(String topic) {
        TOPICS.remove(existingTopic(topic));
        for (Sub s : SUBS.values()) if (s.topic.equals(topic)) s.topic = "_deleted-topic_";
        log("deleted " + topic);
        return empty();
    }

    /**
     * This method and listSubscriptions return every match in one answer. They ignore pageSize and
     * pageToken and never send nextPageToken, unlike Pub/Sub, which pages its lists.
     */
    private static JsonNode listTopics(String prefix) {
        ObjectNode r = JSON.createObjectNode();
        ArrayNode a = r.putArray("topics");
        for (String t : TOPICS.keySet()) if (t.startsWith(prefix)) a.add(topicJson(t));
        return r;
    }

    private static JsonNode publish(String topic, JsonNode in) {
        if (!TOPICS.containsKey(topic)) { TOPICS.put(topic, topic); log("created " + topic + " (implicitly, on publish)"); }
        ObjectNode r = JSON.createObjectNode();
        ArrayNode ids = r.putArray("messageIds");
        for (JsonNode m : in.path("messages")) {
            ObjectNode msg = ((ObjectNode) m).deepCopy();
            String id = Long.toString(nextId++);
            msg.put("messageId", id).put("publishTime", Instant.now().toString());
            for (Map.Entry<String, Sub> e : SUBS.entrySet()) {
                if (e.getValue().topic.equals(topic)) e.getValue().pending.put(e.getKey() + "#" + id, new Pending(msg));
            }
            ids.add(id);
        }
        log("published " + ids.size() + " message(s) to " + topic);
        return r;
    }

    private static JsonNode createSubscription(String name, JsonNode in) {
        if (SUBS.containsKey(name)) throw new ApiError(409, "ALREADY_EXISTS", "Subscription already exists: " + name);
        String topic = in.path("topic").asText("");
        if (topic.isEmpty()) throw new ApiError(400, "INVALID_ARGUMENT", "topic is required");
        if (!TOPICS.containsKey(topic)) { TOPICS.put(topic, topic); log("created " + topic + " (implicitly, for " + name + ")"); }
        Sub s = new Sub();
        s.topic = topic;
        s.ackDeadlineSeconds = in.path("ackDeadlineSeconds").asInt(0) > 0 ? in.path("ackDeadlineSeconds").asInt() : 10;
        SUBS.put(name, s);
        log("created " + name + " on " + topic);
        return subscriptionJson(name, s);
    }

    private static Sub existingSub(String name) {
        Sub s = SUBS.get(name);
        if (s == null) throw new ApiError(404, "NOT_FOUND", "Subscription not found: " + name);
        return s;
    }

    private static JsonNode listSubscriptions(String prefix) {
        ObjectNode r = JSON.createObjectNode();
        ArrayNode a = r.putArray("subscriptions");
        for (Map.Entry<String, Sub> e : SUBS.entrySet()) {
            if (e.getKey().startsWith(prefix)) a.add(subscriptionJson(e.getKey(), e.getValue()));
        }
        return r;
    }

    private static JsonNode pull(String name, JsonNode in) {
        Sub s = existingSub(name);
        int max = in.path("maxMessages").asInt(0);
        if (max <= 0) throw new ApiError(400, "INVALID_ARGUMENT", "maxMessages must be > 0");
        long now = System.currentTimeMillis();
        ObjectNode r = JSON.createObjectNode();
        ArrayNode received = r.putArray("receivedMessages");
        for (Map.Entry<String, Pending> e : s.pending.entrySet()) {
            if (received.size() >= max) break;
            if (e.getValue().leasedUntil > now) continue;
            e.getValue().leasedUntil = now + s.ackDeadlineSeconds * 1000L;
            received.addObject().put("ackId", e.getKey()).set("message", e.getValue().message);
        }
        return r;
    }

    private static JsonNode acknowledge(String name, JsonNode in) {
        Sub s = existingSub(name);
        int n = 0;
        for (JsonNode id : in.path("ackIds")) if (s.pending.remove(id.asText()) != null) n++;
        if (n > 0) log("acknowledged " + n + " message(s) on " + name);
        return empty();
    }

    private static JsonNode modifyAckDeadline(String name, JsonNode in) {
        Sub s = existingSub(name);
        // Pub/Sub accepts only 0 to 600 seconds here, but any value is taken, negative ones too.
        // With 0 the message is free for the next pull, as in Pub/Sub.
        long until = System.currentTimeMillis() + in.path("ackDeadlineSeconds").asLong(0) * 1000L;
        for (JsonNode id : in.path("ackIds")) {
            Pending p = s.pending.get(id.asText());
            if (p != null) p.leasedUntil = until;
        }
        return empty();
    }

    private static JsonNode topicJson(String topic) { return JSON.createObjectNode().put("name", topic); }

    private static JsonNode subscriptionJson(String name, Sub s) {
        return JSON.createObjectNode().put("name", name).put("topic", s.topic).put("ackDeadlineSeconds", s.ackDeadlineSeconds);
    }

    private static ObjectNode empty() { return JSON.createObjectNode(); }

    private static JsonNode error(int code, String status, String message) {
        ObjectNode r = JSON.createObjectNode();
        r.putObject("error").put("code", code).put("message", message).put("status", status);
        return r;
    }

    private static void log(String line) { System.out.println("[pubsub stand-in] " + line); }
}
