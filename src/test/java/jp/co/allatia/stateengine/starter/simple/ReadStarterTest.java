package jp.co.allatia.stateengine.starter.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import jp.co.allatia.TestSupport;
import jp.co.allatia.stateengine.builders.DslModelBuilder;
import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.dsl.register.DatastoreDslRegister;
import jp.co.allatia.stateengine.exceptions.DslParserException;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.plugin.Fetch;
import jp.co.allatia.stateengine.starter.Allatia;
import jp.co.allatia.stateengine.starter.EventTransferImpl;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Query;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

/**
 * read event behind the licence check: a DSL {@code read} opens its plug-in cursor on an event, the host fetches
 * the rows, and the flow runs once per row (the steps of Allatia.exec and ReadStarter.executeRead after their DSL
 * load, with the host loop of AllatiaDataflowProcessor/ReadEventTransform between them).
 */
public class ReadStarterTest {

    private static final LocalDateTime NOW = LocalDateTime.of(2024, 1, 1, 10, 0);

    @BeforeClass
    public static void setUp() throws Exception {
        // the compiler finds the test plug-ins through this folder's package.properties
        DslModelBuilder.confPath = "src/test/resources/plugins/conf";
        TestSupport.startDatastore();
    }

    @Test
    public void readRunsTheFlowOncePerFetchedRow() {
        TestSupport.behindLicence(TestSupport.compile("src/test/resources/dsl/read"), NOW);

        // Allatia.exec: the Start event opens the read's cursor
        StandardCallContext context = new StandardCallContext();
        SimpleStarter starter = new SimpleStarter(context);
        Event start = new EventTransferImpl(
                "[{\"namespace\":\"sales\",\"eventName\":\"Start\",\"property\":{\"shop\":\"s1\"}}]", NOW).getEvents().get(0);
        starter.eventDateTypeReset(start);
        context.getFactStore().put(start.getFullEventName(), start);
        context.getFactStore().put("#NAMESPACE_KEY#", Sets.newHashSet("sales"));
        context.watchDatomEvent(Sets.newHashSet(start.getFullEventName()));
        starter.onPersist();

        // the host fetches the rows and runs the read event on each
        Fetch cursor = (Fetch) context.getReadStore().get("sales#Sale");
        List<Object> sizes = Lists.newArrayList();
        Map<String, Object> row;
        while ((row = cursor.fetch()) != null) {
            StandardCallContext rowContext = new StandardCallContext();
            rowContext.getFactStore().putAll(context.getFactStore().getFacts());
            rowContext.getFactStore().put("sales#Sale", row);
            ReadStarter read = new ReadStarter(rowContext);
            rowContext.watchDatomEvent(Sets.newHashSet("sales#Sale"));
            read.onPersist();
            ReadStarter.onEffector(rowContext.getEffectorAgenda());
            sizes.add(rowContext.getFactStore().get("sales#saleSize"));
        }
        // the rule's value per row: the code of Size.large (amount 150), then of Size.small (amount 40)
        assertEquals(Lists.newArrayList("L", "S"), sizes);
    }

    @Test
    public void readEventFromTheRealStartLoadsTheContextsVersionAndEndsAtTheLicenceRefusal() {
        // a model without a licence key, registered as the version the host hands on with the row
        new DatastoreDslRegister().register("1", "20240101", TestSupport.compile("src/test/resources/dsl/read"));
        StandardCallContext context = new StandardCallContext();
        context.getFactStore().put("sales#Sale", ImmutableMap.of("item", "s1-apple", "amount", 150));
        context.setDslVersion("202401011");

        assertNull(Allatia.execReadEvent("sales#Sale", NOW, context));
        Datastore datastore = DatastoreOptions.getDefaultInstance().getService();
        List<Entity> saved = Lists.newArrayList(datastore.run(Query.newEntityQueryBuilder().setNamespace("allatia")
                .setKind("illegalEvent").build()));
        saved.removeIf(e -> !"sales#Sale".equals(e.getString("dataType")));
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getString("errorInfo").contains("AuthenticationException"));
    }

    @Test
    public void readWhosePlugInIsMissingIsRefusedByTheCompiler() {
        try {
            TestSupport.compile("src/test/resources/dsl/noplugin");
            fail();
        } catch (DslParserException e) {
            assertEquals("read解析失敗： read アノテーション class見つかりません。「sales#Gone」", e.getMessage());
        }
    }
}
