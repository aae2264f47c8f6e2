/*
 * Builds and runs an Apache Beam pipeline that turns event JSON strings into ReadData records for
 * ReadEventTransform. Events come either from a Pub/Sub topic or, when no topic is set, from the
 * eventJacksonStr option as a single batch element. Transform runs the engine once per element on
 * a fresh StandardCallContext. It then drains every Fetch the engine left in the read store,
 * emitting one ReadData snapshot per fetched row. When PerformanceLog is enabled, the filter step
 * and Transform bracket their work with DataflowLog start and end records.
 */
package jp.co.allatia.gcp.dataflow;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.gcp.dataflow.log.DataflowLog;
import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.performance.PerformanceLog;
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

public class AllatiaDataflowProcessor {

	public static void main(String[] args) {
		// withValidation makes Beam reject missing required options before the topic and template
		// checks below run.
		EventOptions options = PipelineOptionsFactory.fromArgs(args).withValidation().as(EventOptions.class);

		//入力トピックが未設定の場合
		if (StringUtils.isEmpty(options.getFromTopic()) && options.isStreaming()) {
			throw new IllegalArgumentException("ストリーミングモードでトピック未設定です。");
		}
		//入力トピックが未設定の場合
		if (StringUtils.isEmpty(options.getFromTopic())) {
			//templateLocationが未設定の場合
			if (StringUtils.isEmpty(options.getTemplateLocation())) {
				throw new IllegalArgumentException("templateLocation未設定です。");
			}
			// With no topic there is only the one event from the parameter, so the job is forced
			// to batch; streaming cannot still be set here because the first check already threw.
			options.setStreaming(false);
		}

		Pipeline p = Pipeline.create(options);
		if (StringUtils.isNotEmpty(options.getFromTopic())) {
			p.apply("ReadEventFromPubsub",PubsubIO.readStrings().fromTopic(options.getFromTopic()))
			 .apply(ParDo.of(new FilterEmptyEventStringsFn()))
			 .apply(ParDo.of(new Transform()))
			 .apply(new ReadEventTransform());

			p.run();
		} else {
			// Create.of("") yields exactly one element whose value is ignored; it only triggers
			// EventStringsFn once, so the parameter's event string enters the pipeline a single
			// time.
			p.apply("ReadEventFromParameter",Create.of(""))
			 .apply(ParDo.of(new EventStringsFn(options.getEventJacksonStr())))
			 .apply(ParDo.of(new Transform()))
			 .apply(new ReadEventTransform());

			p.run();
		}
	}

	static class FilterEmptyEventStringsFn extends DoFn<String, String> {
		private static final long serialVersionUID = -2943780021350829381L;

		@ProcessElement
		public void processElement(ProcessContext c) {
			long start=0;
			if(PerformanceLog.isPersormanceLogEnabled()){
				// Setting fromFlg to 1 is what makes PerformanceLog.isFromDataflow return true; it
				// happens only while performance logging is enabled.
				PerformanceLog.fromFlg=1;
				start=System.nanoTime();
			}
			if (!"".equals(c.element())) {
				c.output(c.element());
			}
			if(PerformanceLog.isPersormanceLogEnabled()){
				// start is taken before the empty check, so the step-2 record covers the filtering
				// itself.
				DataflowLog.log4Dataflow4Start(start,"step-2",c.element());
			}
		}
	}
	static class EventStringsFn extends DoFn<String, String> {
		private static final long serialVersionUID = 5833969120413954195L;
		/**
		 * ValueProvider lets the value be supplied when a template is launched; get() is therefore
		 * called per element, not in the constructor.
		 */
		ValueProvider<String> eventStr;
		EventStringsFn(ValueProvider<String> eventStr){
			this.eventStr=eventStr;
		}

		@ProcessElement
		public void processElement(ProcessContext c) {
			c.output(eventStr.get());
		}
	}

	static class Transform extends DoFn<String, ReadData> {
		private static final Logger LOGGER = LoggerFactory.getLogger(Transform.class);
		private static final long serialVersionUID = 2305609961440385109L;
		private StandardCallContext context;

		@ProcessElement
		public void processElement(ProcessContext c) {
			long start=0;
			if(PerformanceLog.isPersormanceLogEnabled()){
				start=System.nanoTime();
			}
			// A new context per element keeps facts, variants and read results from one event out
			// of the next.
			context = new StandardCallContext();
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Fluxengine処理を開始ます!");
			}
			Allatia.exec(c.element(), new Date(), context);
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Fluxengine処理を終了ます!");
			}
			// The read store is filled by Allatia.exec; each value must be a Fetch, or the cast
			// below throws ClassCastException.
			Map<String, Object> readObject = context.getReadStore().getFacts();
			if (MapUtils.isNotEmpty(readObject)) {
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("read 結果フェッチします。! read件数:" + readObject.size());
				}
				for (Map.Entry<String, Object> entry : readObject.entrySet()) {
					Fetch readFetch = (Fetch) entry.getValue();
					Map<String, Object> readResult = null;
					// fetch is called until it returns null; each row replaces the previous one
					// under the same key in the fact store. Example: a read returning three rows
					// emits three ReadData, each with that key mapped to its own row.
					while ((readResult = readFetch.fetch()) != null) {
						context.getStore().put(entry.getKey(), readResult);
						// Copies are needed because the store is rewritten on the next fetched
						// row; emitting the live maps would let later rows change records already
						// output.
						Map<String, Object> variantMap = Maps.newHashMap();
						variantMap.putAll(context.getVariantCache());
						Map<String, Object> factMap = Maps.newHashMap();
						factMap.putAll(context.getStore().getFacts());
						Set<String> andEventSet = Sets.newHashSet();
						andEventSet.addAll(context.getAndEventSet());
						// ReadData receives the variantMap, factMap and andEventSet copies built
						// just above.
						ReadData readData = new ReadData(context.getDslVersion(), variantMap
								, factMap,andEventSet, context.getNow(), entry.getKey());
						c.output(readData);
					}
				}
			}
			// The step-3 record spans the engine run and all fetching, measured from the start
			// taken above.
			if(PerformanceLog.isPersormanceLogEnabled()){
				DataflowLog.log4Dataflow4End(start,"step-3",c.element());
			}
		}
	}

}
