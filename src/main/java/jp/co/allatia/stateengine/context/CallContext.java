/*
 * Contract for the per-call state the engine works with. This covers the fact, read, collect and
 * operator stores; the variant cache; the effector and persist agendas; the action engines; the
 * BigQuery and MySQL wrapper stores; and the DSL version, and-event names, current time and
 * current event. Many stores have a create method beside their getter. StandardCallContext
 * implements it in the Dataflow steps: Transform reads the read store after an engine run, and
 * ReadEventTransform fills the fact store, variant cache and and-event set from a ReadData before
 * running read events.
 */
package jp.co.allatia.stateengine.context;

import com.google.common.collect.Multimap;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.model.datom.readBigQuery.BigQuerySqlWrapper;
import jp.co.allatia.stateengine.model.datom.writeMysql.WriteMySQLWrapper;
import jp.co.allatia.stateengine.persist.Persistence;
import jp.co.allatia.stateengine.store.CollectStore;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.store.FactStore;
import jp.co.allatia.stateengine.store.OperatorStore;
import jp.co.allatia.stateengine.store.ReadStore;

/**
 * フクト管理クラス
 *
 */
public interface CallContext<O> {

  /**
   *
   * @return FactStore
   */
  FactStore<O> getFactStore();

  /**
   * getter variantCache
   * @return the variantCache
   */
  Map<String, Object> getVariantCache();

  void createVariantCache();

  void watchDatomEvent(Set<String> datomNames);

  /**
   * @return Effectorアジェンダ
   */
  Multimap<String, AgendaHandler> getEffectorAgenda();

  /**
   * @return Persisterアジェンダ
   */
  Map<String, PersistHolder> getPersistAgenda();

  void createPersistAgenda();

  Set<StateEngine> getActionEngine();

  void createActionEngine();

  ReadStore<O> getReadStore();

  void createReadStore();

  CollectStore<O> getCollectStore();

  void createCollectStore();

  OperatorStore<O> getOperatorStore();

  void createOperatorStore();

  Map<String, BigQuerySqlWrapper> getBigQuerySqlWrapperStore();

  void createBigQuerySqlWrapperStore();

  Map<String, WriteMySQLWrapper> getWriteMySQLWrapperStore();

  void createWriteMySQLWrapperStore();

  String getDslVersion();

  Set<String> getAndEventSet();

  /**
   *
   * @return 現在日時
   */
  LocalDateTime getNow();

  /**
   *
   * @param stateId state ID
   */
  void readAllRelationState(String stateId);

  int getRetryTimes();

  /**
   *
   * @return persistable flag
   */
  boolean isPersistAble();

  void statePersist();

  /**
   *
   * @return Persistence
   */
  Persistence getPersisterPersistence();

  /**
   * 処理中のイベント.
   */
  Event getCurrentEvent();

  void setCurrentEvent(Event event);

}
