/*
 * Declares the per-call context that the engine passes around while it handles an event. It
 * exposes fact, read, collect and operator stores sharing the type parameter O, a variant cache,
 * an effector agenda and a persistence agenda. It also gives access to engine sets, SQL wrapper
 * maps, the DSL version, the current time and the retry count. Most stores come as a pair: a
 * create method that builds the store and a getter that returns it. The effector agenda is a Guava
 * Multimap, so one key can hold several AgendaHandler entries, each run through its own execute.
 */
package jp.co.allatia.stateengine.context;

import com.google.common.collect.Multimap;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.engine.StateEngine;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.model.datom.readBigQuery.BigQuerySqlWrapper;
import jp.co.allatia.stateengine.model.datom.writeMysql.WriteMySQLWrapper;
import jp.co.allatia.stateengine.persist.PersistHolder;
import jp.co.allatia.stateengine.persist.Persistence;
import jp.co.allatia.stateengine.store.CollectStore;
import jp.co.allatia.stateengine.store.FactStore;
import jp.co.allatia.stateengine.store.OperatorStore;
import jp.co.allatia.stateengine.store.ReadStore;

/**
 * 呼び出しコンテキストオブジェクトインタフェース
 *
 */
public interface CallContext<O> {

  /**
   * ファクトストアの取得
   *
   * @return ファクトストア
   */
  public FactStore<O> getFactStore();


  /**
   * バリエントキャッシュの取得
   *
   * @return バリエントキャッシュ
   */
  public Map<String, Object> getVariantCache();

  /**
   * バリエンとキャッシュの生成
   */
  public void createVariantCache();


  /**
   * ウォッチするデータムイベントの登録
   *
   * @param datomEventNames ウォッチするデータムイベント名
   */
  public void watchDatomEvent(Set<String> datomEventNames);


  /**
   * エージェンダの取得
   *
   * @return エージェンダ
   */
  public Multimap<String, AgendaHandler> getEffectorAgenda();

  /**
   * 状態貯保するデータを取得
   *
   * @return 状態貯保するデータ
   */
  public Map<Object, PersistHolder> getPersistAgenda();

  /**
   * 状態貯蔵するデータ入れ物を作る
   */
  public void createPersistAgenda();



  /**
   * アクションエンジンの取得
   *
   * @return アクションエンジン・リスト
   */
  public Set<StateEngine> getActionEngine();

  /**
   * 後処理エンジンの生成
   */
  public void createActionEngine();


  /**
   * リードストアを取得
   * @return　リードストア
   */
  public ReadStore<O> getReadStore();

  /**
   * リードストアを作成
   */
  public void createReadStore();


  /**
   * コレクトストアを取得
   * @return　コレクトストア
   */
  public CollectStore<O> getCollectStore();

  /**
   * コレクトストア作成
   */
  public void createCollectStore();


  /**
   * オペレータストアを取得
   * @return　オペレータストア
   */
  public OperatorStore<O> getOperatorStore();

  /**
   * オペレータストア作成
   */
  public void createOperatorStore();


  /**
   * BigQueryText保障ストア
   * @return BigQueryText保障ストア
   */
  public Map<String,BigQuerySqlWrapper> getBigQuerySqlWrapperStore();

  /**
   * BigQueryText保障ストア
   */
  public void createBigQuerySqlWrapperStore();



  /**
   * WriteMySQLWrapper保障ストア
   *
   * @return WriteMySQLWrapper保障ストア
   */
  public Map<String, WriteMySQLWrapper> getWriteMySQLWrapperStore();


  /**
   * WriteMySQLWrapper保障ストアの生成
   */
  public void createWriteMySQLWrapperStore();


  /**
	 * DSLバージョンの取得
	 *
	 * @return DSLバージョン
	 */
	public String getDslVersion();



	/**
	 * and条件で構成するイベント名の集合を取得
	 *
	 * @return and条件で構成するイベント名の集合
	 */
	public Set<String> getAndEventSet();


	/**
	 * 現在の時刻を取得します。
	 *
	 * @return 現在の時刻
	 */
	public LocalDateTime getNow();


	/**
	 * 関連する状態の読み出しを行います。
	 *
	 * @param currentState 現状態名
	 */
	public void readAllRelationState(String currentState);


	/**
	 * リトライ回数の取得
	 *
	 * @return リトライ回数
	 */
	public int getRetryTimes();

	/**
	 * isPersistAble, statePersist and getPersisterPersistence carry no Javadoc, and nothing shown
	 * here fixes an order between them.
	 */
	public boolean isPersistAble();

	public void statePersist();

  public Persistence getPersisterPersistence();

  /**
   * getCurrentEvent and setCurrentEvent lack the public modifier, yet as interface members they
   * are public anyway.
   */
  Event getCurrentEvent();

  void setCurrentEvent(Event event);


}
