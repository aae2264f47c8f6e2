package jp.co.allatia.stateengine.dslreader;

import java.io.Reader;

import jp.co.allatia.stateengine.model.Definition.DslConfig;

/**
 * Base for readers that turn a DSL source into one DslConfig; subclasses choose how the Reader is
 * consumed.
 */
public abstract class DslReader {

    /**
     * Read DSL from Reader
     * @param reader DSL source
     * @return the parsed definition
     */
    abstract DslConfig read(Reader reader);
}
