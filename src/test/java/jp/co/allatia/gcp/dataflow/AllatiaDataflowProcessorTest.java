package jp.co.allatia.gcp.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.TestSupport;
import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.dsl.register.DatastoreDslRegister;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.persist.RedisDao;
import jp.co.allatia.stateengine.starter.EventTransferImpl;
import jp.co.allatia.stateengine.starter.simple.SimpleStarter;

import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.extensions.gcp.auth.NoopCredentialFactory;
import org.apache.beam.sdk.options.PipelineOptionsFactory;
import org.apache.beam.sdk.options.ValueProvider.StaticValueProvider;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.ParDo;
import org.junit.Test;

import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Query;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

/**
 * AllatiaDataflowProcessor on the DirectRunner: the batch job from its main runs the event up to the licence
 * refusal; behind the check, its event steps feed the engine's steps after the DSL load on the runner's thread.
 */
public class AllatiaDataflowProcessorTest {

    /**
     * This matches the createTime that order() writes, 2024-01-01T10:00:00.
     */
    private static final LocalDateTime NOW = LocalDateTime.of(2024, 1, 1, 10, 0);

    private static String order(String user, int amount) {
        return "[{\"namespace\":\"order/flow\",\"eventName\":\"Order\",\"createTime\":\"2024-01-01T10:00:00\","
                + "\"property\":{\"userId\":\"" + user + "\",\"amount\":" + amount + "}}]";
    }

    @Test
    public void batchJobRunsTheEventToTheLicenceRefusalAndSavesIt() throws Exception {
        TestSupport.startDatastore();
        // the example model stored without a key, behind DslRegister's licence check
        new DatastoreDslRegister().register("1", "20240101", TestSupport.exampleModel());
        // The nanoTime suffix keeps the JSON unique, so rows left by earlier runs in the shared
        // Datastore are filtered out below.
        String json = order("b" + System.nanoTime(), 1500);

        // NoopCredentialFactory stops the runner from looking up real Google credentials.
        AllatiaDataflowProcessor.main(new String[] {"--runner=DirectRunner", "--project=allatia-local",
                "--templateLocation=target/template", "--eventJacksonStr=" + json,
                "--credentialFactoryClass=" + NoopCredentialFactory.class.getName()});

        // getDefaultInstance takes its host from DATASTORE_EMULATOR_HOST, which points at the stub
        // started above.
        List<Entity> saved = Lists.newArrayList(DatastoreOptions.getDefaultInstance().getService()
                .run(Query.newEntityQueryBuilder().setNamespace("allatia").setKind("illegalEvent").build()));
        // Only the row whose value is exactly this run's JSON is kept.
        saved.removeIf(e -> !json.equals(e.getString("value")));
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getString("errorInfo").contains("AuthenticationException: ライセンスキーレギュラー"));
    }

    /**
     * Transform's Allatia.exec loads the DSL through DslProvider, which refuses every model here, so the engine
     * step of this pipeline is SimpleStarter.execute's own steps after that load. The DirectRunner calls DoFns on
     * its worker threads, so the compiled model travels in the DoFn (serialised with it) and is put into
     * ThreadLocalDslModel on the thread that runs the element.
     */
    static class EngineAfterDslLoadFn extends DoFn<String, String> {

        private final DslModel model;

        EngineAfterDslLoadFn(DslModel model) {
            this.model = model;
        }

        @ProcessElement
        public void processElement(ProcessContext c) {
            // This is set per element because the DirectRunner may run each element on a different
            // worker thread.
            TestSupport.behindLicence(model, NOW);
            new AfterDslLoad().run(c.element());
        }
    }

    /** SimpleStarter.execute from the type reset on (onPersist is protected). */
    static class AfterDslLoad extends SimpleStarter {

        AfterDslLoad() {
            super(new StandardCallContext());
        }

        void run(String json) {
            Set<String> watch = Sets.newHashSet();
            for (Event event : new EventTransferImpl(json, NOW).getEvents()) {
                // Every event is stored before onPersist runs, and the last one stays as the
                // current event.
                eventDateTypeReset(event);
                context.getFactStore().put(event.getFullEventName(), event);
                context.setCurrentEvent(event);
                watch.add(event.getFullEventName());
            }
            // The namespace set names only order/flow, the namespace order() writes.
            context.getFactStore().put("#NAMESPACE_KEY#", Sets.newHashSet("order/flow"));
            context.watchDatomEvent(watch);
            onPersist();
        }
    }

    @Test
    public void behindTheLicenceTheEventMovesTheMachine() {
        // A fresh user per run keeps earlier state out of the Redis key read below.
        String user = "p" + System.nanoTime();
        Pipeline p = Pipeline.create(PipelineOptionsFactory.fromArgs("--runner=DirectRunner").create());
        // the batch job's source steps, then the engine
        p.apply(Create.of(""))
                .apply(ParDo.of(new AllatiaDataflowProcessor.EventStringsFn(StaticValueProvider.of(order(user, 1500)))))
                .apply(ParDo.of(new AllatiaDataflowProcessor.FilterEmptyEventStringsFn()))
                .apply(ParDo.of(new EngineAfterDslLoadFn(TestSupport.exampleModel())));
        // Waiting for the pipeline to finish ensures the Redis read below happens after the engine
        // has persisted.
        p.run().waitUntilFinish();

        RedisDao dao = new RedisDao();
        dao.init();
        try {
            // The key is the user in square brackets. For example, user p123 is stored under
            // "[p123]".
            Map<String, Object> kept = dao.get("[" + user + "]", null);
            assertNotNull("state kept under the persist key", kept);
            assertEquals("large", ((Map<?, ?>) ((Map<?, ?>) kept.get("order/main#OrderFlow")).get("value")).get("currentState"));
        } finally {
            // finish runs in finally, so the connection is closed even when an assertion fails.
            dao.finish();
        }
    }
}
