/*
 * Pairs a selected field's database type with its dslFieldType counterpart. AbstractReadBigQuery
 * keeps one of these per select item and hands the whole map to each wrapper it builds.
 */
package jp.co.allatia.stateengine.model.datom.readBigQuery;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.Data;

@Data
public class SqlFieldType implements Serializable {

    private static final long serialVersionUID = 224064951828712770L;

    private String dbFieldType;

    private String dslFieldType;

    @ConstructorProperties({
        "dbFieldType", "dslFieldType"
    })
    public SqlFieldType(String dbFieldType, String dslFieldType) {
        this.dbFieldType = dbFieldType;
        this.dslFieldType = dslFieldType;
    }

}
