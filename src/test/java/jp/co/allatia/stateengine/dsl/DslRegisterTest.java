package jp.co.allatia.stateengine.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Query;
import com.google.cloud.datastore.QueryResults;
import com.google.common.base.Throwables;

import java.io.File;
import java.time.LocalDateTime;

import jp.co.allatia.TestSupport;
import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.dsl.loader.gcp.DatastoreDslLoader;
import jp.co.allatia.stateengine.dsl.register.DatastoreDslRegister;
import jp.co.allatia.stateengine.exceptions.AuthenticationException;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.parser.DslParser;
import jp.co.allatia.stateengine.starter.Allatia;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DSL registration and loading through the Datastore stand-in: the argument and licence refusals of
 * DslRegister, then (behind its licence check) DatastoreDslRegister, DslProvider's version pick and the
 * refusal of a model without a key, also from the engine's real start.
 */
public class DslRegisterTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.startDatastore();
    }

    @Test
    public void registerRefusesBadArgumentsAndAMissingLicence() throws Exception {
        // Each pair must be refused: first a five-digit version, then a date written with slashes
        // instead of eight digits.
        for (String[] args : new String[][] {{"12345", "20240101"}, {"1", "2024/01/01"}}) {
            try {
                DslRegister.checkArgs(args[0], args[1]);
                fail(String.join(" ", args));
            } catch (RuntimeException e) {
                // refused
            }
        }
        File model = File.createTempFile("order", ".model");
        // Parses example/dsl into a temporary model file, so the register has a real model and can
        // only fail on the licence.
        new DslParser("example/dsl", model.getPath()).parser();
        try {
            new DslRegister(model.getPath(), "1", "20240101").register();
            fail("registered without a licence");
        } catch (AuthenticationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("license"));
        }
    }

    @Test
    public void providerPicksTheNewestStartedVersionAndRefusesAModelWithoutKey() {
        DslModel model = TestSupport.exampleModel();
        DatastoreDslRegister register = new DatastoreDslRegister();
        // With the clock at 2025-01-01, version 11 (starting 29991231) has not started. Of 2 and
        // 10, the provider must pick 10 even though version 2 started later. The pick therefore
        // goes by version number, compared numerically, since as strings "10" sorts before "2".
        register.register("2", "20240601", model);
        register.register("10", "20240301", model);
        register.register("11", "29991231", model);
        // Fixes now for this thread only; the provider's version pick depends on it.
        ThreadLocalTimeTag.getThreadInstance().setNow(LocalDateTime.of(2025, 1, 1, 0, 0));

        // The id is the start date followed by the version: 20240301 then 10.
        assertEquals("2024030110", DslProvider.getInstance().getDslVerion());
        DslModel loaded = new DatastoreDslLoader().getDslModel("10", "20240301");
        assertEquals(model.getStateEngineComponent().getStateEngineGroups().keySet(),
                loaded.getStateEngineComponent().getStateEngineGroups().keySet());
        try {
            // The model was stored without a licence key, so loading fails. The
            // AuthenticationException may arrive wrapped, hence the check on the root cause.
            DslProvider.getInstance().getDsl("2024030110");
            fail("a model without a licence key was loaded");
        } catch (RuntimeException e) {
            assertTrue(Throwables.getRootCause(e) instanceof AuthenticationException);
        }

        // from the real start the refusal ends the run and the event is saved to the illegal-event store
        String event = "[{\"namespace\":\"order/flow\",\"eventName\":\"Order\",\"createTime\":\"2025-01-01T10:00:00\","
                + "\"property\":{\"userId\":\"r1\",\"amount\":5}}]";
        // The refused run returns null instead of throwing.
        assertNull(Allatia.exec(event, LocalDateTime.of(2025, 1, 1, 10, 0)));
        Datastore datastore = DatastoreOptions.getDefaultInstance().getService();
        QueryResults<Entity> saved = datastore.run(Query.newEntityQueryBuilder().setNamespace("allatia")
                .setKind("illegalEvent").build());
        assertTrue(saved.hasNext());
        // Only the first returned entity is compared, so the check assumes no other illegal event
        // is stored in this namespace.
        Entity entity = saved.next();
        assertEquals(event, entity.getString("value"));
        assertTrue(entity.getString("errorInfo").contains("AuthenticationException"));
    }
}
