/*
 * Turns a list of condition-and-SQL candidates into at most one pending SQL write for the current
 * call. execute walks sqlInfo in order and tests each detail's condition against the CallContext.
 * For the first match, it evaluates that detail's parameter inferences into concrete values and
 * stores a WriteMySQLWrapper in the context's write store under this object's name. The store
 * belongs to the context and is created on first use. execute always returns null, so its only
 * effect is on the context.
 */
package jp.co.allatia.stateengine.model.datom.writeMysql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.WriteMySQL;

import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WriteMySQLCloud implements WriteMySQL<CallContext<Object>> {
	private static final long serialVersionUID = 5278768274747128697L;
	private static final Logger log = LogManager.getLogger(WriteMySQLCloud.class);
	/**
	 * Key under which the chosen SQL goes into the context's write store; getId returns the same
	 * value.
	 */
	protected String name;
	/**
	 * Candidates in priority order: only the first one whose condition passes is used.
	 */
	protected List<WriteMysqlConditionDetail> sqlInfo;
	protected MulityEventRelation eventRelation;

	@Override
	public Object execute(CallContext<Object> context) {
		if (log.isDebugEnabled()) {
			log.debug("    effectMySQL 評価します。effectMySQL:" + this.name);
		}

		// The store is created only when absent, so an existing store and its earlier entries are
		// reused rather than replaced, and the puts below never see a null store.
		if (context.getWriteMySQLWrapperStore() == null) {
			context.createWriteMySQLWrapperStore();
		}

		for (WriteMysqlConditionDetail detail : this.sqlInfo) {
			// A false condition skips the detail. If no detail matches, nothing is stored for this
			// name.
			if (!detail.getConditon().execute(context)) {
				continue;
			}
			// 現時点のパラメータの値を取得する
			if (MapUtils.isNotEmpty(detail.getParamValue())) {
				// A LinkedHashMap keeps the iteration order of paramValue, so entries a then b
				// yield realParaMap {a=..., b=...} in that order.
				Map<String, Object> realParaMap = Maps.newLinkedHashMapWithExpectedSize(detail.getParamValue().size());
				for (Map.Entry<String, Inference> entry : detail.getParamValue().entrySet()) {
					// Each inference is evaluated now against the current context, so the wrapper
					// holds values as of this call rather than the inferences themselves.
					realParaMap.put(entry.getKey(), entry.getValue().execute(context));
				}

				context.getWriteMySQLWrapperStore()
						.put(this.name, new WriteMySQLWrapper(detail.getSqlString(), realParaMap, detail.getParamDbFieldType()));
			} else {
				// With no parameters, both parameter maps in the wrapper are null rather than
				// empty.
				context.getWriteMySQLWrapperStore().put(this.name, new WriteMySQLWrapper(detail.getSqlString(), null, null));
			}
			// Stops at the first matching detail, so later details are never evaluated even if
			// their conditions would pass.
			break;
		}

		if (log.isDebugEnabled()) {
			log.debug("effectMySQL 評価しました。effectMySQL:" + this.name);
		}
		return null;
	}

	/**
	 * Creates an empty list when none is set. equals, hashCode and toString read through this
	 * getter, so an unset list compares equal to an empty one.
	 */
	public List<WriteMysqlConditionDetail> getSqlInfo() {
		if (this.sqlInfo == null) {
			this.sqlInfo = Lists.newArrayList();
		}
		return this.sqlInfo;
	}

	@Override
	public String getId() {
		return this.name;
	}

	public String getName() {
		return this.name;
	}

	public MulityEventRelation getEventRelation() {
		return this.eventRelation;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSqlInfo(List<WriteMysqlConditionDetail> sqlInfo) {
		this.sqlInfo = sqlInfo;
	}

	public void setEventRelation(MulityEventRelation eventRelation) {
		this.eventRelation = eventRelation;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof WriteMySQLCloud))
			return false;
		final WriteMySQLCloud other = (WriteMySQLCloud) o;
		// canEqual lets a subclass that overrides it refuse equality with a plain WriteMySQLCloud,
		// keeping equals symmetric.
		if (!other.canEqual((Object) this))
			return false;
		final Object this$name = this.getName();
		final Object other$name = other.getName();
		if (this$name == null ? other$name != null : !this$name.equals(other$name))
			return false;
		final Object this$sqlInfo = this.getSqlInfo();
		final Object other$sqlInfo = other.getSqlInfo();
		if (this$sqlInfo == null ? other$sqlInfo != null : !this$sqlInfo.equals(other$sqlInfo))
			return false;
		final Object this$eventRelation = this.getEventRelation();
		final Object other$eventRelation = other.getEventRelation();
		if (this$eventRelation == null ? other$eventRelation != null : !this$eventRelation.equals(other$eventRelation))
			return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof WriteMySQLCloud;
	}

	@Override
	public int hashCode() {
		// Each field folds in as result*59 plus its hash, with 43 for null. With no name, an empty
		// sqlInfo (hash 1) and no eventRelation: ((1*59+43)*59+1)*59+43 = 355164.
		final int PRIME = 59;
		int result = 1;
		final Object $name = this.getName();
		result = result * PRIME + ($name == null ? 43 : $name.hashCode());
		final Object $sqlInfo = this.getSqlInfo();
		result = result * PRIME + ($sqlInfo == null ? 43 : $sqlInfo.hashCode());
		final Object $eventRelation = this.getEventRelation();
		result = result * PRIME + ($eventRelation == null ? 43 : $eventRelation.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "WriteMySQLCloud(name=" + this.getName() + ", sqlInfo=" + this.getSqlInfo() + ", eventRelation=" + this.getEventRelation() + ")";
	}
}
