/*
 * Declares the command-line options for the pipeline. PipelineOptionsFactory maps flags such as
 * --fromTopic onto these getter/setter pairs, alongside the standard Dataflow runner options.
 */
package jp.co.allatia.gcp.dataflow;

import org.apache.beam.runners.dataflow.options.DataflowPipelineOptions;
import org.apache.beam.sdk.options.ValueProvider;

/**
 * コマンドライン引数の受け皿
 */
public interface EventOptions extends DataflowPipelineOptions {
    /**
     * 購読するPubsubトピック
     * @return String
     */
    String getFromTopic();
    /**
     * 購読するPubsubトピック
     * @param fromTopic Pubsubトピック
     */
    void setFromTopic(String fromTopic);

    /**
     * バッチ実行時のイベント文字列（テンプレート引数）
     * @return ValueProvider
     */
    ValueProvider<String> getEventJacksonStr();

    /**
     * ValueProvider lets a template supply this value at run time instead of when the pipeline
     * graph is built.
     */
    void setEventJacksonStr(ValueProvider<String> eventJacksonStr);
}
