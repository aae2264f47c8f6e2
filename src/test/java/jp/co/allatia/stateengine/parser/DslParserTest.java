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
import java.util.Collections;

import jp.co.allatia.stateengine.model.parserResult.DslModel;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The DSL compiler on the README example, and its refusal of a file it cannot accept.
 */
public class DslParserTest {

    @Test
    public void compilesTheExampleIntoAModelFile() throws Exception {
        File out = File.createTempFile("order", ".model");
        new DslParser("example/dsl", out.getPath()).parser();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(out))) {
            DslModel model = (DslModel) in.readObject();
            assertTrue(model.getEventComponent().getAttributeClazzMap().containsKey("order/flow#Order"));
            assertTrue(model.getVariantComponent().getVariantMap().containsKey("order/main#orderAmount"));
            assertTrue(model.getRuleComponent().getRuleMap().containsKey("order/main#orderSize"));
            assertEquals(Collections.singleton("order/main#OrderFlow"),
                    model.getStateEngineComponent().getStateEngineGroups().keySet());
        }
    }

    /** The example plus one more file; the compile must fail with the checker's message and write nothing. */
    private static void refused(String dsl, String message) throws Exception {
        Path root = Files.createTempDirectory("dsl");
        FileUtils.copyDirectory(new File("example/dsl"), root.toFile());
        Files.write(root.resolve("order/bad.dsl"), dsl.getBytes(StandardCharsets.UTF_8));
        File out = new File(root.toFile(), "out.model");
        try {
            new DslParser(root.toString(), out.getPath()).parser();
            fail("compiled: " + dsl);
        } catch (RuntimeException e) {
            assertTrue(e.toString(), String.valueOf(e.getMessage()).contains(message)
                    || String.valueOf(e.getCause()).contains(message));
        }
        assertFalse(out.exists());
    }

    @Test
    public void unknownKeywordAndWatchOnUndefinedEventAreRefused() throws Exception {
        refused("import Order: order/flow\n\nrulez check:\n  watch(Order):\n  default: 1\n", "「rulez」の定義不正");
        refused("import Order: order/flow\n\nnumber n: Order.amount\n\nrule r:\n  watch(Cancel):\n  n >= 1: 1\n  default: 0\n",
                "watch対象が存在しないです");
    }
}
