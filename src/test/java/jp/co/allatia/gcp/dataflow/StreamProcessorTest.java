package jp.co.allatia.gcp.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import jp.co.allatia.TestSupport;
import jp.co.allatia.publisher.CsvPublisher;
import jp.co.allatia.stateengine.dsl.register.DatastoreDslRegister;

import org.apache.beam.sdk.extensions.gcp.auth.NoopCredentialFactory;
import org.junit.Test;

import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Query;
import com.google.common.collect.Lists;

import stubs.pubsub.PubsubStandIn;

/**
 * StreamProcessor on the DirectRunner reading the topic that CsvPublisher writes to (both in the Pub/Sub stand-in):
 * each row of example/orders.csv runs through the engine up to the licence refusal and is saved to the
 * illegal-event store. The streaming job runs until the JVM ends, so main is told not to block on it
 * (--blockOnRun=false) and the test waits for the two saved events.
 */
public class StreamProcessorTest {

    @Test
    public void publishedRowsRunThroughTheEngineToTheLicenceRefusal() throws Exception {
        TestSupport.startDatastore();
        TestSupport.startPubsub();
        // Registered with a start date already past, so this DSL version is in force when the rows
        // reach the engine.
        new DatastoreDslRegister().register("1", "20240101", TestSupport.exampleModel());

        // subscribes to the topic before main returns
        StreamProcessor.main(new String[] {"--runner=DirectRunner", "--blockOnRun=false", "--project=allatia-local",
                "--fromTopic=projects/allatia-local/topics/orders", "--pubsubRootUrl=" + PubsubStandIn.rootUrl(),
                "--credentialFactoryClass=" + NoopCredentialFactory.class.getName()});
        // Published only after main has returned, so the job's subscription already exists and
        // receives every row.
        CsvPublisher.main(new String[] {"example/orders.csv"});

        List<Entity> saved = Lists.newArrayList();
        // Polls every 100 ms for at most 600 rounds, about a minute, and stops as soon as both
        // rows are saved.
        for (int i = 0; i < 600 && saved.size() < 2; i++) {
            Thread.sleep(100);
            saved = Lists.newArrayList(DatastoreOptions.getDefaultInstance().getService()
                    .run(Query.newEntityQueryBuilder().setNamespace("allatia").setKind("illegalEvent").build()));
        }
        assertEquals(2, saved.size());
        // The query gives no order, so both values are joined and each userId is looked for in the
        // joined text.
        String values = saved.get(0).getString("value") + saved.get(1).getString("value");
        assertTrue(values, values.contains("\"userId\":\"u1\"") && values.contains("\"userId\":\"u2\""));
        // Both rows stop at the same refusal, so whichever entity comes first carries the message.
        assertTrue(saved.get(0).getString("errorInfo").contains("AuthenticationException: ライセンスキーレギュラー"));
    }
}
