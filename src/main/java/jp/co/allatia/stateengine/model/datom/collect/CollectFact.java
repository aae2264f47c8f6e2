/*
 * Pairs the evaluated key map with the evaluated value map of one aggregation entry; Lombok @Data
 * generates accessors, equals, hashCode and toString from the two maps.
 */
package jp.co.allatia.stateengine.model.datom.collect;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * 集計値クラス
 */
@Data
public class CollectFact implements Serializable {
    
    private static final long serialVersionUID = 114524377434795494L;
    
    /**
     * コンストラクタ
     *
     */
    public CollectFact(Map<String, Object> keyValue, Map<String, Object> valueValue) {
        // Keeps the given map references, not copies.
        this.keyValue = keyValue;
        this.valueValue = valueValue;
    }
    
    /**
     * キーリスト
     */
    private Map<String, Object> keyValue;
    
    /**
     * 組み合わせリスト
     */
    private Map<String, Object> valueValue;
}
