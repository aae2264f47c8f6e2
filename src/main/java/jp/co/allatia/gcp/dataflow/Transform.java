/*
 * Hands each message string to Allatia.exec together with the current time, logging before and
 * after each call.
 */
package jp.co.allatia.gcp.dataflow;

import java.util.Date;

import jp.co.allatia.stateengine.starter.Allatia;

import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.PTransform;
import org.apache.beam.sdk.transforms.ParDo;
import org.apache.beam.sdk.values.PCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transform extends PTransform<PCollection<String>, PCollection<String>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Transform.class);

    @Override
    public PCollection<String> expand(PCollection<String> line) {
        // The engine step hangs off the input as a side branch, and expand returns the input
        // itself, so downstream stages see the original strings rather than this DoFn's output.
        line.apply("allatia", ParDo.of(new execEngine()));
        return line;
    }

    static class execEngine extends DoFn<String, String> {
        @ProcessElement
        public void processElement(ProcessContext context) throws Exception {
            LOGGER.info("Fluxengineを実行します!");
            // new Date() is the processing time on the worker, not the message's publish time.
            Allatia.exec(context.element(), new Date());
            LOGGER.info("Fluxengineを実行しました!");
        }
    }
}
