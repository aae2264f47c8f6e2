/*
 * A plain serializable bean holding one parsed variant definition. Every field starts null, and
 * each setter stores the reference it is given, so later changes to a passed-in map or list show
 * through this object.
 */
package jp.co.allatia.stateengine.model.Definition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Definition of a variant. Which of valueInfo, methodInfo, mySQLInfoList, condition and structMap
 * is set decides the kind of variant built from it; all start null, and a definition with none of
 * them set is a reset variant.
 */
public class VariantDef implements Serializable {

    /**
     * Instances are Serializable, and serialized data written under a different value of this
     * number cannot be read back into this class.
     */
    private static final long serialVersionUID = -5318815726003540112L;
    /**
     * variant名（namespace#name）
     */
    private String name;
    /**
     * 型（titleの種類）
     */
    private String type;
    /**
     * テンプレート名（カンマ区切り）
     */
    private String templateNames;
    /**
     * キャッシュ情報
     */
    private String cacheInfo;
    /**
     * 内部method情報
     */
    private String methodInfo;
    /**
     * 値（そのまま定義された値）
     */
    private Object valueInfo;
    /**
     * struct の項目定義一覧
     */
    private Map<String, AttributeAccess> structMap;
    /**
     * MySQL 読み込み情報一覧
     */
    private List<GetMySQLInfo> mySQLInfoList;
    /**
     * 条件一覧
     */
    private List<ConditionInfo> condition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    /**
     * The kind of title, kept as the raw string from the definition.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getTemplateNames() {
        return templateNames;
    }

    public void setTemplateNames(String templateNames) {
        this.templateNames = templateNames;
    }

    public String getCacheInfo() {
        return cacheInfo;
    }

    public void setCacheInfo(String cacheInfo) {
        this.cacheInfo = cacheInfo;
    }

    public String getMethodInfo() {
        return methodInfo;
    }

    public void setMethodInfo(String methodInfo) {
        this.methodInfo = methodInfo;
    }

    public Object getValueInfo() {
        return valueInfo;
    }

    /**
     * Kept exactly as defined, so its runtime class is whatever the definition reader produced,
     * for example a String, a number or a map.
     */
    public void setValueInfo(Object valueInfo) {
        this.valueInfo = valueInfo;
    }

    public Map<String, AttributeAccess> getStructMap() {
        return structMap;
    }

    /**
     * The map is stored as is, not copied, so its iteration order is the order its creator used.
     */
    public void setStructMap(Map<String, AttributeAccess> structMap) {
        this.structMap = structMap;
    }

    public List<GetMySQLInfo> getMySQLInfoList() {
        return mySQLInfoList;
    }

    public void setMySQLInfoList(List<GetMySQLInfo> mySQLInfoList) {
        this.mySQLInfoList = mySQLInfoList;
    }

    public List<ConditionInfo> getCondition() {
        return condition;
    }

    /**
     * The list is stored as given, and its order is the order in which the conditions were
     * defined.
     */
    public void setCondition(List<ConditionInfo> condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // reflectionToString prints every field on its own line, null ones included, which makes
        // it usable for seeing which fields decided the variant's kind.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
