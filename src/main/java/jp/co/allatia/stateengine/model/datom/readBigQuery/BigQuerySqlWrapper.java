/*
 * Carries one resolved read query: SQL text, select-item types, evaluated parameter values with
 * their database types, and the legacy-dialect flag. AbstractReadBigQuery.execute builds it. The
 * maps are stored as given, not copied.
 */
package jp.co.allatia.stateengine.model.datom.readBigQuery;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class BigQuerySqlWrapper implements Serializable{

    private static final long serialVersionUID = 5231579694508771213L;

    private String sqlString;

    private Map<String, SqlFieldType> selectItemType;

    /**
     * Parameter name to a value already computed from the context. This is null when the chosen
     * detail had no parameters, as is paraDbTypeMap.
     */
    private Map<String, Object> realParaMap;

    private Map<String, String> paraDbTypeMap;

    /**
     * True when built by ReadBigQueryLegacy and false when built by ReadBigQueryStandard.
     */
    private boolean isLegacySql;

    @ConstructorProperties({
        "sqlString", "selectItemType", "realParaMap", "paraDbTypeMap", "isLegacySql"
    })
    public BigQuerySqlWrapper(String sqlString,
                              Map<String, SqlFieldType> selectItemType,
                              Map<String, Object> realParaMap,
                              Map<String, String> paraDbTypeMap,
                              boolean isLegacySql) {
        this.sqlString = sqlString;
        this.selectItemType = selectItemType;
        this.realParaMap = realParaMap;
        this.paraDbTypeMap = paraDbTypeMap;
        this.isLegacySql = isLegacySql;
    }

}
