package jp.co.allatia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import jp.co.allatia.TestSupport;
import jp.co.allatia.stateengine.dsl.register.DatastoreDslRegister;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.dataflow.DataflowStandIn;

/**
 * The web application as the container runs it (src/main/webapp, @WebServlet scanning, JAX-WS from
 * WEB-INF/sun-jaxws.xml): REST and SOAP run the engine up to its licence refusal.
 */
public class AllatiaWebTest {

    private static Server server;

    private static String base;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.startDatastore();
        // the Dataflow stand-in's credentials in effect, as when the scheduling servlet runs in the same Jetty
        DataflowStandIn.start(0, Paths.get(System.getenv("GOOGLE_APPLICATION_CREDENTIALS")));
        // the example model stored without a key, behind DslRegister's licence check
        new DatastoreDslRegister().register("1", "20240101", TestSupport.exampleModel());

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        Configuration.ClassList.setServerDefault(server).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // scanned from target/classes, loaded from the test's class path (one copy of each class)
        webapp.setExtraClasspath("target/classes");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
        DataflowStandIn.stop();
        Files.deleteIfExists(Paths.get(System.getenv("GOOGLE_APPLICATION_CREDENTIALS")));
    }

    private static String post(String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(base + "/allatia-web/event").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void soapAndRestAnswerTheLicenceRefusal() throws Exception {
        String json = "[{\"namespace\":\"order/flow\",\"eventName\":\"Order\",\"createTime\":\"2024-01-01T10:00:00\","
                + "\"property\":{\"userId\":\"u1\",\"amount\":1500}}]";
        // SOAP first: before any REST call the engine must already throw to the web service
        IAllatiaWeb soap = Service.create(new URL(base + "/allatia-web/soap?wsdl"),
                new QName("http://web.allatia.co.jp/", "AllatiaWebService")).getPort(IAllatiaWeb.class);
        String soapAnswer = soap.exec(json);

        String restAnswer = post(json);
        assertTrue(restAnswer, restAnswer.startsWith("{\"status\":\"FAILED\",\"message\":"));
        assertTrue(restAnswer, restAnswer.contains("AuthenticationException"));
        assertEquals(restAnswer, soapAnswer);
    }

    @Test
    public void restBodyWithoutACharsetIsReadAsUtf8() throws Exception {
        String answer = post("注文");
        assertTrue(answer, answer.contains("「注文」をイベントリストに変換失敗"));
    }
}
