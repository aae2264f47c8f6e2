/*
 * Read query whose wrappers are flagged for standard SQL rather than the legacy dialect.
 */
package jp.co.allatia.stateengine.model.datom.readBigQuery;

public class ReadBigQueryStandard extends AbstractReadBigQuery {

    private static final long serialVersionUID = -3678053158757655936L;

    @Override
    public boolean isLegacySql() {
        return false;
    }

}
