package jp.co.allatia.stateengine.model.compo;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 外部から指定されたデータを格納するモデル
 */
public class ExternalFact {

    /**
     * 外部項目のインスタンス
     */
    private Map<String, Object> valuesMap = Maps.newLinkedHashMap();
    
    /**
     * 項目IDから値を取得します。
     * @param itemName 項目ID
     * @return 値
     */
    public Object getItemValueFor(String itemName) {
        // Returns null both when the ID is absent and when it was stored with a null value; use
        // contains to tell the two apart.
        return valuesMap.get(itemName);
    }
    
    /**
     * 項目情報を設定します。
     * @param itemName 項目ID
     * @param value 値
     */
    public void put(String itemName, Object value) {
        valuesMap.put(itemName, value);
    }
    
    /**
     * 項目IDから値が存在するかどうかを判定します。<br>
     * @param itemName 項目ID
     * @return true: 存在する、false: 存在しない
     */
    public boolean contains(String itemName) {
        // Checks the key only, so an ID put with a null value still counts as present.
        return valuesMap.containsKey(itemName);
    }
}
