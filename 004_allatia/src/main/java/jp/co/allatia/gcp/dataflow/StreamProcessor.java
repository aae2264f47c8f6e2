/*
 * Builds and runs a Beam pipeline that turns event strings into ReadData records for
 * ReadEventTransform. Input comes from the Pub/Sub topic when one is set; otherwise it is the one
 * eventJacksonStr value, and the pipeline runs in batch mode. Both paths drop empty strings.
 * Transform then runs Allatia.exec on each event and emits one ReadData for every row fetched from
 * each read fact.
 */
package jp.co.allatia.gcp.dataflow;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.plugin.Fetch;
import jp.co.allatia.stateengine.starter.Allatia;

import org.apache.beam.repackaged.beam_runners_core_construction_java.com.google.common.collect.Maps;
import org.apache.beam.repackaged.beam_sdks_java_core.org.apache.commons.lang3.StringUtils;
import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.io.gcp.pubsub.PubsubIO;
import org.apache.beam.sdk.options.PipelineOptionsFactory;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.ParDo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>イベントプロセッサークラス</p>
 *
 */
public class StreamProcessor {

  public static void main(String[] args) {
    
    EventOptions options = PipelineOptionsFactory.fromArgs(args).withValidation().as(EventOptions.class);
    
    // Streaming without a topic is rejected outright; without streaming, a missing topic just
    // switches the pipeline to batch mode.
    if (StringUtils.isEmpty(options.getFromTopic()) && options.isStreaming()) {
      throw new IllegalArgumentException("ストリーミングモードでトピック未設定です。");
    }
    
    if (StringUtils.isEmpty(options.getFromTopic())) {
      options.setStreaming(false);
    }
    
    // トピックが設定されていれば、Pub/Subからイベントを取得する。
    // なかったら、eventJacksonStrパラメータの値をイベントとして使う。
    Pipeline p = Pipeline.create(options);
    if (StringUtils.isNotEmpty(options.getFromTopic())) {
      p.apply("ReadEventFromPubsub", PubsubIO.readStrings().fromTopic(options.getFromTopic()))
      .apply(ParDo.of(new FilterEmptyEventStringsFn()))
      .apply(ParDo.of(new Transform()))
      .apply(new ReadEventTransform());
      p.run();
    } else {
      // イベント文字列
      String efname = options.getEventJacksonStr();
      // This is a one-element bounded input, so an empty option value is removed by the filter and
      // yields no ReadData.
      p.apply("ReadEventFromParameter", Create.of(efname))
      .apply(ParDo.of(new FilterEmptyEventStringsFn()))
      .apply(ParDo.of(new Transform()))
      .apply(new ReadEventTransform());
      p.run();
    }
  }
  
  /**
   * Drops empty strings so Allatia.exec never runs on a blank Pub/Sub message or an empty
   * parameter.
   */
  static class FilterEmptyEventStringsFn extends DoFn<String, String> {

    /**
     * <p>シリアルバージョン</p>
     */
    private static final long serialVersionUID = -2943780021350829381L;

    @ProcessElement
    public void processElement(ProcessContext c) {
      // Only exact empty strings are removed; whitespace-only strings still pass.
      if (!"".equals(c.element())) {
        c.output(c.element());
      }
    }
  }
  
  /**
   * Runs the state engine on one event string and expands each read fact's Fetch cursor into one
   * ReadData per fetched row.
   */
  static class Transform extends DoFn<String, ReadData> {
    
    /**
     * <p>ロガー</p>
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Transform.class);

    /**
     * <p>シリアルバージョンUID</p>
     */
    private static final long serialVersionUID = 2305609961440385109L;
    
    /**
     * Replaced with a fresh context for every element, so no engine state carries over between
     * events.
     */
    private StandardCallContext context;

    @ProcessElement
    public void processElement(ProcessContext c) {

      /**
       * <p>メイン処理</p>
       */
      context = new StandardCallContext();
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Fluxengine処理を開始ます!");
      }
      Allatia.exec(c.element(), new Date(), context);
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Fluxengine処理を終了ます!");
      }
      
      Map<String, Object> readObject = context.getReadStore().getFacts();
      if (readObject != null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("read 結果フェッチします。! read件数:" +  readObject.size());
        }
        for(Map.Entry<String, Object> entry : readObject.entrySet()) {
          // Every read fact value must be a Fetch; any other type fails this cast.
          Fetch readFetch = (Fetch)entry.getValue();
          Map<String, Object> readResult = null;
          // Rows are fetched until fetch() returns null. Each row overwrites the previous one in
          // the store under the same key before the snapshot is taken.
          while ((readResult = readFetch.fetch()) != null) {
            context.getStore().put(entry.getKey(), readResult);
            // Copying into new collections freezes the state for this row, so later puts in the
            // loop do not change ReadData already emitted.
            Map<String, Object> variantMap = Maps.newHashMap();
            variantMap.putAll(context.getVariantCache());
            Map<String, Object> factMap = Maps.newHashMap();
            factMap.putAll(context.getStore().getFacts());
            Set<String> andEventSet = Sets.newHashSet();
            andEventSet.addAll(context.getAndEventSet());
            ReadData readData = new ReadData(
                context.getDslVersion(), 
                variantMap, 
                factMap, 
                andEventSet, 
                context.getNow(), 
                entry.getKey());
            c.output(readData);
          }
        }
      }
    }

    

  }

}
