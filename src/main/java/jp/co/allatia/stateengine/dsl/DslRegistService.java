package jp.co.allatia.stateengine.dsl;

import java.io.Serializable;

/**
 * Contract for storing a DSL object under a version and effective start date.
 */
public interface DslRegistService {

  /**
   * ＤＳＬ登録サービスです。
   *
   * @param version 対象バージョン
   * @param effectiveStartDate 適用開始日
   * @param obj 登録したいオブジェクト
   */
  public void register(
      String version,
      String effectiveStartDate,
      Serializable obj);
}
