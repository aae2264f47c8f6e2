package jp.co.allatia;

import java.io.IOException;
import java.time.LocalDateTime;

import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.parser.DslParser;

import stubs.datastore.DatastoreStub;
import stubs.pubsub.PubsubStandIn;

/**
 * Shared test set-up: the example model from the real compiler, and the Datastore stand-in on the port that
 * surefire's DATASTORE_EMULATOR_HOST names.
 */
public final class TestSupport {

    private static DatastoreStub datastore;

    private static int pubsubPort;

    private TestSupport() {
    }

    /** Compiles the README example with the real compiler. */
    public static DslModel exampleModel() {
        return compile("example/dsl");
    }

    public static DslModel compile(String root) {
        DslParser parser = new DslParser(root, null);
        parser.compile();
        return parser.getDslModel();
    }

    /** Puts a compiled model where the engine reads it after the DSL load (behind the licence check). */
    public static void behindLicence(DslModel model, LocalDateTime now) {
        // Both values are thread-local, so this must run on the same thread that then runs the
        // engine.
        ThreadLocalDslModel.getThreadInstance().setDsl(model);
        ThreadLocalTimeTag.getThreadInstance().setNow(now);
    }

    /**
     * The synchronized null check starts the stub once per JVM. Later callers, including other
     * test classes, reuse it.
     */
    public static synchronized void startDatastore() throws IOException {
        if (datastore == null) {
            // The port is fixed because clients find the stub through the environment variable,
            // not through this field.
            datastore = DatastoreStub.start(18081);
        }
    }

    /** The Pub/Sub stand-in on the port that surefire's PUBSUB_EMULATOR_HOST names. */
    public static synchronized void startPubsub() throws IOException {
        // Zero means not yet started. start returns the port in use.
        if (pubsubPort == 0) {
            pubsubPort = PubsubStandIn.start(18085);
        }
    }
}
