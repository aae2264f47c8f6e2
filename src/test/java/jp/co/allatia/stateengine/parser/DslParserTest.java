/*
 * Tests DslParser end to end: it compiles the example DSL directory into a file holding one
 * serialized DslModel, which is read back and checked for events, variants, rules, read
 * definitions and state machines keyed as "namespace#name". One test adds a file whose definitions
 * use ones declared after them, including a composite child machine, and checks that both resolve.
 * The refused helper copies the example to a temporary directory and adds one bad file. It then
 * requires a RuntimeException carrying the expected text and no output file.
 */
package jp.co.allatia.stateengine.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import jp.co.allatia.TestSupport;
import jp.co.allatia.stateengine.model.parserResult.DslModel;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The DSL compiler on the README example, and its refusal of a file it cannot accept.
 */
public class DslParserTest {

    @Test
    public void compilesTheExampleIntoAModelFile() throws Exception {
        // The parser writes the model to this path with Java serialization, which is why it is
        // read back through ObjectInputStream and cast to DslModel.
        File out = File.createTempFile("order", ".model");
        new DslParser("example/dsl", out.getPath()).parser();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(out))) {
            DslModel model = (DslModel) in.readObject();
            // Each key is the namespace path, "#", then the definition's name, so the Order event
            // of order/flow is "order/flow#Order".
            assertTrue(model.getEventComponent().getAttributeClazzMap().containsKey("order/flow#Order"));
            assertTrue(model.getVariantComponent().getVariantMap().containsKey("order/main#orderAmount"));
            assertTrue(model.getRuleComponent().getRuleMap().containsKey("order/main#orderSize"));
            // The key set must equal a one-element set, so the example yields exactly one state
            // machine group.
            assertEquals(Collections.singleton("order/main#OrderFlow"),
                    model.getStateEngineComponent().getStateEngineGroups().keySet());
        }
    }

    @Test
    public void definitionsThatWaitForLaterOnesAreBuiltWithThem() throws Exception {
        Path root = Files.createTempDirectory("dsl");
        // Working on a copy keeps the added file out of the shared example directory.
        FileUtils.copyDirectory(new File("example/dsl"), root.toFile());
        Files.createDirectories(root.resolve("sql"));
        // The read definitions below name this SQL file by a path relative to the DSL root.
        Files.write(root.resolve("sql/count.sql"), "select count(*) as cnt from t where x = ?".getBytes(StandardCharsets.UTF_8));
        // Body shared by every read definition: watch Order, select an int column cnt from the SQL
        // file, and bind one int parameter whose source is appended right after "p<int>: ".
        String read = "  watch(Order):\n  select:\n    cnt<int>: number\n  sql: sql/count.sql\n  params:\n    p<int>: ";
        // Each dependency is declared after its user: bqA reads bqB.cnt, Parent's composite state
        // names Child, and Child's condition reads bqX.cnt.
        Files.write(root.resolve("order/wait.dsl"), ("import Order: order/flow\n\n"
                // bqA waits for bqB, which comes after it
                + "readBigQueryLegacy bqA:\n" + read + "bqB.cnt\n\n"
                + "readBigQueryLegacy bqB:\n" + read + "Order.amount\n\n"
                // Child waits for bqX, and Parent for Child
                + "state Parent:\n  watch(Order):\n  persist(Order.userId):\n  waiting:\n    composite: order/wait#Child\n"
                + "    Order: done\n  done:\n\n"
                + "state Child:\n  watch(Order):\n  persist(Order.userId):\n  a:\n    Order:\n      bqX.cnt > 0: b\n"
                + "      else: a\n  b:\n\n"
                + "readBigQuery bqX:\n" + read + "Order.amount\n").getBytes(StandardCharsets.UTF_8));
        DslModel model = TestSupport.compile(root.toString());
        assertTrue(model.getReadBigQueryComponent().getReadBigQueryMap().keySet()
                .containsAll(Arrays.asList("order/wait#bqA", "order/wait#bqB", "order/wait#bqX")));
        var groups = model.getStateEngineComponent().getStateEngineGroups();
        // Parent's "waiting" state must hold the Child group and nothing else.
        assertEquals(Collections.singleton(groups.get("order/wait#Child")),
                groups.get("order/wait#Parent").getSubStateEngine("waiting"));
    }

    /** The example plus one more file; the compile must fail with the checker's message and write nothing. */
    private static void refused(String dsl, String message) throws Exception {
        Path root = Files.createTempDirectory("dsl");
        FileUtils.copyDirectory(new File("example/dsl"), root.toFile());
        Files.write(root.resolve("order/bad.dsl"), dsl.getBytes(StandardCharsets.UTF_8));
        // The output path sits inside the temporary root so the final check can confirm that a
        // failed compile wrote nothing.
        File out = new File(root.toFile(), "out.model");
        try {
            new DslParser(root.toString(), out.getPath()).parser();
            fail("compiled: " + dsl);
        } catch (RuntimeException e) {
            // The text may sit on the exception or on its cause when the checker's error is
            // wrapped; String.valueOf turns a null message or cause into "null" rather than
            // throwing.
            assertTrue(e.toString(), String.valueOf(e.getMessage()).contains(message)
                    || String.valueOf(e.getCause()).contains(message));
        }
        assertFalse(out.exists());
    }

    @Test
    public void unknownKeywordAndWatchOnUndefinedEventAreRefused() throws Exception {
        // Three refusals: an unknown keyword, a watch on Cancel, which no file defines, and a
        // default naming Size.medium, where the expected text is that reference itself.
        refused("import Order: order/flow\n\nrulez check:\n  watch(Order):\n  default: 1\n", "「rulez」の定義不正");
        refused("import Order: order/flow\n\nnumber n: Order.amount\n\nrule r:\n  watch(Cancel):\n  n >= 1: 1\n  default: 0\n",
                "watch対象が存在しないです");
        refused("import Order, Size: order/flow\n\nrule r:\n  watch(Order):\n  default: Size.medium\n", "Size.medium");
    }
}
