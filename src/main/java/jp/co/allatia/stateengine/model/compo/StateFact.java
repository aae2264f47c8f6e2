/*
 * Holds the current state ID of each state machine, keyed by machine ID in insertion order, and is
 * exposed to the DSL under the name shown in its annotation.
 */
package jp.co.allatia.stateengine.model.compo;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.DslName;

/**
 * 状態データのインスタンス
 */
@DslName(value = "状態")
public class StateFact implements Serializable {

    private static final long serialVersionUID = 2954105836277716318L;

    /**
     * 状態データのインスタンス
     */
    private Map<String, String> statesMap = Maps.newLinkedHashMap();

    /**
     * 状態マシーンIDから状態を取得します。
     *
     * @param machineId マシーンID
     * @return 状態ID
     */
    @DslName(value = "状態取得")
    public String getStateFor(String machineId) {
        // Returns null when no state has been recorded for the given machine ID.
        return statesMap.get(machineId);
    }

    /**
     * 状態データを初期化します
     */
    public void clear() {
        statesMap.clear();
    }

    /**
     * @return statesMap
     */
    public Map<String, String> getStatesMap() {
        // Returns the live map held in the field, so entries written through it are what
        // getStateFor reads and what clear removes.
        return statesMap;
    }
}
