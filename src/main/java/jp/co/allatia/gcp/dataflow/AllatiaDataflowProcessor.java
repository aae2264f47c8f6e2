/*
 * Builds and runs an Apache Beam pipeline that feeds event strings into the Allatia engine and
 * then runs read events from the results. Events come either from a Pub/Sub topic in streaming
 * mode or from a single parameter string in batch mode, which requires a template location.
 * Transform runs the engine once for each event string and emits one ReadData for every row
 * fetched from the context's read store. ReadEventTransform then runs each ReadData as a read
 * event on a rebuilt context. The options are checked before the source is chosen, and a streaming
 * job without a topic is rejected.
 */
package jp.co.allatia.gcp.dataflow;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.plugin.Fetch;
import jp.co.allatia.stateengine.starter.Allatia;

import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.io.gcp.pubsub.PubsubIO;
import org.apache.beam.sdk.options.PipelineOptionsFactory;
import org.apache.beam.sdk.options.ValueProvider;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.ParDo;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pub/Subまたはパラメータからイベントを受け取りFluxEngineを用いてイベント処理を実行するクラス
 *
 */
public class AllatiaDataflowProcessor {

  /**
   * メイン処理
   *
   * @param args
   */
  public static void main( String[] args ) {

    // withValidation makes Beam check the required options before the EventOptions view is
    // returned, so a bad argument fails here before any pipeline is built.
    EventOptions options = PipelineOptionsFactory.fromArgs( args ).withValidation().as( EventOptions.class );

    // A streaming job must have a topic, because the parameter branch below gives only a bounded
    // single-element input.
    if( StringUtils.isEmpty( options.getFromTopic() ) && options.isStreaming() ) {
      throw new IllegalArgumentException( "ストリーミングモードでトピック未設定です。" );
    }

    // With no topic the parameter path is used, which needs templateLocation and forces batch mode
    // so that the bounded Create source runs to completion.
    if( StringUtils.isEmpty( options.getFromTopic() ) ) {

      if( StringUtils.isEmpty( options.getTemplateLocation() ) ) {
        throw new IllegalArgumentException( "templateLocation未設定です。" );
      }
      options.setStreaming( false );
    }

    //fluxengineイベントをpub/subから取得
    Pipeline p = Pipeline.create( options );

    //pub/subからイベントを受け取る方法
    if( StringUtils.isNotEmpty( options.getFromTopic() ) ) {
      // Each Pub/Sub message payload is read as a string, and exactly empty payloads are dropped
      // before they reach the engine.
      p.apply( "ReadEventFromPubsub", PubsubIO.readStrings().fromTopic( options.getFromTopic() ) )
          .apply( ParDo.of( new FilterEmptyEventStringsFn() ) ).apply( ParDo.of( new Transform() ) )
          .apply( new ReadEventTransform() );

      p.run();
    } else {

      // Create.of("") yields exactly one element whose value is never read, because EventStringsFn
      // replaces it with the eventJacksonStr option, so the engine runs once per job.
      p.apply( "ReadEventFromParameter", Create.of( "" ) )
          .apply( ParDo.of( new EventStringsFn( options.getEventJacksonStr() ) ) ).apply( ParDo.of( new Transform() ) )
          .apply( new ReadEventTransform() );

      p.run();
    }
  }

  /**
   * Pub/Subからの受け取り用情報フィルタ
   */
  static class FilterEmptyEventStringsFn extends DoFn<String, String> {

    /**
     * シリアルバージョンUID
     */
    private static final long serialVersionUID = -2943780021350829381L;

    /**
     * 空文字のイベントを除外する
     *
     * @param c ProcessContext
     */
    @ProcessElement
    public void processElement( ProcessContext c ) {
      // Only the exact empty string is filtered out, so whitespace-only messages still reach the
      // engine.
      if( !"".equals( c.element() ) ) {
        c.output( c.element() );
      }
    }
  }

  /**
   * 文字列変換用
   */
  static class EventStringsFn extends DoFn<String, String> {

    /**
     * シリアルバージョンUID
     */
    private static final long serialVersionUID = 5833969120413954195L;

    /**
     * イベント文字列
     */
    ValueProvider<String> eventStr;

    /**
     * コンストラクタ
     *
     * @param eventStr
     */
    EventStringsFn( ValueProvider<String> eventStr ) {
      // The provider itself is stored, not its value, and get() is called only inside
      // processElement, so a template can supply the value at launch.
      this.eventStr = eventStr;
    }

    /**
     * パラメータのイベント文字列を出力する
     *
     * @param c ProcessContext
     */
    @ProcessElement
    public void processElement( ProcessContext c ) {
      // The incoming element is ignored and the provider's value is emitted in its place.
      c.output( eventStr.get() );
    }
  }

  /**
   * FluxEngineイベント変換用PCollectionを作成
   */
  static class Transform extends DoFn<String, ReadData> {

    /**
     * LOGGERインスタンス
     */
    private static final Logger LOGGER = LoggerFactory.getLogger( Transform.class );

    /**
     * シリアルバージョンUID
     */
    private static final long serialVersionUID = 2305609961440385109L;

    /**
     * コンテキスト
     */
    private StandardCallContext context;

    /**
     * Runs the engine on one event string and turns every fetched read row into a ReadData
     * snapshot. For example, two read facts whose fetches return 3 rows and 1 row give 4 outputs,
     * each tagged with its read fact's key.
     */
    @ProcessElement
    public void processElement( ProcessContext c ) {

      // A fresh context is created for each element, so nothing from an earlier event carries over
      // even though the context is held in a field.
      this.context = new StandardCallContext();

      if( LOGGER.isInfoEnabled() ) {
        LOGGER.info( "Fluxengine処理を開始ます!" );
      }
      // 準備
      Allatia.exec( c.element(), new Date(), this.context );

      if( LOGGER.isInfoEnabled() ) {
        LOGGER.info( "Fluxengine処理を終了ます!" );
      }

      // A context without a read store gives null, which MapUtils.isNotEmpty treats as empty, so
      // such an event emits nothing.
      Map<String, Object> readObject = this.context.getReadStore() == null ? null : this.context.getReadStore().getFacts();

      if( MapUtils.isNotEmpty( readObject ) ) {

        if( LOGGER.isDebugEnabled() ) {
          LOGGER.debug( "read 結果フェッチします。! read件数:" + readObject.size() );
        }

        for( Map.Entry<String, Object> entry : readObject.entrySet() ) {

          // Every read fact value is cast to Fetch, and a value of any other type throws
          // ClassCastException.
          Fetch readFetch = (Fetch) entry.getValue();

          Map<String, Object> readResult = null;

          // Rows are fetched until null is returned. Each row is put in the fact store under the
          // read fact's key, replacing the previous row, before the snapshot is taken.
          while( ( readResult = readFetch.fetch() ) != null ) {

            this.context.getFactStore().put( entry.getKey(), readResult );

            // New maps and a new set are built for every row, so each ReadData keeps the state it
            // had at that row when later rows change the shared context. The copies are shallow,
            // so the values themselves are shared.
            Map<String, Object> variantMap = Maps.newHashMap();
            variantMap.putAll( this.context.getVariantCache() );

            Map<String, Object> factMap = Maps.newHashMap();
            factMap.putAll( this.context.getFactStore().getFacts() );

            Set<String> andEventSet = Sets.newHashSet();
            andEventSet.addAll( this.context.getAndEventSet() );

            // The read fact key becomes the read event name that ReadEventTransform later runs.
            ReadData readData = new ReadData( this.context.getDslVersion(), variantMap,
                factMap, andEventSet, this.context.getNow(), entry.getKey() );

            c.output( readData );
          }
        }
      }

    }
  }

}
