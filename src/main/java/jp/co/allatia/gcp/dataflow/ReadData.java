/*
 * Serializable snapshot of an engine context, passed between Beam steps. It carries the DSL
 * version, variant and fact maps, and-event names, current time and read event name, so a later
 * step can rebuild a context and run the read event on any worker. All fields are final and set
 * once by the constructor, and the getters return the held collections directly.
 */
package jp.co.allatia.gcp.dataflow;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

/**
 * read event 実行用に、イベント処理後のコンテキストを写したデータ.
 *
 */
public class ReadData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dslVersion;

    private final Map<String, Object> variant;

    private final Map<String, Object> fact;

    private final Set<String> andEventSet;

    private final LocalDateTime now;

    private final String readEventNameWithNameSpace;

    /**
     * The collections are kept as given, not copied. Java serialization of this object also
     * serializes their contents, so every map value must itself be serializable.
     */
    public ReadData(String dslVersion, Map<String, Object> variant, Map<String, Object> fact,
            Set<String> andEventSet, LocalDateTime now, String readEventNameWithNameSpace) {
        this.dslVersion = dslVersion;
        this.variant = variant;
        this.fact = fact;
        this.andEventSet = andEventSet;
        this.now = now;
        this.readEventNameWithNameSpace = readEventNameWithNameSpace;
    }

    public String getDslVersion() {
        return dslVersion;
    }

    public Map<String, Object> getVariant() {
        return variant;
    }

    public Map<String, Object> getFact() {
        return fact;
    }

    public Set<String> getAndEventSet() {
        return andEventSet;
    }

    public LocalDateTime getNow() {
        return now;
    }

    public String getReadEventNameWithNameSpace() {
        return readEventNameWithNameSpace;
    }
}
