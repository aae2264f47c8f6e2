package jp.co.allatia.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import jp.co.allatia.TestSupport;
import jp.co.allatia.publisher.gcp.PortableConfiguration;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.pubsub.Pubsub;
import com.google.api.services.pubsub.model.AcknowledgeRequest;
import com.google.api.services.pubsub.model.PullRequest;
import com.google.api.services.pubsub.model.ReceivedMessage;
import com.google.api.services.pubsub.model.Subscription;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

/**
 * CsvPublisher with conf/publisher.properties and conf/csv.properties: each data row of example/orders.csv goes to
 * the topic in the Pub/Sub stand-in as a one-event list.
 */
public class CsvPublisherTest {

    /**
     * Used only by the first test; the footer test subscribes under its own name.
     */
    private static final String SUBSCRIPTION = "projects/allatia-local/subscriptions/csv-test";

    private static Pubsub pubsub;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.startPubsub();
        pubsub = PortableConfiguration.createPubsubClient("allatia-local");
    }

    /** Subscribes to the publisher's topic, so the subscription holds what is published from now on. */
    private static void subscribe(String subscription) throws Exception {
        pubsub.projects().subscriptions()
                .create(subscription, new Subscription().setTopic("projects/allatia-local/topics/orders")).execute();
    }

    /** Pulls and acknowledges what the subscription holds; returns each one-event list's property map. */
    private static List<Object> pulledProperties(String subscription) throws Exception {
        // With returnImmediately set, the pull returns at once with what is held instead of
        // waiting. At most 10 messages are taken, which is more than any test publishes (2 or 3).
        List<ReceivedMessage> received = pubsub.projects().subscriptions()
                .pull(subscription, new PullRequest().setMaxMessages(10).setReturnImmediately(true)).execute()
                .getReceivedMessages();
        List<Object> properties = Lists.newArrayList();
        List<String> ackIds = Lists.newArrayList();
        for (ReceivedMessage m : received) {
            // Each body is UTF-8 JSON for a list of event maps. Jackson reads the amounts into the
            // map as Integer, which is why the expected maps use int 1500, not a string.
            List<Map<String, Object>> events = new ObjectMapper().readValue(
                    new String(m.getMessage().decodeData(), StandardCharsets.UTF_8),
                    new TypeReference<List<Map<String, Object>>>() {});
            assertEquals(1, events.size());
            assertEquals("order/flow", events.get(0).get("namespace"));
            assertEquals("Order", events.get(0).get("eventName"));
            properties.add(events.get(0).get("property"));
            ackIds.add(m.getAckId());
        }
        // Acknowledging the pulled messages lets the next round of the footer loop see only the
        // new file's rows.
        pubsub.projects().subscriptions()
                .acknowledge(subscription, new AcknowledgeRequest().setAckIds(ackIds)).execute();
        return properties;
    }

    @Test
    public void eachRowIsPublishedAsAOneEventList() throws Exception {
        subscribe(SUBSCRIPTION);
        // u1/1500 and u2/300 are the two data rows of example/orders.csv; the header row is not
        // published.
        CsvPublisher.main(new String[] {"example/orders.csv"});

        assertEquals(Lists.newArrayList(ImmutableMap.of("userId", "u1", "amount", 1500),
                ImmutableMap.of("userId", "u2", "amount", 300)), pulledProperties(SUBSCRIPTION));
    }

    @Test
    public void withAFooterTheLastLineIsNotPublished() throws Exception {
        String subscription = "projects/allatia-local/subscriptions/csv-footer-test";
        subscribe(subscription);
        // the footer line with and without a newline at the end of the file
        for (String end : new String[] {"\n", ""}) {
            File csv = File.createTempFile("orders", ".csv");
            csv.deleteOnExit();
            // A header, three data rows and a footer, so with hasfooter=true exactly u1, u2 and u3
            // are expected.
            Files.writeString(csv.toPath(), "userId,amount\nu1,1500\nu2,300\nu3,700\nTOTAL,3" + end);
            CsvPublisher publisher = new CsvPublisher(csv.getPath());
            // Loaded after construction, so the setting applies to the publish() call that
            // follows.
            PropertiesUtils.load(new ByteArrayInputStream("hasfooter=true".getBytes(StandardCharsets.UTF_8)));
            publisher.publish();

            assertEquals(Lists.newArrayList(ImmutableMap.of("userId", "u1", "amount", 1500),
                    ImmutableMap.of("userId", "u2", "amount", 300), ImmutableMap.of("userId", "u3", "amount", 700)),
                    pulledProperties(subscription));
        }
    }

    @Test
    public void aColumnTypeThePublisherCannotConvertIsRefused() {
        CsvPublisher publisher = new CsvPublisher("example/orders.csv");
        // as if csv.properties named a type that convert does not know
        PropertiesUtils.load(new ByteArrayInputStream("columetype=string,integer".getBytes(StandardCharsets.UTF_8)));
        try {
            publisher.publish();
            // Reached only if publish returns normally; fail() throws an AssertionError, which the
            // RuntimeException catch below does not take.
            fail();
        } catch (RuntimeException e) {
            // the second column of the first data row
            assertEquals("変換できないデータ:1500 2列目", e.getMessage());
        }
    }
}
