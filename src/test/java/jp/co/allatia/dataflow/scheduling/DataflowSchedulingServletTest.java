package jp.co.allatia.dataflow.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.util.JacksonUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.dataflow.DataflowStandIn;

/**
 * The scheduling servlet in the container (@WebServlet scanning) with the shipped WEB-INF/job.properties, its
 * rootUrl pointed at the in-process Dataflow stand-in; the credentials are the stand-in's file that surefire's
 * GOOGLE_APPLICATION_CREDENTIALS names.
 */
public class DataflowSchedulingServletTest {

    /**
     * Read once when the class loads; if the variable is unset, Paths.get receives null and class
     * initialisation fails with a NullPointerException.
     */
    private static final Path CREDENTIALS = Paths.get(System.getenv("GOOGLE_APPLICATION_CREDENTIALS"));

    private static Server server;

    private static String base;

    @BeforeClass
    public static void setUp() throws Exception {
        // Started before the properties copy below is written, since that copy embeds rootUrl().
        DataflowStandIn.start(0, CREDENTIALS);
        // the web application's folder with the shipped job.properties, the stand-in on a free port
        Path webappDir = Files.createTempDirectory("dataflow-webapp");
        Files.createDirectories(webappDir.resolve("WEB-INF"));
        // Only the exact literal URL is replaced; if the shipped file names another host or port,
        // the copy keeps that value unchanged.
        Files.writeString(webappDir.resolve("WEB-INF/job.properties"),
                Files.readString(Paths.get("src/main/webapp/WEB-INF/job.properties"))
                        .replace("http://127.0.0.1:8086/", DataflowStandIn.rootUrl()));

        server = new Server();
        // No port is set, so Jetty binds an ephemeral one; the real port can only be read after
        // start().
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // Puts annotation scanning ahead of the jetty-web.xml step so that @WebServlet classes are
        // registered without any web.xml in the temporary folder.
        Configuration.ClassList.setServerDefault(server).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext webapp = new WebAppContext(webappDir.toString(), "/");
        // The compiled main classes are added so the scanner finds the servlet, and parent-loader
        // priority makes the webapp resolve classes from the test's loader first.
        webapp.setExtraClasspath("target/classes");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        // Valid only after server.start(), once the connector has bound its port.
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
        DataflowStandIn.stop();
        Files.deleteIfExists(CREDENTIALS);
    }

    /**
     * Builds the request but does not send it; the caller's first getResponseCode() sends it. The
     * event is appended as given, so callers must pass it URL-encoded, with %23 for '#'.
     */
    private static HttpURLConnection get(String event) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(base + "/allatia-dataflow-batch?event=" + event)
                .openConnection();
        // Jetty's error page is ISO-8859-1 unless UTF-8 is asked for
        http.setRequestProperty("Accept-Charset", "utf-8");
        return http;
    }

    @Test
    public void launchesTheConfiguredEventAndRefusesAnUnknownOne() throws Exception {
        // %23 decodes to '#', so the servlet receives order/flow#Order.
        assertEquals(200, get("order/flow%23Order").getResponseCode());
        assertEquals(1, DataflowStandIn.launches().size());
        DataflowStandIn.Launch launch = DataflowStandIn.launches().get(0);
        assertEquals("gs://allatia-local/templates/allatia", launch.gcsPath());
        // The launch parameter holds the events as a JSON list, so it is decoded back into Event
        // objects to check the name, the properties and the stamped create time.
        List<Event> events = (List<Event>) JacksonUtils.readStringAsObject(
                launch.parameters().get("eventJacksonStr"), List.class, Event.class);
        assertEquals(1, events.size());
        assertEquals("order/flow#Order", events.get(0).getFullEventName());
        assertEquals(Map.of("userId", "u1", "amount", 1500), events.get(0).getProperty());
        assertNotNull(events.get(0).getCreateTime());

        HttpURLConnection unknown = get("order/flow%23Cancel");
        // For a 500, the body comes from getErrorStream rather than getInputStream, which would
        // throw.
        assertEquals(500, unknown.getResponseCode());
        try (InputStream in = unknown.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(body, body.contains("存在しないeventがリクエストされています。「order/flow#Cancel」"));
        }
        assertEquals(1, DataflowStandIn.launches().size());
    }
}
