package jp.co.allatia.gcp.dataflow;

import org.apache.beam.sdk.options.PipelineOptions;

/**
 * コマンドライン引数の受け皿
 */
public interface EventOptions extends PipelineOptions {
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
}
