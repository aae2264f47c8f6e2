/*
 * Drives the engine through the starter's steps after its DSL load. run pins the model and clock
 * with TestSupport.behindLicence, parses the JSON into events, resets their property types, stores
 * each in the fact store under its full name, marks them watched and calls onPersist. After that,
 * the machine state is found in Redis. Each test uses a user ID suffixed with System.nanoTime, so
 * states kept by earlier runs never meet. Other tests cover the Datastore persister, the
 * performance log sent to Cloud Logging, property conversion for dates and Size, and input errors.
 */
package jp.co.allatia.stateengine.starter.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.TestSupport;
import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.engine.StateEngineStatus;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.performance.ThreadLocalLog;
import jp.co.allatia.stateengine.persist.DatastoreDao;
import jp.co.allatia.stateengine.persist.Persistence;
import jp.co.allatia.stateengine.persist.RedisDao;
import jp.co.allatia.stateengine.starter.EventTransferImpl;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.logging.v2.LogEntry;
import com.google.protobuf.Value;

import stubs.logging.LoggingStandIn;

/**
 * The engine behind the licence check: the example model from the real compiler, the starter's own steps
 * after the DSL load, state kept in Redis.
 */
public class SimpleStarterTest {

    /**
     * One fixed clock feeds both the event parser and behindLicence, so createTime and relative
     * date expressions give the same result on every run.
     */
    private static final LocalDateTime NOW = LocalDateTime.of(2024, 1, 1, 10, 0);

    /** The test DSL: auto transitions, rule expressions, the Basket event. */
    private static DslModel engineModel;

    @BeforeClass
    public static void setUp() throws Exception {
        // Started once for the whole class, before the engine model is compiled.
        TestSupport.startDatastore();
        engineModel = TestSupport.compile("src/test/resources/dsl/engine");
    }

    /**
     * Builds a JSON array holding one Order event; amount is spliced in raw, so passing "\"many\""
     * yields a JSON string where a number is expected.
     */
    private static String order(String user, Object amount) {
        return "[{\"namespace\":\"order/flow\",\"eventName\":\"Order\",\"createTime\":\"2024-01-01T10:00:00\","
                + "\"property\":{\"userId\":\"" + user + "\",\"amount\":" + amount + "}}]";
    }

    /** SimpleStarter.execute after its DSL load: type reset, facts, watch, persist. */
    private static StandardCallContext run(String json) {
        return run(json, new StandardCallContext());
    }

    private static StandardCallContext run(String json, StandardCallContext context) {
        return run(TestSupport.exampleModel(), json, context);
    }

    private static StandardCallContext run(DslModel model, String json, StandardCallContext context) {
        TestSupport.behindLicence(model, NOW);
        SimpleStarter starter = new SimpleStarter(context);
        Set<String> watch = Sets.newHashSet();
        for (Event event : new EventTransferImpl(json, NOW).getEvents()) {
            // Converts property values to the types the event's definition declares; an undefined
            // event or a value of the wrong type ends in a StateEngineException of kind
            // INPUT_EVENT_ERROR.
            starter.eventDateTypeReset(event);
            context.getFactStore().put(event.getFullEventName(), event);
            context.setCurrentEvent(event);
            watch.add(event.getFullEventName());
        }
        // The namespace set goes under this fixed fact key alongside the events, holding the one
        // namespace these events use.
        context.getFactStore().put("#NAMESPACE_KEY#", Sets.newHashSet("order/flow"));
        // The set holds full event names, so two events of one name are watched once.
        context.watchDatomEvent(watch);
        starter.onPersist();
        return context;
    }

    /** The example machine's current state as kept in Redis under the persist key. */
    private static Object stored(String user) {
        RedisDao dao = new RedisDao();
        dao.init();
        try {
            // The persist key is the persisted value in brackets, so user "u123" is kept under
            // "[u123]"; the second argument is passed as null.
            Map<String, Object> kept = dao.get("[" + user + "]", null);
            assertNotNull("state kept under the persist key", kept);
            // Layout of the kept map: machine full name, then "value", then "currentState".
            return ((Map<?, ?>) ((Map<?, ?>) kept.get("order/main#OrderFlow")).get("value")).get("currentState");
        } finally {
            // Called in finally so the DAO is finished even when the assertion fails.
            dao.finish();
        }
    }

    @Test
    public void orderMovesTheMachineByTheRuleAndKeepsTheStateInRedis() {
        String user = "u" + System.nanoTime();
        // An amount of 1500 takes the example machine to "large", and a second order of 10 for the
        // same user resumes there and stays; a fresh user with 10 lands in "normal".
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
    public void declinedAutoTransitionsLeaveTheStateAndAcceptedOnesChain() {
        String user = "a" + System.nanoTime();
        // With 10 the auto transitions out of "checking" are declined and the state stays; with
        // 600 they are accepted one after another up to "upper".
        run(engineModel, order(user, 10), new StandardCallContext());
        assertEquals("checking", stored(user));
        String other = "b" + System.nanoTime();
        run(engineModel, order(other, 600), new StandardCallContext());
        assertEquals("upper", stored(other));
    }

    @Test
    public void anOrderThatMeetsTheGuardLeavesTheMachineGuarded() {
        // A negative amount meets the guard; the status is read from the group's in-memory data in
        // the model, not from Redis.
        run(engineModel, order("g" + System.nanoTime(), -5), new StandardCallContext());
        assertEquals(StateEngineStatus.GUARDED, engineModel.getStateEngineComponent().getStateEngineGroups()
                .get("order/main#OrderFlow").getData().read().status());
    }

    @Test
    public void rulesGiveTheValuesOfTheirExpressions() {
        StandardCallContext context = run(engineModel, order("r1", 1500),
                new StandardCallContext());
        // the event's own condition, then a variant; a string, then two numbers appended
        assertEquals("L", context.getFactStore().get("order/main#bigOrder"));
        // The label joins the user ID "r1" with the numbers 1 and 2 appended in turn, giving
        // "r112".
        assertEquals("r112", context.getFactStore().get("order/main#label"));
    }

    @Test
    public void eventPropertiesFollowTheirOwnDefinitions() {
        // A mid-month clock makes the month arithmetic visible: "today(+1m+3d)" adds one month,
        // then three days, and "this_month_last(+1m)" gives the last day of the next month.
        TestSupport.behindLicence(engineModel, LocalDateTime.of(2024, 4, 15, 10, 0));
        Event basket = basket("\"due\":\"today(+1m+3d)\",\"end\":\"this_month_last(+1m)\",\"size\":\"L\","
                + "\"items\":[{\"name\":\"pen\",\"qty\":2}]");
        new SimpleStarter(new StandardCallContext()).eventDateTypeReset(basket);
        assertEquals(LocalDate.of(2024, 5, 18), basket.getProperty().get("due"));
        assertEquals(LocalDate.of(2024, 5, 31), basket.getProperty().get("end"));
        try {
            // "XL" is not among the values Size allows, so the type reset refuses the event.
            new SimpleStarter(new StandardCallContext()).eventDateTypeReset(basket("\"size\":\"XL\""));
            fail("an unknown Size");
        } catch (StateEngineException e) {
            assertEquals(ErrorKind.INPUT_EVENT_ERROR, e.getErrorKind());
        }
    }

    private static Event basket(String property) {
        return new EventTransferImpl("[{\"namespace\":\"order/flow\",\"eventName\":\"Basket\",\"property\":{"
                + property + "}}]", NOW).getEvents().get(0);
    }

    @Test
    public void datastorePersisterKeepsTheStateInTheStandIn() {
        DatastoreDao dao = new DatastoreDao();
        dao.init();
        String user = "d" + System.nanoTime();
        // The anonymous subclass returns the Datastore DAO as the persister, so this run keeps its
        // state there instead of in Redis.
        run(order(user, 2000), new StandardCallContext() {
            @Override
            public Persistence getPersisterPersistence() {
                return dao;
            }
        });
        // Same "[user]" key and the same nested layout as the Redis records.
        Map<?, ?> kept = (Map<?, ?>) dao.get("[" + user + "]", null).get("order/main#OrderFlow");
        assertEquals("large", ((Map<?, ?>) kept.get("value")).get("currentState"));
    }

    @Test
    public void performanceLogGoesToCloudLoggingWithTheMeasuredTimes() throws Exception {
        // the stand-in where surefire's LOGGING_EMULATOR_HOST and javax.net.ssl.trustStore point
        LoggingStandIn.start(Integer.parseInt(System.getenv("LOGGING_EMULATOR_HOST").split(":")[1]),
                Paths.get(System.getProperty("javax.net.ssl.trustStore")));
        String json = order("p" + System.nanoTime(), 1500);
        // A static flag, so it is switched off again in finally, or later tests in the JVM would
        // also log.
        AllatiaProperties.isPerformanceLogEnabled = true;
        try {
            // as SimpleStarter.execute does before its DSL load
            ThreadLocalLog.getThreadInstance().setEvents(new EventTransferImpl(json, NOW).getEvents());
            run(json);
        } finally {
            AllatiaProperties.isPerformanceLogEnabled = false;
            LoggingStandIn.stop();
        }
        List<String> ios = Lists.newArrayList();
        for (LogEntry entry : LoggingStandIn.entries()) {
            // Entries sent to other logs are skipped; only engine-log records are checked.
            if (!entry.getLogName().equals("projects/allatia-local/logs/engine-log")) {
                continue;
            }
            Map<String, Value> record = entry.getJsonPayload().getFieldsMap();
            assertEquals("performance-log", record.get("log_class").getStringValue());
            assertEquals("order/flow#Order", record.get("event_name").getStringValue());
            // createTime is rendered with slashes and to the second.
            assertEquals("2024/01/01 10:00:00", record.get("create_time").getStringValue());
            assertEquals("kvs", record.get("log_type").getStringValue());
            assertTrue(record.get("time").getNumberValue() > 0);
            ios.add(record.get("io_name").getStringValue() + "/" + record.get("io").getStringValue());
        }
        // the persister's read of the kept state, then its write
        assertEquals(List.of("in/input", "out/output"), ios);
    }

    @Test
    public void undefinedEventOrWrongTypeIsAnInputError() {
        // Two inputs: an Order whose amount is a string where a number is expected, and an event
        // named Nothing that no definition declares.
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
