/*
 * Builds and launches a streaming pipeline. Options parsed from the arguments supply the Pub/Sub
 * topic, each message is read as a string, empty strings are dropped, and the rest go to
 * Transform, which runs the engine once per element.
 */
package jp.co.allatia.gcp.dataflow;

import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.io.gcp.pubsub.PubsubIO;
import org.apache.beam.sdk.options.PipelineOptionsFactory;
import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.ParDo;

/**
 * FluxEngine用の起動クラス
 */
public class StreamProcessor {

    /**
     * メインエントリポイント
     * @param args コマンドライン引数
     */
    public static void main(String[] args) {
        // withValidation makes parsing fail on unknown flags or on required options left unset.
        EventOptions options =
                PipelineOptionsFactory.fromArgs(args).withValidation().as(EventOptions.class);
        Pipeline p = Pipeline.create(options);

        p.apply("ReadEventFromPubsub",
                PubsubIO.readStrings().fromTopic(options.getFromTopic()))
                .apply(ParDo.of(new FilterEmptyEventStringsFn()))
                .apply(new Transform());

        p.run();
    }
    /**
     * 空文字を除去します
     */
    static class FilterEmptyEventStringsFn extends DoFn<String, String> {
        @ProcessElement
        public void processElement(ProcessContext c) {
            // Comparing from the literal side gives false instead of an exception on a null
            // element. Only the exact empty string is dropped, so whitespace-only messages pass.
            if (!"".equals(c.element())) {
                c.output(c.element());
            }
        }
    }
}
