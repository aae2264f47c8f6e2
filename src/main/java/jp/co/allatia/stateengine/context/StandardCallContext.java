/*
 * Holds the per-call state for evaluating the thread's DSL model: an eager fact store, lazily
 * created stores and agendas, and every event seen so far. watchDatomEvent is the entry point; for
 * each incoming event set it walks rules, effectors, state engines, persists, reads, BigQuery
 * reads and MySQL writes in that order, and runs those whose AND or OR event relation matches. A
 * result that lands in the fact store is raised again as an event through watchDatomEvent, so
 * matches cascade recursively. Effector calls and persist data are only queued in agendas;
 * statePersist queues the current state of each engine in actionEngine.
 */
package jp.co.allatia.stateengine.context;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.engine.StandardStateEngine;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.engine.StateEngineStatus;
import jp.co.allatia.stateengine.engine.config.MulityEventRelation;
import jp.co.allatia.stateengine.engine.transition.Transition;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Effector;
import jp.co.allatia.stateengine.model.datom.ReadBigQuery;
import jp.co.allatia.stateengine.model.datom.Rule;
import jp.co.allatia.stateengine.model.datom.read.CursorRead;
import jp.co.allatia.stateengine.model.datom.readBigQuery.BigQuerySqlWrapper;
import jp.co.allatia.stateengine.model.datom.rule.BoolRule;
import jp.co.allatia.stateengine.model.datom.rule.ObjectRule;
import jp.co.allatia.stateengine.model.datom.writeMysql.WriteMySQLCloud;
import jp.co.allatia.stateengine.model.datom.writeMysql.WriteMySQLWrapper;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.persist.PersistService;
import jp.co.allatia.stateengine.persist.Persistence;
import jp.co.allatia.stateengine.plugin.Fetch;
import jp.co.allatia.stateengine.starter.Allatia;
import jp.co.allatia.stateengine.store.CollectStore;
import jp.co.allatia.stateengine.store.DefaultCollectStore;
import jp.co.allatia.stateengine.store.DefaultFactStore;
import jp.co.allatia.stateengine.store.DefaultOperatorStore;
import jp.co.allatia.stateengine.store.DefaultReadStore;
import jp.co.allatia.stateengine.store.FactStore;
import jp.co.allatia.stateengine.store.OperatorStore;
import jp.co.allatia.stateengine.store.ReadStore;
import jp.co.allatia.stateengine.util.DslUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * コンテキストのデフォルト実装
 *
 */
public class StandardCallContext implements CallContext<Object> {

	private static final Logger log = LogManager.getLogger(StandardCallContext.class);

	/**
	 * Created eagerly; every execute step casts the fact under "#NAMESPACE_KEY#" to a Set and adds
	 * to it, so that Set must be put here before any event is watched or a NullPointerException
	 * follows.
	 */
	private FactStore<Object> store = new DefaultFactStore<>();

	private ReadStore<Object> readStore;

	private CollectStore<Object> collectStore;

	private OperatorStore<Object> operatorStore;

	/**
	 * Null until createVariantCache is called.
	 */
	private Map<String, Object> variantCache;

	/**
	 * Created on the first effector match; a LinkedListMultimap keeps insertion order and keeps
	 * every repeated entry under the same effector name.
	 */
	private Multimap<String, AgendaHandler> effectorAgenda;

	/**
	 * Keyed by persister DSL name or state machine id; entries are merged through
	 * PersistHolder.updatePersistAgenda rather than replaced directly.
	 */
	private Map<String, PersistHolder> persistAgenda;

	/**
	 * Created by executeState when null; statePersist iterates it.
	 */
	private Set<StateEngine> actionEngine;

	/**
	 * Grows with every event passed to watchDatomEvent and is never cleared here, so AND relations
	 * can be completed across several calls.
	 */
	private Set<String> andEventSet = Sets.newHashSet();

	private Map<String, BigQuerySqlWrapper> bigQuerySqlWrapperStore;

	private Map<String, WriteMySQLWrapper> writeMySQLWrapperStore;

	private String dslVersion;

	private int retryTimes;

	private Persistence persistence;

	/**
	 * Set true when a persister or state engine runs or statePersist queues data; nothing in this
	 * class resets it.
	 */
	private boolean persistAble;

	private Event currentEvent;

	@Override
	public Event getCurrentEvent() {
		return currentEvent;
	}

	@Override
	public void setCurrentEvent(Event event) {
		this.currentEvent = event;
	}

	public void setDslVersion(String dslVersion) {
		this.dslVersion = dslVersion;
	}

	@Override
	public Map<String, Object> getVariantCache() {
		return this.variantCache;
	}

	@Override
	public void createVariantCache() {
		this.variantCache = Maps.newHashMap();
	}

	@Override
	public FactStore<Object> getFactStore() {
		return this.store;
	}

	@Override
	public void watchDatomEvent(Set<String> event) {

		// Recorded before matching so that an AND relation completed by this very set can fire
		// now.
		andEventSet.addAll(event);

		// The handlers run in this fixed order, and each may recurse into watchDatomEvent before
		// the next handler sees the original set.
		withRule(event);

		withEffector(event);

		withState(event);

		withPersist(event);

		withRead(event);
		
		withReadBigQuery(event);

		withWriteMysql(event);
	}

	private void withWriteMysql(Set<String> inputEventSet) {
		for (Map.Entry<String, WriteMySQLCloud> entry : ThreadLocalDslModel.getThreadInstance().getDsl()
				.getWriteMySQLComponent().getWriteMysqlMap().entrySet()) {
			// Relations that are neither AND nor OR, such as COMMON, never fire a MySQL write.
			if (entry.getValue().getEventRelation().isAND()) {
				if (isAndEventFireAble(entry.getValue().getEventRelation().getEvents(), inputEventSet)) {
					executeWriteMysql(entry.getValue());
				}
			} else if (entry.getValue().getEventRelation().isOR()) {
				// OR fires once if any input event is listed: relation {a, b} with input {b, c}
				// fires.
				boolean r = false;
				for (String str : inputEventSet) {
					if (entry.getValue().getEventRelation().getEvents().contains(str)) {
						r = true;
						break;
					}
				}
				if(r){
					executeWriteMysql(entry.getValue());
				}
			}
		}
	}

	private void executeWriteMysql(WriteMySQLCloud writeMySQLCloud) {
		((Set<String>)getFactStore().get("#NAMESPACE_KEY#")).add(DslUtils.getNamespaceFromName(writeMySQLCloud.getId()));
		// Unlike reads and rules, no event is raised after a write.
		writeMySQLCloud.execute(this);
	}

	private void withReadBigQuery(Set<String> inputEventSet) {
		for (Map.Entry<String, ReadBigQuery> entry : ThreadLocalDslModel.getThreadInstance().getDsl()
				.getReadBigQueryComponent().getReadBigQueryMap().entrySet()) {
			if (entry.getValue().getEventRelation().isAND()) {
				if (isAndEventFireAble(entry.getValue().getEventRelation().getEvents(), inputEventSet)) {
					executeReadBigQuery(entry.getValue());
				}
			} else if (entry.getValue().getEventRelation().isOR()) {
				boolean r = false;
				for (String str : inputEventSet) {
					if (entry.getValue().getEventRelation().getEvents().contains(str)) {
						r = true;
						break;
					}
				}
				if(r){
					executeReadBigQuery(entry.getValue());
				}
			}
		}
	}

	/**
	 * BigQueryの実行を行う
	 * @param readBigQuery
	 */
	private void executeReadBigQuery(ReadBigQuery readBigQuery) {
		// 実行
		String id = readBigQuery.getId();
		((Set<String>)getFactStore().get("#NAMESPACE_KEY#")).add(DslUtils.getNamespaceFromName(id));
		// The id is raised as a new event only when execution left a fact under that id.
		readBigQuery.execute(this);
		// 結果戻してFactも存在している場合はまた評価する
		if (getFactStore().contains(id)) {
			Set<String> events = Sets.newHashSet(id);
			watchDatomEvent(events);
		}
	}

	private void withRead(Set<String> inputEventSet) {
		for (Map.Entry<String, MulityEventRelation> entry : ThreadLocalDslModel.getThreadInstance().getDsl()
				.getReadComponent().getMulityEventRelation().entrySet()) {
			if (entry.getValue().isAND()) {
				if (isAndEventFireAble(entry.getValue().getEvents(), inputEventSet)) {
					executeRead(entry.getKey());
				}
			} else if (entry.getValue().isOR()) {
				boolean r = false;
				for (String str : inputEventSet) {
					if (entry.getValue().getEvents().contains(str)) {
						r = true;
						break;
					}
				}
				if(r){
					executeRead(entry.getKey());
				}
			}
		}
	}

	/**
	 * read読取を行う
	 * @param readName
	 */
	private void executeRead(String readName) {
		((Set<String>)getFactStore().get("#NAMESPACE_KEY#")).add(DslUtils.getNamespaceFromName(readName));
		((CursorRead)ThreadLocalDslModel.getThreadInstance().getDsl()
				.getReadComponent().getReadMap().get(readName)).execute(this);
		// 結果戻してFactも存在している場合はまた評価する
		if (getFactStore().contains(readName) && !(getFactStore().get(readName) instanceof Fetch)) {
			// A fact that is still a Fetch is not raised, so only read values that are already
			// present re-enter matching.
			Set<String> events = Sets.newHashSet(readName);
			watchDatomEvent(events);
		}
	}

	private void withPersist(Set<String> inputEventSet) {
		for (Map.Entry<String, MulityEventRelation> entry : ThreadLocalDslModel.getThreadInstance().getDsl()
				.getPersistComponent().getMulityEventRelation().entrySet()) {
			if (entry.getValue().isAND()) {
				if (isAndEventFireAble(entry.getValue().getEvents(), inputEventSet)) {
					executePersister(entry.getKey());
				}
			} else if (entry.getValue().isOR()) {
				boolean r = false;
				for (String str : inputEventSet) {
					if (entry.getValue().getEvents().contains(str)) {
						r = true;
						break;
					}
				}
				if(r){
					executePersister(entry.getKey());
				}
			}
		}
	}

	/**
	 * Persisterデータを書き戻す
	 * @param persistName
	 */
	private void executePersister(String persistName) {
		// The fact map is stored under the persister's alias before the put-operation arguments
		// are evaluated, so any of those inferences that read that fact see the new values.
		this.persistAble = true;
		((Set<String>)getFactStore().get("#NAMESPACE_KEY#")).add(DslUtils.getNamespaceFromName(persistName));
		// Persisterのフィールドのデータを作成する。
		Map<String, Inference> persistField = (Map<String, Inference>) ThreadLocalDslModel.getThreadInstance().getDsl()
				.getPersistComponent().getFieldValueInference().get(persistName);

		// Persisterデータの部品名を取得。
		String persisterDslName = (String) ThreadLocalDslModel.getThreadInstance().getDsl().getPersistComponent().getAliasMap()
				.get(persistName);

		Map<String, Object> factValue = Maps.newHashMapWithExpectedSize(persistField.size());

		for (Map.Entry<String, Inference> entry : persistField.entrySet()) {
			// Each field inference is evaluated against this context at match time.
			factValue.put(entry.getKey(), entry.getValue().execute(this));
		}

		getFactStore().put(persisterDslName, factValue);

		// 検証:パーシスタ条件が該当しているため、アジェンダに登録します。
		Inference<CallContext<Object>>[] args = (Inference<CallContext<Object>>[]) ThreadLocalDslModel.getThreadInstance()
				.getDsl().getPersisterComponent().getPutOperation().get(persisterDslName);

		// argList[0] becomes the persist key and argList[1] the lifetime, matching the holder
		// statePersist builds, so the put operation must supply at least two arguments or the
		// array access fails.
		Object[] argList = new Object[args.length];

		for (int i = 0; i < args.length; i++) {
			argList[i] = args[i].execute(this);
		}

		if (getPersistAgenda() == null) {
			createPersistAgenda();
		}
		PersistHolder.updatePersistAgenda(getPersistAgenda(), persisterDslName,
				new PersistHolder(persisterDslName, argList[0], argList[1], factValue));

	}

	private void withRule(Set<String> inputEventSet) {
		for (Map.Entry<String, Rule<CallContext<Object>>> entry : ThreadLocalDslModel.getThreadInstance().getDsl()
				.getRuleComponent().getRuleMap().entrySet()) {
			if (entry.getValue().getEventRelation().isAND()) {
				if (isAndEventFireAble(entry.getValue().getEventRelation().getEvents(), inputEventSet)) {
					executeRule(entry.getValue());
				}
			} else if (entry.getValue().getEventRelation().isOR()) {
				boolean r = false;
				for (String str : inputEventSet) {
					if (entry.getValue().getEventRelation().getEvents().contains(str)) {
						r = true;
						break;
					}
				}
				if(r){
					executeRule(entry.getValue());
				}
			}
		}
	}

	/**
	 * ruleを実行する。
	 * @param rule
	 */
	private void executeRule(Rule rule) {
		((Set<String>)getFactStore().get("#NAMESPACE_KEY#")).add(DslUtils.getNamespaceFromName(rule.getId()));
		// 結果戻し（経路識別に使う）
		if (rule instanceof BoolRule && (boolean) rule.execute(this)) {
			// A BoolRule raises its own id only when it evaluates to true; a false result ends the
			// chain.
			watchDatomEvent(Sets.newHashSet(rule.getId()));
		} else if (rule instanceof ObjectRule) {
			rule.execute(this);
			// 結果戻してFactも存在している場合はまた評価する
			if (getFactStore().contains(rule.getId())) {
				Set<String> events = Sets.newHashSet(rule.getId());
				watchDatomEvent(events);
			}
		}
	}

	private void withEffector(Set<String> inputEventSet) {
		for (Map.Entry<String, MulityEventRelation> entry : ThreadLocalDslModel.getThreadInstance().getDsl()
				.getEffectComponent().getMulityEventRelation().entrySet()) {
			// Same AND/OR matching as the other handlers, but a match here only queues work
			// instead of running it.
			boolean able = false;
			if (entry.getValue().isAND()) {
				if (isAndEventFireAble(entry.getValue().getEvents(), inputEventSet)) {
					able = true;
				}
			} else if (entry.getValue().isOR()) {
				boolean r = false;
				for (String str : inputEventSet) {
					if (entry.getValue().getEvents().contains(str)) {
						r = true;
						break;
					}
				}
				if(r){
					able = true;
				}
			}

			if (able) {
				((Set<String>)getFactStore().get("#NAMESPACE_KEY#")).add(DslUtils.getNamespaceFromName(entry.getKey()));
				// フィールド部品を取得し、評価する
				Effector effector = (Effector) ThreadLocalDslModel.getThreadInstance().getDsl().getEffectComponent()
						.getEffectorMap().get(entry.getKey());
				// Field values are computed now, so the agenda entry captures the facts as they
				// were at match time.
				Map<String, Object> realieldValue = effector.createRealField(this);

				if(log.isDebugEnabled()) {
					log.debug("エフェクタをアジェンダに登録します:「" + entry.getKey() + "」引数値：" + realieldValue);
				}
				// 結果をアジェンダに登録します。
				if (effectorAgenda == null) {
					effectorAgenda = LinkedListMultimap.create();
				}
				// Every match appends a new handler, so an effector matched twice is queued twice.
				effectorAgenda.put(entry.getKey(), new AgendaHandler(effector.getClazz(),
						entry.getKey(), effector.getMethodDslName(), realieldValue));
				if(log.isDebugEnabled()) {
					log.debug("エフェクタをアジェンダに登録しました:「" + entry.getKey() + "」");
				}
			}
		}
	}

	/**
	 * For each engine with event relations, collects triggers: a matching AND relation adds its
	 * configured trigger names, while OR and COMMON add the matching input event names themselves;
	 * for example, an OR relation on {ns#a, ns#b} with input {ns#a, x} yields trigger ns#a.
	 */
	private void withState(Set<String> inputEventSet) {
		Collection<StateEngine<StandardStateEngine, String, String, CallContext<Object>>> stateengines = ThreadLocalDslModel.getThreadInstance().getDsl().getStateEngineComponent().getStateEngineGroups().values();
		for(StateEngine<StandardStateEngine, String, String, CallContext<Object>> engine : stateengines){
			if (engine.getStateEngineConfig().getEventRelations() != null) {
				Set<String> triggers = Sets.newHashSet();
				for (Map.Entry<MulityEventRelation, Set<String>> entry : engine.getStateEngineConfig().getEventRelations()
						.entrySet()) {
					if (entry.getKey().isAND()) {
						if (isAndEventFireAble(entry.getKey().getEvents(), inputEventSet)) {
							triggers.addAll(entry.getValue());
						}
					} else if (entry.getKey().isOR()) {
						for (String str : inputEventSet) {
							if (entry.getKey().getEvents().contains(str)) {
								triggers.add(str);
							}
						}
					} else if (entry.getKey().isCommon()) {
						//inputEventSetに重なるイベントがあるときのみ、stateを実施する
						for (String str : inputEventSet) {
							if (entry.getKey().getEvents().contains(str)) {
								getFactStore().put(str, getFactStore().get(str));
								triggers.add(str);
							}
						}
					}
				}
				// statemachine実施
				if(CollectionUtils.isNotEmpty(triggers)) {
					executeState(triggers, engine);
				}
			}
		}
	}


	/**
	 * ステートマシン実行メソッド
	 * @param triggers
	 */
	public void executeState(Set<String> triggers, StateEngine<StandardStateEngine, String, String, CallContext<Object>> stateEngine) {
		// Marks the call as having state to persist even if no trigger is accepted.
		this.persistAble = true;
		
		if (getActionEngine() == null) {
			createActionEngine();
		}
		// ステートマシンにかかわるステートマシンをすべて読み込む
		readAllRelationState(stateEngine.getMachineId());
		// 初期状態ステートを自動TriggerするStateMachineの場合は次の状態に進める
		if (!stateEngine.isInitialized()) {
			// Only engines without a parent engine take their initial trigger automatically.
			if(isInitializeAble(stateEngine)) {
				 stateEngine.processEvent(stateEngine.getStateEngineConfig().getInitialTrigger().getTriggerId(), this);
			}
		}
		if (stateEngine.isInitialized()) {
			// Each trigger has its namespace stripped before checking, so "order#paid" is tested
			// as "paid"; if the current state does not accept it, every AUTO-kind transition of
			// the current state is fired instead.
			triggers.stream().forEach(t -> {
				// 状態を変換できるtriggerか判断
				if (stateEngine.getData().read().currentRawState().getAcceptableEvents().keySet()
						.contains(DslUtils.getWithoutNamespaceName(t))) {
					stateEngine.processEvent(DslUtils.getWithoutNamespaceName(t),this);
				} else {
					for(Transition<StandardStateEngine, String, String, CallContext<Object>> transition : stateEngine.getData().read().currentRawState().getAllTransitions()){
						// 自動Triggerの条件判断
						if(transition.getTrigger().isAutoTrigger()){
							stateEngine.processEvent(transition.getTrigger().getTriggerId(),this);
						}
					}
				}
			});
		}
	}

	/**
	 * Gathers the linked, parent and sub engines plus the engine itself into one set, so an engine
	 * reachable by several routes is handled once. Each is registered in the operator store by
	 * machine id, has its persisted state loaded, and takes its initial trigger if eligible and
	 * still uninitialised.
	 */
	@Override
	public void readAllRelationState(String stateName) {
		// 同一状態のステートマシン
		StateEngine engine = (StateEngine) ThreadLocalDslModel.getThreadInstance().getDsl()
				.getStateEngineComponent().getStateEngineGroups().get(stateName);
		Set<StateEngine> link = engine.getLinkageAllStateEngine();
		Set<StateEngine> paraent = engine.getParentStateEngine();
		Set<StateEngine> sub = engine.getSubStateEngine(stateName);
		Set<StateEngine> allRelationStateEngine = Sets.newHashSet();
		if(link != null){
			allRelationStateEngine.addAll(link);
		}
		if(paraent != null){
			allRelationStateEngine.addAll(paraent);
		}
		if(sub != null){
			allRelationStateEngine.addAll(sub);
		}
		// 自分も含める
		allRelationStateEngine.add(engine);
		if(getOperatorStore() == null){
			createOperatorStore();
		}
		for(StateEngine stateEngine : allRelationStateEngine){
			// 読取状態を登録
			getOperatorStore().put(stateEngine.getMachineId(), stateEngine);
			readState(stateEngine);
			// 初期状態ステートを自動TriggerするStateMachineに次の状態に進める
			if (!stateEngine.isInitialized()) {
				if(isInitializeAble(stateEngine)) {
					stateEngine.processEvent(stateEngine.getStateEngineConfig().getInitialTrigger().getTriggerId(), this);
				}
			}
		}

	}

	/**
	 * Key values are evaluated in the persister config's key-map order, and that list with the
	 * optional lifetime is used to look up the saved data. Saved data restores currentState and
	 * marks the engine INITIALIZED; with no data, the engine is reset to its initial state as
	 * NOT_INITIALIZED.
	 */
	private void readState(StateEngine<StandardStateEngine, String, String, CallContext<Object>> stateEngine){
		((Set<String>)getFactStore().get("#NAMESPACE_KEY#")).add(DslUtils.getNamespaceFromName(stateEngine.getMachineId()));
		Map<String, Inference> keyMap = stateEngine.getStateEngineConfig().getPersisterConfig().getKey();
		List<Object> keyListValue = Lists.newArrayListWithCapacity(keyMap.size());
		for (Map.Entry<String, Inference> keyentry : keyMap.entrySet()) {
			keyListValue.add(keyentry.getValue().execute(this));
		}
		// パーシスタデータ寿命代入
		Inference lifetimeInference = (Inference)stateEngine.getStateEngineConfig().getPersisterConfig().getDetail().get("lifetime");
		Object lefttimeValue = null;
		if(lifetimeInference != null){
			lefttimeValue = lifetimeInference.execute(this);
		}
		Map<String, Object> value = PersistService.getPersisterData(this, stateEngine.getMachineId(), keyListValue, lefttimeValue);
		if(MapUtils.isNotEmpty(value)) {
			// A non-empty result must contain a non-null "currentState", or toString throws.
			stateEngine.getData().write().currentState(value.get("currentState").toString());
			stateEngine.getData().write().status(StateEngineStatus.INITIALIZED);
		} else {
			stateEngine.getData().write().currentState(stateEngine.getStateEngineConfig().getInitialStateId());
			stateEngine.getData().write().status(StateEngineStatus.NOT_INITIALIZED);
		}
	}

	/**
	 * 初期状態ステートを自動TriggerするかのBool
	 * @param fsm
	 * @return
	 */
	protected boolean isInitializeAble(StateEngine<StandardStateEngine, String, String, CallContext<Object>> fsm) {
		 // 初期状態ステートを自動TriggerするStateMachineに次の状態に進める
	    // 親StateMachineがある場合は処理しない
		return CollectionUtils.isEmpty(fsm.getStateEngineConfig().getParentStateEngine());
	}

	@Override
	public Multimap<String, AgendaHandler> getEffectorAgenda() {
		return this.effectorAgenda;
	}

	@Override
	public Set<StateEngine> getActionEngine() {
		return actionEngine;
	}

	@Override
	public void createActionEngine() {
		this.actionEngine = Sets.newHashSet();
	}

	@Override
	public Map<String, PersistHolder> getPersistAgenda() {
		return this.persistAgenda;
	}

	@Override
	public void createPersistAgenda() {
		this.persistAgenda = Maps.newHashMap();
	}

	/**
	 * イベントの合致判定
	 * @param relationEventSet
	 * @param newEventSet
	 * @return
	 */
	private boolean isAndEventFireAble(Set<String> relationEventSet, Set<String> newEventSet) {
		// True only when every relation event has been seen at some point in this context and
		// every newly arrived event belongs to the relation. Example: relation {a, b}, watch {a}
		// then {b}: andEventSet is {a, b} and new set {b} is inside {a, b}, so it fires; a new set
		// {b, c} would not fire. Because andEventSet only grows, a later set such as {a} fires the
		// relation again, and an empty new set passes the second test.
		return
		CollectionUtils.isSubCollection(relationEventSet, andEventSet) &&
		CollectionUtils.isSubCollection(newEventSet, relationEventSet);
	}

	@Override
	public ReadStore<Object> getReadStore() {
		return readStore;
	}

	@Override
	public void createReadStore() {
		this.readStore = new DefaultReadStore<>();
	}

	@Override
	public OperatorStore<Object> getOperatorStore() {
		return operatorStore;
	}

	@Override
	public void createOperatorStore() {
		this.operatorStore = new DefaultOperatorStore<>();
	}

	@Override
	public String getDslVersion() {
		// setDslVersionで指定されたバージョンを優先し、無ければスレッドのDSLモデルのバージョンを返す
		return dslVersion != null ? dslVersion : ThreadLocalDslModel.getThreadInstance().getDslVersion();
	}

	@Override
	public Set<String> getAndEventSet() {
		return this.andEventSet;
	}

	@Override
	public LocalDateTime getNow() {
		// The time comes from the thread's time tag, so calls on the same thread share one clock
		// value.
		return ThreadLocalTimeTag.getThreadInstance().getNow();
	}

	@Override
	public CollectStore<Object> getCollectStore() {
		return collectStore;
	}

	@Override
	public void createCollectStore() {
		collectStore = new DefaultCollectStore<>();
	}

	@Override
	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	@Override
	public Map<String, BigQuerySqlWrapper> getBigQuerySqlWrapperStore() {
		return bigQuerySqlWrapperStore;
	}

	@Override
	public void createBigQuerySqlWrapperStore() {
		bigQuerySqlWrapperStore = Maps.newHashMap();
	}

	@Override
	public Map<String, WriteMySQLWrapper> getWriteMySQLWrapperStore() {
		return writeMySQLWrapperStore;
	}

	@Override
	public void createWriteMySQLWrapperStore() {
		writeMySQLWrapperStore = Maps.newHashMap();
	}

	@Override
	public boolean isPersistAble() {
		return this.persistAble;
	}

	@Override
	public void statePersist() {
		// actionEngine must already have been created by executeState. For each engine the key
		// list and optional lifetime are evaluated as in readState, and only the current state is
		// queued under the machine id.
		for(StateEngine<StandardStateEngine, String, String, CallContext<Object>> stateEngine : getActionEngine()) {
			if (log.isDebugEnabled()) {
				log.debug("");
				log.debug("    Engine状態永続化します。「" + stateEngine.getMachineId() + "」");
			}
			this.persistAble = true;
			List<Object> keyListValue = Lists.newArrayListWithCapacity(stateEngine.getStateEngineConfig().getPersisterConfig().getKey().size());
			for (Map.Entry<String, Inference> keyentry : stateEngine.getStateEngineConfig().getPersisterConfig().getKey().entrySet()) {
				keyListValue.add(keyentry.getValue().execute(this));
			}
			// パーシスタデータ寿命代入
			Inference lifetimeInference = (Inference)stateEngine.getStateEngineConfig().getPersisterConfig().getDetail().get("lifetime");
			Object lefttimeValue = null;
			if(lifetimeInference != null){
				lefttimeValue = lifetimeInference.execute(this);
			}
			Map<String, Object> value = Maps.newHashMapWithExpectedSize(1);
			value.put("currentState", stateEngine.getCurrentState());
			if (getPersistAgenda() == null) {
				createPersistAgenda();
			}
			PersistHolder.updatePersistAgenda(getPersistAgenda(), stateEngine.getMachineId(), new PersistHolder(stateEngine.getMachineId(), keyListValue,
					lefttimeValue, value));
			if (log.isDebugEnabled()) {
				log.debug("");
				log.debug("    Engine状態永続化しました。「" + stateEngine.getMachineId() + "」");
			}
		}
	}

	@Override
	public Persistence getPersisterPersistence() {
		// In data-store mode the service loader's persistence is returned on every call; otherwise
		// one persistence is taken from the switch, initialised once and cached for this context.
		if (AllatiaProperties.isDataStoreMode()) {
			return Allatia.serviceLoader.getPersisterPersistence();
		} else if (this.persistence == null) {
			this.persistence = Allatia.serviceLoader.getPersisterSwitch().getPersistence();
			this.persistence.init();
			return this.persistence;
		} else {
			return this.persistence;
		}
	}

}
