package jp.co.allatia.stateengine.model.Definition;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * MySQL 読み込み（variant）の1件：条件、sqlファイルのパス（DSLルートからの相対パス）、パラメータ。
 * The condition is the raw DSL key ("else" for the fallback branch) or null in the single form.
 */
public class GetMySQLInfo implements Serializable {

    private static final long serialVersionUID = 2894466113009216734L;
    /**
     * 条件
     */
    private String condition;
    /**
     * sqlファイルのパス
     */
    private String sql;
    /**
     * パラメータ（「項目名<型>」 → 値の式）
     */
    private Map<String, String> params;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * This returns null until setParams is called; keys take the form "項目名<型>".
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The map is stored as passed, not copied.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
