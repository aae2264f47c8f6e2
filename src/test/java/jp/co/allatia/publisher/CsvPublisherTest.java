package jp.co.allatia.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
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

    private static final String SUBSCRIPTION = "projects/allatia-local/subscriptions/csv-test";

    private static Pubsub pubsub;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.startPubsub();
        pubsub = PortableConfiguration.createPubsubClient("allatia-local");
        pubsub.projects().subscriptions()
                .create(SUBSCRIPTION, new Subscription().setTopic("projects/allatia-local/topics/orders")).execute();
    }

    @Test
    public void eachRowIsPublishedAsAOneEventList() throws Exception {
        CsvPublisher.main(new String[] {"example/orders.csv"});

        List<ReceivedMessage> received = pubsub.projects().subscriptions()
                .pull(SUBSCRIPTION, new PullRequest().setMaxMessages(10).setReturnImmediately(true)).execute()
                .getReceivedMessages();
        List<Object> properties = Lists.newArrayList();
        for (ReceivedMessage m : received) {
            List<Map<String, Object>> events = new ObjectMapper().readValue(
                    new String(m.getMessage().decodeData(), StandardCharsets.UTF_8),
                    new TypeReference<List<Map<String, Object>>>() {});
            assertEquals(1, events.size());
            assertEquals("order/flow", events.get(0).get("namespace"));
            assertEquals("Order", events.get(0).get("eventName"));
            properties.add(events.get(0).get("property"));
        }
        assertEquals(Lists.newArrayList(ImmutableMap.of("userId", "u1", "amount", 1500),
                ImmutableMap.of("userId", "u2", "amount", 300)), properties);
    }

    @Test
    public void aColumnTypeThePublisherCannotConvertIsRefused() {
        CsvPublisher publisher = new CsvPublisher("example/orders.csv");
        // as if csv.properties named a type that convert does not know
        PropertiesUtils.load(new ByteArrayInputStream("columetype=string,integer".getBytes(StandardCharsets.UTF_8)));
        try {
            publisher.publish();
            fail();
        } catch (RuntimeException e) {
            // the second column of the first data row
            assertEquals("変換できないデータ:1500 2列目", e.getMessage());
        }
    }
}
