/*
 * Declares the Dataflow pipeline options: the Pub/Sub topic to read from, and a single event JSON
 * string used when no topic is set.
 */
package jp.co.allatia.gcp.dataflow;

import org.apache.beam.runners.dataflow.options.DataflowPipelineOptions;

/**
 * <p>イベントパイプラインオプションクラス</p>
 *
 */
public interface EventOptions extends DataflowPipelineOptions {

  /**
   * <p>Pub/Subトピック名</p>
   *
   * @return トピック名
   */
  public String getFromTopic();

  public void setFromTopic(String topic);

  /**
   * <p>イベントJacksonJSON(文字列)</p>
   *
   * @return イベントJackson文字列
   */
  String getEventJacksonStr();

  void setEventJacksonStr(String eventJacksonStr);

}
