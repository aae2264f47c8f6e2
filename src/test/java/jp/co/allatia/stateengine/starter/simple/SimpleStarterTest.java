package jp.co.allatia.stateengine.starter.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.TestSupport;
import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.persist.DatastoreDao;
import jp.co.allatia.stateengine.persist.Persistence;
import jp.co.allatia.stateengine.persist.RedisDao;
import jp.co.allatia.stateengine.starter.EventTransferImpl;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.Sets;

/**
 * The engine behind the licence check: the example model from the real compiler, the starter's own steps
 * after the DSL load, state kept in Redis.
 */
public class SimpleStarterTest {

    private static final LocalDateTime NOW = LocalDateTime.of(2024, 1, 1, 10, 0);

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.startDatastore();
    }

    private static String order(String user, Object amount) {
        return "[{\"namespace\":\"order/flow\",\"eventName\":\"Order\",\"createTime\":\"2024-01-01T10:00:00\","
                + "\"property\":{\"userId\":\"" + user + "\",\"amount\":" + amount + "}}]";
    }

    /** SimpleStarter.execute after its DSL load: type reset, facts, watch, persist. */
    private static StandardCallContext run(String json) {
        return run(json, new StandardCallContext());
    }

    private static StandardCallContext run(String json, StandardCallContext context) {
        TestSupport.behindLicence(TestSupport.exampleModel(), NOW);
        SimpleStarter starter = new SimpleStarter(context);
        Set<String> watch = Sets.newHashSet();
        for (Event event : new EventTransferImpl(json, NOW).getEvents()) {
            starter.eventDateTypeReset(event);
            context.getFactStore().put(event.getFullEventName(), event);
            context.setCurrentEvent(event);
            watch.add(event.getFullEventName());
        }
        context.getFactStore().put("#NAMESPACE_KEY#", Sets.newHashSet("order/flow"));
        context.watchDatomEvent(watch);
        starter.onPersist();
        return context;
    }

    /** The example machine's current state as kept in Redis under the persist key. */
    private static Object stored(String user) {
        RedisDao dao = new RedisDao();
        dao.init();
        try {
            Map<String, Object> kept = dao.get("[" + user + "]", null);
            assertNotNull("state kept under the persist key", kept);
            return ((Map<?, ?>) ((Map<?, ?>) kept.get("order/main#OrderFlow")).get("value")).get("currentState");
        } finally {
            dao.finish();
        }
    }

    @Test
    public void orderMovesTheMachineByTheRuleAndKeepsTheStateInRedis() {
        String user = "u" + System.nanoTime();
        run(order(user, 1500));
        assertEquals("large", stored(user));
        // the second event starts from the kept state, which has no way out
        run(order(user, 10));
        assertEquals("large", stored(user));

        String other = "v" + System.nanoTime();
        run(order(other, 10));
        assertEquals("normal", stored(other));
    }

    @Test
    public void datastorePersisterKeepsTheStateInTheStandIn() {
        DatastoreDao dao = new DatastoreDao();
        dao.init();
        String user = "d" + System.nanoTime();
        run(order(user, 2000), new StandardCallContext() {
            @Override
            public Persistence getPersisterPersistence() {
                return dao;
            }
        });
        Map<?, ?> kept = (Map<?, ?>) dao.get("[" + user + "]", null).get("order/main#OrderFlow");
        assertEquals("large", ((Map<?, ?>) kept.get("value")).get("currentState"));
    }

    @Test
    public void undefinedEventOrWrongTypeIsAnInputError() {
        for (String json : new String[] {order("u1", "\"many\""),
                "[{\"namespace\":\"order/flow\",\"eventName\":\"Nothing\",\"property\":{\"a\":1}}]"}) {
            try {
                run(json);
                fail(json);
            } catch (StateEngineException e) {
                assertEquals(ErrorKind.INPUT_EVENT_ERROR, e.getErrorKind());
            }
        }
    }
}
