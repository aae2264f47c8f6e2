package jp.co.allatia.stateengine.test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.test.persister.DatastoreDao;

import org.junit.Test;

/**
 * The DSL test runner's own steps behind the licence check: the example test file's two inputs give the
 * inspected values that the engine computed.
 */
public class TestDslMainTest {

    @Test
    public void runsEachTestOfTheFileAndInspectsTheEngineValues() throws Exception {
        TestDslMain.useTestServices();
        DatastoreDao.valueMap.clear();
        TestDslMain.dslFilePath = "example/dsl";
        TestDslMain main = new TestDslMain();
        main.compile();
        ThreadLocalDslModel.getThreadInstance().setDsl(main.getDslModel());

        Map<String, TestInfo> tests = main.readTestFile(new File("example/testdsl/order/main.dsl"));
        assertEquals(Arrays.asList(1500, "L"),
                main.execute(main.createExecInfo("order/main.dsl", "大口注文", tests.get("大口注文"))));
        assertEquals(Arrays.asList(300, "N"),
                main.execute(main.createExecInfo("order/main.dsl", "通常注文", tests.get("通常注文"))));
    }
}
