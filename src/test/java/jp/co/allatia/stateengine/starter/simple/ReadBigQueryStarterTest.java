/*
 * Performs by hand the steps of SimpleStarter.execute after its DSL load, for one report#Order
 * event against the compiled bigquery test DSL. It then wraps the context's effector agenda and
 * SQL stores in an AllatiaResultImpl. The assertions look up two BigQuery wrappers and one MySQL
 * write wrapper by full name. They compare the SQL text, the bound values, the parameter types and
 * the legacy flag.
 */
package jp.co.allatia.stateengine.starter.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;

import jp.co.allatia.TestSupport;
import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.model.datom.readBigQuery.BigQuerySqlWrapper;
import jp.co.allatia.stateengine.starter.AllatiaResult;
import jp.co.allatia.stateengine.starter.AllatiaResultImpl;
import jp.co.allatia.stateengine.starter.EventTransferImpl;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

/**
 * readBigQuery / readBigQueryLegacy / effectMySQL behind the licence check: the engine builds the SQL with its
 * bound parameter values into the result and runs none of it (the steps of SimpleStarter.execute after its DSL
 * load).
 */
public class ReadBigQueryStarterTest {

    private static final LocalDateTime NOW = LocalDateTime.of(2024, 1, 1, 10, 0);

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.startDatastore();
    }

    @Test
    public void readBigQueryPutsTheSqlAndItsParameterValuesInTheResult() {
        TestSupport.behindLicence(TestSupport.compile("src/test/resources/dsl/bigquery"), NOW);
        StandardCallContext context = new StandardCallContext();
        SimpleStarter starter = new SimpleStarter(context);
        Event order = new EventTransferImpl("[{\"namespace\":\"report\",\"eventName\":\"Order\","
                + "\"property\":{\"userId\":\"u1\",\"amount\":1500}}]", NOW).getEvents().get(0);
        // The event is stored as a fact, report is set as the namespace and the event is watched,
        // all before onPersist is called.
        starter.eventDateTypeReset(order);
        context.getFactStore().put(order.getFullEventName(), order);
        context.getFactStore().put("#NAMESPACE_KEY#", Sets.newHashSet("report"));
        context.watchDatomEvent(Sets.newHashSet(order.getFullEventName()));
        starter.onPersist();
        AllatiaResult result = new AllatiaResultImpl(context.getEffectorAgenda(), context.getBigQuerySqlWrapperStore(),
                context.getWriteMySQLWrapperStore());

        BigQuerySqlWrapper standard = result.getBigQuerySqlWrapperStore().get("report#Purchases");
        assertEquals("SELECT item, price FROM shop.purchases WHERE user_id = @user AND price >= @minimum",
                standard.getSqlString());
        // The bound values come from the event: user is userId u1 and minimum is amount 1500.
        assertEquals(ImmutableMap.of("user", "u1", "minimum", 1500), standard.getRealParaMap());
        assertEquals(ImmutableMap.of("user", "string", "minimum", "numberic"), standard.getParaDbTypeMap());
        assertFalse(standard.isLegacySql());

        BigQuerySqlWrapper legacy = result.getBigQuerySqlWrapperStore().get("report#LegacyPurchases");
        // The legacy query keeps its bracketed table form, and only user is bound.
        assertEquals("SELECT item FROM [shop.purchases] WHERE user_id = @user", legacy.getSqlString());
        assertEquals(ImmutableMap.of("user", "u1"), legacy.getRealParaMap());
        assertTrue(legacy.isLegacySql());

        // For the MySQL write, only the bound values are checked, with user again u1.
        assertEquals(ImmutableMap.of("user", "u1"),
                result.getWriteMySQLWrapperStore().get("report#SaveOrder").getRealParaMap());
    }
}
