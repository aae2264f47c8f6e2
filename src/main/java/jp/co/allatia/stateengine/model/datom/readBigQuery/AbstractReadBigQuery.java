/*
 * Picks the first SQL variant whose condition holds for a named BigQuery read and stores a
 * BigQuerySqlWrapper for it under that name in the call context's wrapper store. execute tests
 * each detail's condition in list order, evaluates the detail's parameter inferences against the
 * context, and builds the wrapper with the shared select-item types. Subclasses decide only the
 * legacy-SQL flag. execute always returns null, so its only effect is the store entry.
 */
package jp.co.allatia.stateengine.model.datom.readBigQuery;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.ReadBigQuery;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;

import lombok.Data;

import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public abstract class AbstractReadBigQuery implements ReadBigQuery<CallContext<Object>> {

    private static final long serialVersionUID = -7678086078877916966L;

    private static final Logger log = LogManager.getLogger(AbstractReadBigQuery.class);

    protected String name;

    private Map<String, AttributeClazz> selectItem;

    /**
     * Passed unchanged into every wrapper this object builds, whichever detail is chosen.
     */
    private Map<String, SqlFieldType> selectItemType;

    protected List<ReadBigQueryConditionDetail> sqlInfo;

    protected MulityEventRelation eventRelation;

    @Override
    public BigQuerySqlWrapper execute(CallContext<Object> context) {

        if (log.isDebugEnabled()) {
            log.debug("    readbigQuery 評価します。readbigQuery:" + this.name);
        }

        // Creates the store on first use, because the put calls below read it through
        // getBigQuerySqlWrapperStore.
        if (context.getBigQuerySqlWrapperStore() == null) {
            context.createBigQuerySqlWrapperStore();
        }

        // List order matters: because of the break, only the first detail whose condition passes
        // is stored. If none pass, nothing is put, and any earlier entry under this name stays.
        for (ReadBigQueryConditionDetail detail : this.sqlInfo) {

            if (!detail.getConditon().execute(context)) {
                continue;
            }

            // Each parameter's inference is evaluated now, so the wrapper holds concrete values,
            // e.g. {"id" -> inference yielding 42} becomes {"id" -> 42}.
            if (MapUtils.isNotEmpty(detail.getParamValue())) {
                Map<String, Object> realParaMap = Maps
                        .newHashMapWithExpectedSize(detail.getParamValue().size());
                for (Entry<String, Inference> entry : detail.getParamValue().entrySet()) {
                    realParaMap.put(entry.getKey(), entry.getValue().execute(context));
                }

                context.getBigQuerySqlWrapperStore().put(name,
                                                         new BigQuerySqlWrapper(detail.getSqlString(),
                                                                                this.selectItemType,
                                                                                realParaMap,
                                                                                detail.getParamDbFieldType(),
                                                                                isLegacySql()));
            } else {
                // Without parameters, both parameter maps are null rather than empty.
                context.getBigQuerySqlWrapperStore().put(name,
                                                         new BigQuerySqlWrapper(detail.getSqlString(),
                                                                                this.selectItemType,
                                                                                null,
                                                                                null,
                                                                                isLegacySql()));
            }
            break;
        }

        if (log.isDebugEnabled()) {
            log.debug("readbigQuery 評価しました。readbigQuery:" + this.name);
        }

        // The result goes to the context's store, not to the caller.
        return null;
    }

    /**
     * Replaces the generated getter so that callers adding details get an empty list instead of
     * null.
     */
    public List<ReadBigQueryConditionDetail> getSqlInfo() {
        if (sqlInfo == null) {
            sqlInfo = Lists.newArrayList();
        }
        return sqlInfo;
    }

    @Override
    public String getId() {
        // The name is both this query's id and its key in the wrapper store.
        return name;
    }

    /**
     * Copied into each wrapper to mark whether the SQL uses BigQuery's legacy dialect.
     */
    public abstract boolean isLegacySql();
}
