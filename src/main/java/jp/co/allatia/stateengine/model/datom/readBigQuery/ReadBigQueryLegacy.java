/*
 * Read query whose wrappers are flagged for BigQuery's legacy SQL dialect.
 */
package jp.co.allatia.stateengine.model.datom.readBigQuery;

public class ReadBigQueryLegacy extends AbstractReadBigQuery {

    private static final long serialVersionUID = -444029340454179403L;

    @Override
    public boolean isLegacySql() {
        return true;
    }
}
