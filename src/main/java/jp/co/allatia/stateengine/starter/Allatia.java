package jp.co.allatia.stateengine.starter;

import java.time.LocalDateTime;
import java.util.Date;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.persist.ServiceLoader;
import jp.co.allatia.stateengine.starter.simple.ReadBigQueryStarter;
import jp.co.allatia.stateengine.starter.simple.ReadStarter;
import jp.co.allatia.stateengine.starter.simple.SimpleStarter;
import jp.co.allatia.stateengine.util.LocalDateUtils;

/**
 * Allatia スターター. アプリは、Jason string などメソッドを借り、フクシェンジンを起動して実際のエンジン Starter のセーフガードになる.
 *
 */
public abstract class Allatia {

	/**
	 * web Service かどうかのフラグ
	 */
	public static boolean isFromWebService = false;

	/** フレームワークのサービクラスロード. */
	public static ServiceLoader serviceLoader = new ServiceLoader();

	/**
	 * イベ流れの実行が一段階目でどんなことをしてもこの入り口を介すので、このClsssを参照してください.<br>
	 * オブジェクトの作成のフェーズではイベントコレクションであれフロー ID であれこの枠を外すことができない.<br>
	 * イベントコレクションを生成される必要がある.
	 *
	 * @param eventTransfer
	 *            イベント件から作られるコレクション.
	 */
	public static void exec(EventTransfer eventTransfer) {
		// Unlike the other entry points, this one discards the starter's result.
		getEngineSimpleStarter().execute(eventTransfer);
	}

	/**
	 * イベ流れの実行が一段階目でどんなことをしてもこの入り口を介すので、このClsssを参照してください.<br>
	 * jValando イベントstringの作成.<br>
	 * JesonStrToEventListbを使ってイベントコレクションに変わり、イベントコレクショん対応のflowIdが実行する.
	 *
	 * @param eventListJasonStr
	 *            Jsonイベントstring
	 * @param timeTag
	 *            timeTag 実行ごとに実行にこのtimeTagの標記しかかかわらない.
	 */
	public static AllatiaResult exec(String eventListJasonStr, LocalDateTime timeTag) {
		return getEngineSimpleStarter().execute(new EventTransferImpl(eventListJasonStr, timeTag));
	}

	/**
	 * Dateイベ流れの実行が一段階目でどんなことをしてもこの入り口を介すので、このClsssを参照してください.<br>
	 * jValando イベントstringの作成.<br>
	 * JesonStrToEventListbを使ってイベントコレクションに変わり、イベントコレクションん対応のflowIdが実行する.
	 *
	 * @param eventListJasonStr
	 *            Jsonイベントstring
	 * @param timeTag
	 *            timeTag 実行ごとに実行にこのtimeTagの標記しかかかわらない.
	 */
	public static AllatiaResult exec(String eventListJasonStr, Date timeTag) {
		// The Date is converted to LocalDateTime first, so both timestamp overloads reach the same
		// starter path.
		return getEngineSimpleStarter()
				.execute(new EventTransferImpl(eventListJasonStr, LocalDateUtils.dateToLocalDateTime(timeTag)));
	}

	/*
	 * Evont stram starter 作成
	 */
	private static EventMonitor getEngineSimpleStarter() {
		// A new starter is created for every call; no starter state is shared between executions.
		return new SimpleStarter();
	}

    /**
     * Evont stram starter 作成.
     *
     * @param context
     *            コンテキスト
     * @return
     */
    private static EventMonitor getEngineSimpleStarter(CallContext<Object> context) {
        return new SimpleStarter(context);
    }

    /**
     * Evont stram starter 作成.
     *
     * @param context
     *            コンテキスト
     * @return
     */
    private static SpecilaEventMonitor getEngineReadStarter(CallContext<Object> context) {
        return new ReadStarter(context);
    }

    /**
     * Evont stram read BigQuery starter 作成.
     *
     * @param context
     *            コンテキスト
     * @return
     */
    private static SpecilaEventMonitor getEngineReadBigQueryStarter(CallContext<Object> context) {
        return new ReadBigQueryStarter(context);
    }

	/**
	 * イベ流れの実行が一段階目でどんなことをしてもこの入り口を介すので、このClsssを参照してください.<br>
	 * jValando イベントstringの作成.<br>
	 * JesonStrToEventListbを使ってイベントコレクションに変わり、イベントコレクションん対応のflowIdが実行する.
	 *
	 * @param eventListJasonStr
	 *            Jsonイベントstring
	 * @param timeTag
	 *            timeTag 実行ごとに実行にこのtimeTagの標記しかかかわらない.
	 * @param context
	 *            call context
	 */
	public static AllatiaResult exec(String eventListJasonStr, LocalDateTime timeTag,
			CallContext<Object> context) {
		// The caller's context is passed on, so this run uses that context instead of the one the
		// no-argument starter would use.
		return getEngineSimpleStarter(context).execute(new EventTransferImpl(eventListJasonStr, timeTag));
	}

	/**
	 * Date版. timeTagをLocalDateTimeに変換し、呼び出し元のコンテキストで実行する.
	 */
	public static AllatiaResult exec(String eventListJasonStr, Date timeTag, CallContext<Object> context) {
		return exec(eventListJasonStr, LocalDateUtils.dateToLocalDateTime(timeTag), context);
	}

	/**
	 * read Eventでどんなことをしてもこの入り口を介すので、このClsssを参照してください.<br>
	 * 動作は読み込めてイベントstringの作成.<br>
	 * JesonStrToEventListbを使ってイベントコレクションに変わり、イベントコレクションに対応のflowIdが実行する.
	 *
	 * @param readEventNameWithNameSpace
	 *            Jsonイベントstring
	 * @param timeTag
	 *            timeTag 実行ごとに実行にこのtimeTagの標記しかかかわらない.
	 * @param context
	 *            call context
	 */
	public static AllatiaResult execReadEvent(String readEventNameWithNameSpace, LocalDateTime timeTag,
			CallContext<Object> context) {
		// Reads the named event's data through ReadStarter and runs the flow on it; the string
		// names an event, not a JSON event list.
		return getEngineReadStarter(context).executeRead(readEventNameWithNameSpace, timeTag);
	}

	   /**
     * read BigQuery Eventでどんなことをしてもこの入り口を介すので、このClsssを参照してください.<br>
     * 動作は読み込めてイベントstringの作成.<br>
     * JesonStrToEventListbを使ってイベントコレクションに変わり、イベントコレクションに対応のflowIdが実行する.
     *
     * @param readBgiQueryEventNameWithNameSpace
     *            Jsonイベントstring
     * @param timeTag
     *            timeTag 実行ごとに実行にこのtimeTagの標記しかかかわらない.
     * @param context
     *            call context
     */
    public static AllatiaResult execReadBigQueryEvent(String readBgiQueryEventNameWithNameSpace, LocalDateTime timeTag,
            CallContext<Object> context) {
        // Same as execReadEvent, but the data is read through ReadBigQueryStarter.
        return getEngineReadBigQueryStarter(context).executeRead(readBgiQueryEventNameWithNameSpace, timeTag);
    }

}
