/*
 * Composite Beam transform that runs the engine's read event once for each ReadData. Its DoFn
 * rebuilds a StandardCallContext from the snapshot's facts, variants, and-event set and DSL
 * version. It then calls Allatia.execReadEvent with the stored event name and time. The results of
 * the engine calls do not flow downstream, because the input collection is returned unchanged.
 */
package jp.co.allatia.gcp.dataflow;

import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.starter.Allatia;

import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.PTransform;
import org.apache.beam.sdk.transforms.ParDo;
import org.apache.beam.sdk.values.PCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read　Eventを実行するクラス
 *
 */
public class ReadEventTransform extends PTransform<PCollection<ReadData>, PCollection<ReadData>> {

  /**
   * シリアルUID
   */
  private static final long serialVersionUID = -4747098921573656337L;

  /**
   * LOGGERインスタンス
   */
  private static final Logger LOGGER = LoggerFactory.getLogger( ReadEventTransform.class );

  /**
   * 各要素にread eventの実行を適用し、入力のPCollectionをそのまま返す
   */
  @Override
  public PCollection<ReadData> expand( PCollection<ReadData> line ) {

    // The ParDo's String output is never used; this step runs only for the engine's side effects.
    line.apply( "readEvent", ParDo.of( new execEngine() ) );
    // Returning the input keeps the declared ReadData output type, so any step chained after this
    // one receives the original elements.
    return line;
  }

  /**
   * read event 実行クラス
   *
   */
  static class execEngine extends DoFn<ReadData, String> {

    /**
     * シリアルUID
     */
    private static final long serialVersionUID = -1567324064219942550L;

    /**
     * Read Eventインプット
     * 
     * @param c ProcessContext
     * @throws Exception
     */
    @ProcessElement
    public void processElement( ProcessContext c ) throws Exception {

      if( LOGGER.isInfoEnabled() ) {
        LOGGER.info( "read event処理を行います!" + c.element().getReadEventNameWithNameSpace() );
      }

      // A new context is filled from the snapshot before the read event runs, so every element
      // starts from exactly the state captured for it. The time is passed to execReadEvent
      // directly and is not set on the context.
      StandardCallContext context = new StandardCallContext();
      context.getFactStore().putAll( c.element().getFact() );
      context.getVariantCache().putAll( c.element().getVariant() );
      context.getAndEventSet().addAll( c.element().getAndEventSet() );
      context.setDslVersion( c.element().getDslVersion() );

      // Any exception from the engine leaves processElement, which declares throws Exception, and
      // fails the Beam bundle.
      Allatia.execReadEvent( c.element().getReadEventNameWithNameSpace(), c.element().getNow(), context );

      if( LOGGER.isInfoEnabled() ) {
        LOGGER.info( "read event処理を行いました!" + c.element().getReadEventNameWithNameSpace() );
      }
    }
  }
}
