/*
 * Runs the engine once for a batch of input events, then persists the resulting state. execute
 * puts the time tag and the DSL into thread-locals, rewrites each event's properties to the types
 * its DSL definition gives, puts the events into the shared context's fact store, and calls
 * watchDatomEvent, then onPersist. A retryable KvsException with retries left gives result code 9.
 * Any other failure is logged and the event JSON is saved with its error details, unless the call
 * comes from the web service, in which case the exception is rethrown. The static initializer
 * loads the variant cache limit once, before any instance is used.
 */
package jp.co.allatia.stateengine.starter.simple;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.allatia.stateengine.cache.variant.VariantCache;
import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.context.StandardCallContext;
import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.KvsException;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.datom.Event;
import jp.co.allatia.stateengine.model.parserResult.AttributeClazz;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.performance.ThreadLocalLog;
import jp.co.allatia.stateengine.persist.PersistService;
import jp.co.allatia.stateengine.starter.EventMonitor;
import jp.co.allatia.stateengine.starter.EventTransfer;
import jp.co.allatia.stateengine.starter.Allatia;
import jp.co.allatia.stateengine.starter.AllatiaResult;
import jp.co.allatia.stateengine.starter.AllatiaResultImpl;
import jp.co.allatia.stateengine.util.DslStringUtils;
import jp.co.allatia.stateengine.util.DslUtils;
import jp.co.allatia.stateengine.util.ExceptionMsgUtils;
import jp.co.allatia.stateengine.util.LogUtils;
import jp.co.allatia.stateengine.util.PropertiesUtils;
import jp.co.allatia.stateengine.util.TypeUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * simplestarter class、起動のエントリーポイントで、すべてのsimplestate engine関連の起動はここから開始される。
 * StarterはEngineとkvsのトランザクションを操作し、kvsのwatchとリトライを制御する
 *
 *
 */
public class SimpleStarter implements EventMonitor {

    /** Logger インスタンス */
    protected static final Logger log = LogManager.getLogger(SimpleStarter.class);

    /** variantのキャッシュ設定ファイル名 */
    protected static final String VARIANT_CACHE_DEF = "variant_cache.properties";

    /** 呼出し文脈 */
    protected CallContext<Object> context = null;

    /** 処理開始時刻 */
    protected long start = System.nanoTime();

    /**
     * インスタンスの初期化.
     */
    public SimpleStarter() {
        // Without a supplied context, a new StandardCallContext is made, so fact store, retries
        // and persistence all start fresh for this starter.
        super();
        context = new StandardCallContext();
    }

    /**
     * インスタンスの初期化.
     * 
     * @param context 呼出し文脈
     */
    public SimpleStarter(CallContext<Object> context) {
        // The given context is used as is, so facts and namespaces already in it take part in the
        // run.
        super();
        this.context = context;
    }
    
    /**
     * variantのキャッシュ設定をロード
     */
    private static void loadVariantCacheProp() {
        // It starts null, so the checks below always take the value from the loaded properties.
        String maxCacheRecords = null;
        if (StringUtils.isNotEmpty(System.getenv().get("CONF"))) {
            // 環境変数CONFのディレクトリから読み込む
            PropertiesUtils.load(System.getenv().get("CONF") + File.separator + VARIANT_CACHE_DEF);
        } else {
            // クラスパスから読み込む
            InputStream in = SimpleStarter.class.getResourceAsStream("/variant_cache.properties");
            if (in != null) {
                PropertiesUtils.load(in);
            }
        }

        if (StringUtils.isEmpty(maxCacheRecords) && !PropertiesUtils.containsKey("maxCacheRecords")) {
            log.warn("variant_cache.propertiesに maxCacheRecordsが未設定です。デフォルト値0を利用します。");
        }

        // variant_cache.properties
        if (StringUtils.isEmpty(maxCacheRecords)) {
            maxCacheRecords = PropertiesUtils.getProperty("maxCacheRecords");
        }
        // A missing or empty value leaves VariantCache's limit untouched. A non-numeric value
        // makes Integer.parseInt throw, and since this runs in the static initializer, that
        // surfaces as an ExceptionInInitializerError.
        if (StringUtils.isNotEmpty(maxCacheRecords)) {
            VariantCache.setMaxRecords(Integer.parseInt(maxCacheRecords));
        }
        if (log.isDebugEnabled()) {
            log.debug("variantキャッシュMax件数設定：「" + maxCacheRecords + "」");
        }
    }

    /**
     * event.propertyのデータ型調整
     *
     * @param event
     */
    public void eventDateTypeReset(Event event) {
        // Needs the DSL already set in the thread-local, which execute does before calling this.
        DslModel dsl = ThreadLocalDslModel.getThreadInstance().getDsl();
        Map<String, Object> detail = event.getProperty();

        // event定義
        if (!dsl.getEventComponent().getAttributeClazzMap().containsKey(event.getFullEventName())) {
            throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
                    "未定義のイベントが投入されています。「" + event.getFullEventName() + "」 プロパティ：" + detail);
        }
        Map<String, AttributeClazz> fieldMap = dsl.getEventComponent().getAttributeClazzMap().get(event.getFullEventName());

        // The property count must equal the number of defined attributes. For example, a
        // definition with 3 attributes and an event with 2 properties is rejected. A wrong name
        // with the right count is caught in setFieldValue, where no definition is found for it.
        if (MapUtils.isNotEmpty(detail)) {
            if (detail.size() != fieldMap.size()) {
                throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
                        "投入イベントがと定義合わないです。「" + event.getFullEventName() + "」 プロパティ：" + detail);
            }

            for (Map.Entry<String, Object> entry : detail.entrySet()) {
                setFieldValue(entry.getKey(), detail, fieldMap.get(entry.getKey()));
            }
        } else {
            // A null or empty property map is accepted only when the event defines no attributes.
            if (MapUtils.isNotEmpty(fieldMap)) {
                throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
                        "投入イベントがと定義合わないです。「" + event.getFullEventName() + "」 プロパティ：" + detail);
            }
        }
    }

    /**
     * プロパティ値のデータ型調整
     *
     * @param name プロパティ名
     * @param obj プロパティを持つデータ
     * @param fieldMap プロパティの定義
     */
    private void setFieldValue(String name, Map<String, Object> obj, AttributeClazz fieldMap) {
        if (fieldMap == null) {
            throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
                    "投入イベントデータのプロパティがイベント定義にありません。プロパティ名：「" + name + "」 データ：" + obj);
        }

        // When the value does not match a member, it is used as a key and replaced by the mapped
        // member value. An unknown non-null key throws a data type exception.
        if (fieldMap.getEnumDef() != null) {
            // Example: for members {"RED": 1}, a value that checkEnumValue rejects, such as "RED",
            // is looked up as a member name and replaced by 1.
            if (!checkEnumValue(fieldMap.getEnumDef().getMember(), name, obj)) {
                Object memberValue = fieldMap.getEnumDef().getMember().get(obj.get(name));
                if (memberValue == null && obj.get(name) != null) {
                    ExceptionMsgUtils.throwDataTypeException(name, fieldMap.getEnumDef().getName(), TypeUtils.getDslTypeNameFromClazz(obj.get(name).getClass()));
                }
                // A null value is written back as null and raises no error.
                obj.put(name, memberValue);
            }
        } else if (fieldMap.getTypeDef() != null) {
            // Each nested entry is checked only against the attribute of fieldMap with the same
            // name; a declared type keeps its fields in getTypeDef(), so for it none is checked.
            Map<String, Object> map = (Map<String, Object>) obj.get(name);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Nested entries that no attribute matches by name are left unchanged.
                for (AttributeClazz az : fieldMap.getAttributeClazz()) {
                    if (StringUtils.equals(az.getName(), entry.getKey())) {
                        setFieldValue(entry.getKey(), map, az);
                    }
                }
            }
        } else if (LocalDate.class.equals(fieldMap.getClazz())) {
            // The value is replaced by its conversion, which is how string dates from the JSON
            // become LocalDate objects.
            obj.put(name, TypeConverter.convert(obj.get(name)).toLocalDate());
        } else if (LocalDateTime.class.equals(fieldMap.getClazz())) {
            obj.put(name, TypeConverter.convert(obj.get(name)).toLocalDateTime());
        } else if (List.class.equals(fieldMap.getClazz())) {
            // The list is edited in place. index goes up for every element, maps and nulls
            // included, so set always targets the element being looked at.
            List<Object> listValue = (List<Object>) obj.get(name);
            int index = 0;
            for (Object lObj : listValue) {
                // Map elements are handled like a nested structure, each entry matched by name
                // against the list's attribute definitions.
                if (lObj instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) lObj;
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        for (AttributeClazz az : fieldMap.getAttributeClazz()) {
                            if (StringUtils.equals(az.getName(), entry.getKey())) {
                                setFieldValue(entry.getKey(), map, az);
                            }
                        }
                    }
                } else if (lObj != null) {
                    Class<?> fieldDefClass = null;

                    // Scalar elements are checked only against the first attribute definition.
                    // With no definitions, they pass unchecked.
                    if (CollectionUtils.isNotEmpty(fieldMap.getAttributeClazz())) {
                        AttributeClazz df = fieldMap.getAttributeClazz().get(0);
                        fieldDefClass = df.getClazz();

                        // An element equal to a member code is kept. Any other element is treated
                        // as a member name and replaced by its code, and an unknown name throws.
                        if (df.getEnumDef() != null && !df.getEnumDef().getMember().containsValue(lObj)) {
                            if (df.getEnumDef().getMember().get(lObj) == null) {
                                ExceptionMsgUtils.throwDataTypeException(name, df.getEnumDef().getName(), TypeUtils.getDslTypeNameFromClazz(lObj.getClass()));
                            }
                            listValue.set(index, df.getEnumDef().getMember().get(lObj));
                        } else if (LocalDate.class.equals(fieldDefClass)) {
                            listValue.set(index, TypeConverter.convert(lObj).toLocalDate());
                        } else if (LocalDateTime.class.equals(fieldDefClass)) {
                            listValue.set(index, TypeConverter.convert(lObj).toLocalDateTime());
                        } else if (fieldDefClass != null) {
                            // The check compares DSL type names, not classes, so any two Java
                            // classes that map to the same DSL name are accepted.
                            String defType = TypeUtils.getDslTypeNameFromClazz(fieldDefClass);
                            String dataType = TypeUtils.getDslTypeNameFromClazz(lObj.getClass());
                            if (!defType.equals(dataType)) {
                                ExceptionMsgUtils.throwDataTypeException(name, defType, dataType);
                            }
                        }
                    }
                }
                index++;
            }
        } else if (Map.class.equals(fieldMap.getClazz())) {
            Map<String, Object> map = (Map<String, Object>) obj.get(name);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                for (AttributeClazz az : fieldMap.getAttributeClazz()) {
                    if (StringUtils.equals(az.getName(), entry.getKey())) {
                        setFieldValue(entry.getKey(), map, az);
                    }
                }
            }
        } else {
            // Plain scalars are only checked, not converted. A null value passes without a check.
            Class<?> fieldDefClass = fieldMap.getClazz();
            Class<?> dataClass = null;
            if (obj.get(name) != null) {
                dataClass = obj.get(name).getClass();
                String defType = TypeUtils.getDslTypeNameFromClazz(fieldDefClass);
                String dataType = TypeUtils.getDslTypeNameFromClazz(dataClass);

                if (!defType.equals(dataType)) {
                    ExceptionMsgUtils.throwDataTypeException(name, defType, dataType);
                }
            }
        }

    }

    /**
     * Enumの値をチェック
     *
     * @param member
     * @param name
     * @param Obj
     * @return
     */
    private boolean checkEnumValue(Map<String, Object> member, String name, Map<String, Object> Obj) {
        // true when the value equals the getOrignalYaml form of some member code's text, or equals
        // a code itself. ObjectUtils.toString turns a null code into "".
        for (Map.Entry<String, Object> entry : member.entrySet()) {
            if (DslStringUtils.getOrignalYaml(ObjectUtils.toString(entry.getValue())).equals(Obj.get(name))) {
                return true;
            }
        }
        return member.containsValue(Obj.get(name));
    }

    /**
     * executeメソッド. 投入イベントを処理し、状態データを永続化します。
     * 異常発生時はイベントデータを退避します。
     *
     * @param engineDriver Engineを実行するために必要なデータ
     */
    @Override
    public AllatiaResult execute(EventTransfer engineDriver) {
        try {
            // The per-thread log list is cleared, so entries from an earlier run on the same
            // thread are not mixed into this one.
            if (AllatiaProperties.isPerformanceLogEnabled) {
                ThreadLocalLog.getThreadInstance().setEvents(engineDriver.getEvents());
                ThreadLocalLog.getThreadInstance().getLogList().clear();
            }

            // With no events, nothing is set up or persisted, and null is returned.
            if (CollectionUtils.isEmpty(engineDriver.getEvents())) {
                if (log.isDebugEnabled()) {
                    log.debug("入力イベントなし。");
                }
                return null;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Engine起動します。投入イベント：「" + ObjectUtils.toString(engineDriver.getEvents()) + "」現在日時：「"
                            + engineDriver.getTimeTag() + "」");
                }
                // 使用日時
                ThreadLocalTimeTag.getThreadInstance().setNow(engineDriver.getTimeTag());
                // 使用DSL
                ThreadLocalDslModel.getThreadInstance().setDsl(DslUtils.getDsl());
            }

            /** event.propertyのデータ整理 */
            for (Event event : engineDriver.getEvents()) {
                // Events with a null property map skip the type adjustment, but an empty map is
                // still checked against the definition.
                if (event.getProperty() != null) {
                    eventDateTypeReset(event);
                }
            }

            /** 入力イベント */
            Set<String> watchDatomSet = Sets.newHashSet();

            Set<String> namespaceSet = Sets.newHashSet();

            // Every event is stored under its full name and added to the watch set. After the
            // loop, the current event is the last one in the list.
            engineDriver.getEvents().stream().forEach((t) -> {
                // イベントをfactに追加
                context.getFactStore().put(t.getFullEventName(), t);
                context.setCurrentEvent(t);

                // watch対象に追加
                watchDatomSet.add(t.getFullEventName());

                // Namespaceを設定
                namespaceSet.add(t.getNamespace());
            });

            // Namespaces are merged into any set already in the fact store, so ones from earlier
            // runs on the same context are kept.
            if (context.getFactStore().contains("#NAMESPACE_KEY#")) {
                ((Set<String>) context.getFactStore().get("#NAMESPACE_KEY#")).addAll(namespaceSet);
            } else {
                context.getFactStore().put("#NAMESPACE_KEY#", namespaceSet);
            }

            try {
                /** WatchDatom */
                context.watchDatomEvent(watchDatomSet);

                // Persistence runs only after watchDatomEvent returns without throwing.
                onPersist();
            } catch (KvsException pe) {
                if (pe.isRetryAble()) {
                    if (log.isDebugEnabled()) {
                        log.debug("トランザクションエラー発生しました。リトライ回数:" + context.getRetryTimes(), pe);
                    }
                    // With zero retries left, the exception is rethrown. The outer catch then
                    // saves the event data, unless the call comes from the web service.
                    if (context.getRetryTimes() == 0) {
                        if (log.isWarnEnabled()) {
                            log.warn("リトライ上限超過しました。kvs error code:" + pe.getCode());
                        }
                        throw pe;
                    }
                    return new AllatiaResultImpl(9);
                } else {
                    throw pe;
                }
            }
        } catch (Exception e) {
            // Web service callers get the exception itself, and no event data is saved.
            if (Allatia.isFromWebService) {
                throw e;
            }
            if (log.isErrorEnabled()) {
                log.error("異常発生しましたので、イベントデータを退避します。event:" + engineDriver.getEventListJasonStr(), e);
            }
            try {
            	// The saved error record has two entries: the error kind derived from the
            	// exception, and the full stack trace.
            	Map<String,String> errorMap = Maps.newHashMapWithExpectedSize(2);
            	errorMap.put("errorType", (StateEngineException.getErrorKindFromException(e)).getErrorKind());
            	errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));
                PersistService.saveEventData(context, engineDriver.getEventListJasonStr(), errorMap);
            } catch (Exception xe) {
                if (log.isErrorEnabled()) {
                    log.error("イベントデータを退避失敗しました。event:" + engineDriver.getEventListJasonStr(), xe);
                }
            }
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("Engine正常終了しました。");
        }
        // パフォーマンスログ出力
        if (AllatiaProperties.isPerformanceLogEnabled) {
            // start is set when the starter is created, so the logged time runs from construction
            // to this point.
            LogUtils.log4NoIo(start, "engine");
        }
        // The result carries what this run produced: the effector agenda and the stored BigQuery
        // and MySQL write wrappers.
        return new AllatiaResultImpl(context.getEffectorAgenda(), context.getBigQuerySqlWrapperStore(), context.getWriteMySQLWrapperStore());
    }

    /**
     * 状態の永続化処理
     */
    protected void onPersist() {
        // Persist
        if (context.getActionEngine() != null) {
            // State is handed to persistence only when an action engine exists.
            context.statePersist();
        }
        try {
            if (context.isPersistAble() && context.getPersistAgenda() != null) {
                // watch is issued over the pk of every agenda entry, and it must come before
                // beginTransaction.
                if (context.getPersisterPersistence().isWatchNecessary()) {
                    List<Object> keylist = Lists.newArrayListWithCapacity(context.getPersistAgenda().size());
                    context.getPersistAgenda().forEach((k, v) -> {
                        keylist.add(v.getPk());
                    });
                    // 排他処理を行う
                    context.getPersisterPersistence().watch(keylist);
                }

                // トランザクションを開始
                context.getPersisterPersistence().beginTransaction();

                // 永続化処理を実行
                context.getPersistAgenda().forEach((k, v) -> {
                    // Entries run in the agenda's iteration order, inside the single transaction.
                    v.execute(context);
                });

                // トランザクションを終了
                context.getPersisterPersistence().endTransaction();
            }

        } finally {
            // finish runs whenever an agenda exists, even when persisting was skipped or an
            // exception escaped the block above.
            if(context.getPersistAgenda() != null){
                context.getPersisterPersistence().finish();
            }
        }
    }

    static {
        // Runs once, when the class is initialized, so the cache limit is set before any
        // SimpleStarter instance exists.
        loadVariantCacheProp();
    }
}
