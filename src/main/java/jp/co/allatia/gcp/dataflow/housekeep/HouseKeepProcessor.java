/*
 * Runs a one-shot Beam batch pipeline that sends a single dummy element through
 * DeleteDataTransform and blocks until the job ends.
 */
package jp.co.allatia.gcp.dataflow.housekeep;

import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.options.PipelineOptionsFactory;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.ParDo;

/**
 * datastoreの期限切れデータを削除するパイプライン（DeleteDataTransformを一回実行する）
 *
 */
public class HouseKeepProcessor {

  /**
   * メイン処理
   *
   * @param args パイプラインオプション（例: --runner=DirectRunner）
   */
  public static void main( String[] args ) {

    Pipeline p = Pipeline.create( PipelineOptionsFactory.fromArgs( args ).withValidation().create() );

    // 一件だけ流し、削除処理を一回実行する（値は読まない）
    p.apply( "HouseKeep", Create.of( "" ) ).apply( ParDo.of( new DeleteDataTransform() ) );

    // waitUntilFinish keeps main alive until the pipeline completes, so the process exits only
    // after the delete step has run.
    p.run().waitUntilFinish();
  }
}
