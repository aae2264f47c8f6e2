/*
 * An input event with its namespace, name, creation time and property map, where getFullEventName
 * joins namespace and name into the single key the engine looks events up by. SimpleStarter
 * rewrites the values of the property map in place to match the DSL definition.
 */
package jp.co.allatia.stateengine.model.datom;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * 入力イベント. イベントリストJSONの1件に当たる.
 *
 */
public class Event implements Serializable {

    /**
     * Instances are Serializable, and a changed value would stop earlier serialized events from
     * being read back.
     */
    private static final long serialVersionUID = 1L;

    /** ネームスペース */
    private String namespace;

    /** イベント名 */
    private String eventName;

    /** 作成日時 */
    private LocalDateTime createTime;

    /** プロパティ */
    private Map<String, Object> property;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public Map<String, Object> getProperty() {
        return property;
    }

    /**
     * The map is stored by reference, so the type adjustment in SimpleStarter edits this same map.
     */
    public void setProperty(Map<String, Object> property) {
        this.property = property;
    }

    /**
     * ネームスペース付きのイベント名（namespace#eventName）.
     *
     * @return イベント名
     */
    @JsonIgnore
    public String getFullEventName() {
        // Example: namespace "shop" with eventName "order" gives "shop#order". A null namespace
        // becomes the text "null", giving "null#order".
        return namespace + "#" + eventName;
    }
}
