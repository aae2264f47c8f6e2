/*
 * Checks DSL sql: variants against a MariaDB table that is seeded once per class, with the test
 * DSL compiled once. The run helper performs SimpleStarter.execute's steps after the DSL load. It
 * puts the model behind the licence check at the fixed time NOW, stores one shop event as a fact
 * with shop as the namespace, and watches that event. The tests then read the variant results from
 * the returned context's fact store. They check that the code parameter selects the row, that the
 * cached variant keeps two queries on the same parameter apart, and that an SQL failure is
 * reported as a master reference error.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Properties;

import jp.co.allatia.TestSupport;
import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.starter.EventTransferImpl;
import jp.co.allatia.stateengine.starter.simple.SimpleStarter;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.Sets;

/**
 * DSL {@code sql:} variants behind the licence check, read through JdbcMySQLService from the MariaDB that
 * scripts/services.sh starts (settings in conf/mysql.properties).
 */
public class MysqlVariantTest {

    private static final LocalDateTime NOW = LocalDateTime.of(2024, 1, 1, 10, 0);

    private static DslModel model;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.startDatastore();
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream("conf/mysql.properties")) {
            conf.load(in);
        }
        try (Connection con = DriverManager.getConnection(conf.getProperty("mysql.url"), conf.getProperty("mysql.user"),
                conf.getProperty("mysql.password")); Statement st = con.createStatement()) {
            // IF NOT EXISTS and REPLACE make the setup repeatable on a database left over from an
            // earlier run: rows A1 and B2 are rewritten with the expected prices every time.
            st.execute("CREATE TABLE IF NOT EXISTS item_price (code VARCHAR(20) PRIMARY KEY, price DECIMAL(10,2))");
            try (PreparedStatement ps = con.prepareStatement("REPLACE INTO item_price VALUES (?, ?)")) {
                ps.setString(1, "A1");
                // Built from a string, so the value keeps scale 2, like the DECIMAL(10,2) column.
                // This matters because BigDecimal.equals in the assertions is scale-sensitive.
                ps.setBigDecimal(2, new BigDecimal("120.50"));
                ps.executeUpdate();
                ps.setString(1, "B2");
                ps.setBigDecimal(2, new BigDecimal("80.00"));
                ps.executeUpdate();
            }
        }
        // Compiled once here and handed to behindLicence on every run.
        model = TestSupport.compile("src/test/resources/dsl/mysql");
    }

    private static StandardCallContext run(String eventName, String code) {
        // Adds no kind property to the event.
        return run(eventName, code, null);
    }

    /** SimpleStarter.execute after its DSL load, for one event (with a kind, if given); returns the context. */
    private static StandardCallContext run(String eventName, String code, String kind) {
        TestSupport.behindLicence(model, NOW);
        StandardCallContext context = new StandardCallContext();
        SimpleStarter starter = new SimpleStarter(context);
        // The JSON is built by hand, with code and kind inserted unescaped, so they must not
        // contain quotes. For example, ("Quote","A1","single") gives property
        // {"code":"A1","kind":"single"}.
        Event event = new EventTransferImpl("[{\"namespace\":\"shop\",\"eventName\":\"" + eventName
                + "\",\"property\":{\"code\":\"" + code + "\""
                + (kind == null ? "" : ",\"kind\":\"" + kind + "\"") + "}}]", NOW).getEvents().get(0);
        starter.eventDateTypeReset(event);
        context.getFactStore().put(event.getFullEventName(), event);
        context.getFactStore().put("#NAMESPACE_KEY#", Sets.newHashSet("shop"));
        context.watchDatomEvent(Sets.newHashSet(event.getFullEventName()));
        // onPersist is not called here; the tests read the variant values straight from the fact
        // store of this context.
        return context;
    }

    @Test
    public void sqlVariantReadsTheRowThatItsParameterSelects() {
        assertEquals(new BigDecimal("120.50"), run("Order", "A1").getFactStore().get("shop#orderPrice"));
        assertEquals(new BigDecimal("80.00"), run("Order", "B2").getFactStore().get("shop#orderPrice"));
    }

    @Test
    public void cachedSqlVariantKeepsTheRowsOfItsTwoQueriesApart() {
        // the cache is on from $CONF/variant_cache.properties; both queries take the same parameter
        assertEquals(new BigDecimal("120.50"), run("Quote", "A1", "single").getFactStore().get("shop#quoted"));
        // Same code A1 as the single query but twice the price: 2 × 120.50 = 241.00. A cached
        // result shared between the two queries would return 120.50 again.
        assertEquals(new BigDecimal("241.00"), run("Quote", "A1", "double").getFactStore().get("shop#quoted"));
    }

    @Test
    public void sqlErrorIsAMasterReferenceError() {
        try {
            run("Audit", "A1");
            fail();
        } catch (RuntimeException e) {
            // The assertion is on the error kind that StateEngineException reads from the
            // exception, not on the exception's class.
            assertEquals(ErrorKind.MASTRE_REF_ERROR, StateEngineException.getErrorKindFromException(e));
        }
    }
}
