/*
 * Serializable holder of a storage key, fixed at construction, and an ordered map of string
 * details.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PersisterInfo implements Serializable {
    private static final long serialVersionUID = 939060520678110126L;
    /**
     * 実データの名前
     */
    private String key;
    /**
     * 属性情報一覧
     */
    private Map<String, String> detail = Maps.newLinkedHashMap();

    public PersisterInfo(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * There is no setter, so entries are added through this live LinkedHashMap, which keeps
     * insertion order; the key likewise cannot change after construction.
     */
    public Map<String, String> getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
