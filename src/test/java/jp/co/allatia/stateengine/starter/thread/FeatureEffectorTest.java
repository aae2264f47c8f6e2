package jp.co.allatia.stateengine.starter.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.allatia.TestSupport;
import jp.co.allatia.sample.NoticeEffector;
import jp.co.allatia.stateengine.builders.DslModelBuilder;
import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.starter.EventTransferImpl;
import jp.co.allatia.stateengine.starter.simple.SimpleStarter;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Query;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Effectors behind the licence check: an Order puts the DSL's effects on the agenda with the values the DSL
 * computed, FeatureEffector fires the plug-ins, and a failing one is kept by EffectorDataStoreDao in the Datastore
 * stand-in.
 */
public class FeatureEffectorTest {

    private static final LocalDateTime NOW = LocalDateTime.of(2024, 1, 1, 10, 0);

    @BeforeClass
    public static void setUp() throws Exception {
        // the compiler finds the test plug-ins through this folder's package.properties
        DslModelBuilder.confPath = "src/test/resources/plugins/conf";
        TestSupport.startDatastore();
    }

    @Test
    public void effectorPlugInsAreCalledWithTheComputedValuesAndFailuresAreKept() throws Exception {
        TestSupport.behindLicence(TestSupport.compile("src/test/resources/dsl/effect"), NOW);
        StandardCallContext context = new StandardCallContext();
        SimpleStarter starter = new SimpleStarter(context);
        String user = "u" + System.nanoTime();
        Event order = new EventTransferImpl("[{\"namespace\":\"notice\",\"eventName\":\"Order\","
                + "\"property\":{\"userId\":\"" + user + "\",\"amount\":1500}}]", NOW).getEvents().get(0);
        starter.eventDateTypeReset(order);
        context.getFactStore().put(order.getFullEventName(), order);
        context.getFactStore().put("#NAMESPACE_KEY#", Sets.newHashSet("notice"));
        context.watchDatomEvent(Sets.newHashSet(order.getFullEventName()));

        ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));
        FeatureEffector.onEffector(context.getEffectorAgenda(), executor);
        executor.shutdown();
        executor.awaitTermination(30, TimeUnit.SECONDS);

        assertEquals(List.of(List.of(user, new BigDecimal("3000"))), NoticeEffector.CALLS);

        Datastore datastore = DatastoreOptions.getDefaultInstance().getService();
        List<Entity> kept = Lists.newArrayList(datastore.run(Query.newEntityQueryBuilder()
                .setNamespace("allatia").setKind("effector").build()));
        kept.removeIf(e -> !e.getString("args").equals("{\"user\":\"" + user + "\"}"));
        assertEquals(1, kept.size());
        assertEquals("notice#Broken", kept.get(0).getString("effectorName"));
        assertTrue(kept.get(0).getString("errorInfo").contains("送信先がありません。user:" + user));
    }
}
