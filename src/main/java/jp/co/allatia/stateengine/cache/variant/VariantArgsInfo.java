/*
 * Immutable pair of a cached variant value and its lifetime, both untyped Objects set once by the
 * constructor.
 */
package jp.co.allatia.stateengine.cache.variant;

/**
 * valiantキャッシュの1件（値とライフタイム）.
 *
 */
public class VariantArgsInfo {

    /** キャッシュされた値 */
    private final Object value;

    /** valiantのライフタイム */
    private final Object lifetime;

    public VariantArgsInfo(Object value, Object lifetime) {
        this.value = value;
        this.lifetime = lifetime;
    }

    public Object getValue() {
        return value;
    }

    public Object getLifetime() {
        return lifetime;
    }
}
