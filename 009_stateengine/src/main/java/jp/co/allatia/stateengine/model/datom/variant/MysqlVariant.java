/*
 * Evaluates a variant by querying MySQL through a MySQLService created from Allatia's service
 * loader. The first sqlInfo entry whose condition holds supplies the SQL text, its parameter
 * inferences (evaluated against the context) and their database field types. selectItem is passed
 * to the service unchanged. Results are kept by name in the context's variant cache and, when both
 * cache switches are on, in VariantCache under the variant name plus the SQL and parameter values.
 */
package jp.co.allatia.stateengine.model.datom.variant;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.allatia.stateengine.cache.variant.VariantCache;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Variant;
import jp.co.allatia.stateengine.model.datom.readBigQuery.SqlFieldType;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.starter.Allatia;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.MapUtils;

/**
 * Mysql変数。
 */
@Slf4j
@Data
@ToString
@EqualsAndHashCode
public class MysqlVariant extends AbstractVariant implements Variant<CallContext<Object>> {

	private static final long serialVersionUID = -8102958580812696964L;

	private Map<String, AttributeClazz> selectItem;

	private Map<String, SqlFieldType> selectItemType;

	/**
	 * Checked in list order; only the first detail whose condition is true is used.
	 */
	protected List<MySQLConditionDetail> sqlInfo;

	
	/**
	 * 変数名前を設定。
	 * @param name 変数名前
	 */
	public MysqlVariant(String name) {
		super(name);
	}

	/**
	 * 変数を評価する。
	 * @param context コンテキスト
	 * @return 変数
	 */
	@Override
	protected Object executeSub(final CallContext<Object> context) {


		if (log.isDebugEnabled()) {
			log.debug("    バリアント評価します。バリアント:「" + getName() + "」");
		}
		if(context.getVariantCache() == null) {
			context.createVariantCache();
		}
		Object ret = context.getVariantCache().get(name);
		// A stored null counts as a miss, so a null query result is fetched again.
		if(ret != null) {
			if (log.isDebugEnabled()) {
				log.debug("    バリアント値すでに評価しました。バリアント:「" + getName() + "」"+ " バリアント値:「" + context.getVariantCache().get(getName()) + "」");
			}
			return ret;

		}
		Map<String, Object> realParaMap = null;
		Map<String, String> paramDbFieldType = null;
		String sql = null;
		// If no condition holds, sql and both maps stay null and are passed on as null.
		for(MySQLConditionDetail detail: sqlInfo) {

			boolean con = detail.getConditon().execute(context);
			if(!con) {
				continue;
			}

			// A matching detail with no parameters leaves both maps null rather than empty.
			if(MapUtils.isNotEmpty(detail.getParamValue())) {
				realParaMap = Maps.newHashMapWithExpectedSize(detail.getParamValue().size());
				for(Entry<String, Inference> entry : detail.getParamValue().entrySet()) {
					realParaMap.put(entry.getKey(), entry.getValue().execute(context));
				}
				paramDbFieldType = detail.getParamDbFieldType();
			}

			sql = detail.getSqlString();

			break;
		}

		if(isCacheEnabled() && VariantCache.isCacheEnabled()) {

			Object cacheLifetime = null;
			if(this.getCacheInference() != null) {
				cacheLifetime = this.getCacheInference().execute(context);

				if (log.isDebugEnabled()) {
					log.debug("    バリアント定義ライフタイム:「" + cacheLifetime + "」");
				}
			}

			// The key is the SQL followed by the parameter values in the map's iteration order,
			// without their names. SQL with two parameters gives a three-element array.
			Object[] argsValue = new Object[] {sql};
			if(realParaMap != null) {
				Object[] paramValues = realParaMap.values().toArray(new Object[0]);
				argsValue = new Object[paramValues.length + 1];
				argsValue[0] = sql;
				System.arraycopy(paramValues, 0, argsValue, 1, paramValues.length);
			}

			// Keyed by the variant name, so two variants sharing SQL and values keep separate
			// entries.
			Object value = VariantCache.getValue(name,argsValue,cacheLifetime);

			if(value != null) {
				if (log.isDebugEnabled()) {
					log.debug("    バリアントキャッシュから取得します。バリアント:「" + getName() + "」"+ " バリアント値:"+ value + "」");
				}
				ret = value;
			}
			else {

				// A new service is created for each miss.
				MySQLService mySQLService = Allatia.serviceLoader.getMySQLServiceLoader().create();
				ret = mySQLService.get(sql, realParaMap, paramDbFieldType, selectItem);

				if (log.isDebugEnabled()) {
					log.debug("    バリアントキャッシュに登録します。バリアント:「" + getName() + "」"+ " バリアント値:「" + ret + "」");
				}
				VariantCache.pubValue(name,argsValue,ret,cacheLifetime);
			}

		}
		else {

			MySQLService mySQLService = Allatia.serviceLoader.getMySQLServiceLoader().create();
			ret = mySQLService.get(sql, realParaMap, paramDbFieldType, selectItem);

		}
		context.getVariantCache().put(getName(), ret);

		if (log.isDebugEnabled()) {
			log.debug("    バリアント評価終了します。バリアント:「" + getName() + "」"+ " バリアント値:「" + context.getVariantCache().get(getName()) + "」");
		}

		return ret;
	}
}
