/*
 * Validates the watch lists of a parsed DSL model and returns error messages in Japanese, or an
 * empty list when nothing is wrong. check() runs four passes in a fixed order (rules, state
 * engines, persist entries, effect entries) and joins their messages. Each pass reports any watch
 * target equal to its owner's own name. It also reports any target that isExist finds in none of
 * the model's event, rule, state engine, collect, read or BigQuery-read maps. The state engine
 * pass also compares the watched names with the trigger names defined in that engine's states.
 */
package jp.co.allatia.stateengine.builders.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.engine.StandardStateEngine;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.engine.state.State;
import jp.co.allatia.stateengine.engine.trigger.Trigger;
import jp.co.allatia.stateengine.model.Definition.DslConfig;
import jp.co.allatia.stateengine.model.Definition.DslConfigSet;
import jp.co.allatia.stateengine.model.datom.Rule;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.DeepCloneUtils;
import jp.co.allatia.stateengine.util.DslParserUtils;

/**
 * watch定義のチェック
 *
 */
public class WatchChecker implements Checker {

	/**
	 * Every pass and isExist read their maps from this model.
	 */
	private DslModel dslModel;
	private DslConfigSet dslConfigSet;
	/**
	 * コンストラクター
	 *
	 * @param dslModel 読み込んだモデル
	 * @param dslConfigSet 読み込んだ定義
	 */
	public WatchChecker(DslModel dslModel, DslConfigSet dslConfigSet) {
		this.dslModel = dslModel;
		this.dslConfigSet = dslConfigSet;
	}

	@Override
	public List<String> check() {
		// Messages keep the pass order: rule errors first, then state, persist and effect errors.
		// No pass stops the ones after it, so all problems are reported together.
		List<String> ret = Lists.newArrayList();
		ret.addAll(checkRule());
		ret.addAll(checkState());
		ret.addAll(checkPersist());
		ret.addAll(checkEffect());
		return ret;
	}

	/**
	 * datomのデータチェック
	 *
	 * @param dslconfig
	 */
	private List<String> checkDatom(DslConfig dslconfig) {
		return null;
	}

	private List<String> checkRule() {
		List<String> ret = Lists.newArrayList();
		// Each rule's own id is compared with its watch events. Because of the else-if, a target
		// equal to the id is reported only as self-watch and is never looked up as well.
		for (Map.Entry<String, Rule<CallContext<Object>>> entry : dslModel.getRuleComponent().getRuleMap().entrySet()) {
			MulityEventRelation mulityEventRelation = entry.getValue().getEventRelation();
			String name = entry.getValue().getId();

			for (String watchtarget : mulityEventRelation.getEvents()) {
				if (entry.getValue().getId().equals(watchtarget)) {
					ret.add("「" + name + "」自身をwatchしないでください。watch対象：「" + watchtarget + "」");
				} else if (!isExist(watchtarget, name)) {
					// The missing-target message prints the target with its namespace stripped by
					// DslParserUtils, while the self-watch message prints the target as written.
					ret.add("「" + name + "」にwatch対象が存在しないです。watch対象：「" + DslParserUtils.getWithoutNamespaceName(watchtarget) + "」");
				}
			}
		}
		return ret;
	}

	private List<String> checkState() {
		List<String> ret = Lists.newArrayList();
		for (Map.Entry<String, StateEngine<StandardStateEngine, String, String, CallContext<Object>>> entry :
			dslModel.getStateEngineComponent().getStateEngineGroups().entrySet()) {
			// Watch events come from the keys of the engine config's event-relation map. Events
			// from every relation are checked and pooled into one set.
			Set<MulityEventRelation> mulityEventRelations = entry.getValue().getStateEngineConfig().getEventRelations().keySet();
			String name = entry.getValue().getMachineId();
			Set<String> watchString = Sets.newHashSet();
			for (MulityEventRelation mulityEventRelation : mulityEventRelations) {
				for (String watchtarget: mulityEventRelation.getEvents()) {
					if (name.equals(watchtarget)) {
						ret.add("「" + name + "」自身をwatchしないでください。watch対象：「" + watchtarget + "」");
					} else if (!isExist(watchtarget, name)) {
						ret.add("「" + name + "」にwatch対象が存在しないです。watch対象：「" + DslParserUtils.getWithoutNamespaceName(watchtarget) + "」");
					}
					// Each target is pooled without its namespace, including targets already
					// reported as errors, so the comparison below matches trigger keys by bare
					// name.
					watchString.add(DslParserUtils.getWithoutNamespaceName(watchtarget));
				}
			}

			// トリガーに定義されているもので、watch対象では無いものが含まれていないか調べる チェック = 差分 - watch対象
			// トリガーだけ抽出
			Set<String> triggerString = Sets.newHashSet();
			for (Map.Entry<String, State<StandardStateEngine, String, String, CallContext<Object>>> stateEntry :
				entry.getValue().getStateEngineConfig().getStates().entrySet()) {
				for (Map.Entry<String, Trigger<StandardStateEngine, String, String, CallContext<Object>>> triggerEntry: stateEntry.getValue().getAcceptableEvents().entrySet()) {
					// Keys named "auto" are left out, so such triggers never need a matching watch
					// entry.
					if (!"auto".equals(triggerEntry.getKey())) {
						triggerString.add(triggerEntry.getKey());
					}
				}
			}
			// The differences are taken on copies so that triggerString and watchString stay whole
			// for the reverse difference. For example, triggers {a, b} and watches {b, c} report
			// "a" as missing from watch and "c" as missing from trigger.
			Set<String> triggerStringCp = DeepCloneUtils.deepClone(triggerString);
			triggerStringCp.removeAll(watchString);
			if (triggerStringCp.size() > 0) {
				// A set's toString yields "[x, y]", and the substring drops the brackets to give
				// 「x, y」. The order follows HashSet iteration, not definition order.
				ret.add("「" + triggerStringCp.toString().substring(1, triggerStringCp.toString().length() - 1) + "」がwatchに定義されていません。");
			}

			Set<String> watchStringCp = DeepCloneUtils.deepClone(watchString);
			watchStringCp.removeAll(triggerString);
			if (watchStringCp.size() > 0) {
				ret.add("「" + watchStringCp.toString().substring(1, watchStringCp.toString().length() - 1) + "」がtriggerに定義されていません。");
			}
		}
		return ret;
	}

	private List<String> checkPersist() {
		List<String> ret = Lists.newArrayList();
		// Persist entries are keyed by name, and that key is what a target is compared with for
		// self-watch. These messages carry no 「」 around the names.
		for (Map.Entry<String, MulityEventRelation> entry: dslModel.getPersistComponent().getMulityEventRelation().entrySet()) {
			String name = entry.getKey();
			for (String watchtarget : entry.getValue().getEvents()) {
				if (name.equals(watchtarget)) {
					ret.add( name + "自身をwatchしないでください。watch対象：" + watchtarget);
				} else if (!isExist(watchtarget, name)) {
					ret.add(name + "にwatch対象が存在しないです。watch対象：" + DslParserUtils.getWithoutNamespaceName(watchtarget));
				}
			}
		}
		return ret;
	}

	private List<String> checkEffect() {
		List<String> ret = Lists.newArrayList();
		// Effect entries are checked the same way as persist entries, keyed by entry name.
		for (Map.Entry<String, MulityEventRelation> entry: dslModel.getEffectComponent().getMulityEventRelation().entrySet()) {
			String name = entry.getKey();
			for (String watchtarget : entry.getValue().getEvents()) {
				if (name.equals(watchtarget)) {
					ret.add( name + "自身をwatchしないでください。watch対象：" + watchtarget);
				} else if (!isExist(watchtarget, name)) {
					ret.add(name + "にwatch対象が存在しないです。watch対象：" + DslParserUtils.getWithoutNamespaceName(watchtarget));
				}
			}
		}
		return ret;
	}

	private boolean isExist(String watchtarget, String self) {
		// The lookup uses the full target string with its namespace, unlike the stripped name
		// shown in messages. The method returns true at the first map whose keys contain the
		// target and false when none of the six maps do.
		if (dslModel.getEventComponent().getAttributeClazzMap().containsKey(watchtarget)) {
			return true;
		}
		if (dslModel.getRuleComponent().getRuleMap().containsKey(watchtarget)) {
			return true;
		}
		if (dslModel.getStateEngineComponent().getStateEngineGroups().containsKey(watchtarget)) {
			return true;
		}

		if (dslModel.getCollectComponent().getCollectMap().containsKey(watchtarget)) {
			return true;
		}
		if (dslModel.getReadComponent().getReadMap().containsKey(watchtarget)) {
			return true;
		}
		if (dslModel.getReadBigQueryComponent().getReadBigQueryMap().containsKey(watchtarget)) {
			return true;
		}
		return false;
	}
}
