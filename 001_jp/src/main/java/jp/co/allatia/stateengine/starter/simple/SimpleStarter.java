/*
 * Runs a batch of events through the engine on the calling thread. execute first stores the time
 * tag and the DSL model in thread-local holders. It then converts each event's property map in
 * place to the Java types the DSL defines, through eventDateTypeReset and setFieldValue. Each
 * event is put in the context's fact store, made current and passed to watchDatomEvent, and
 * onPersist then writes the persist agenda inside a transaction. Failures go to onKvsException or
 * whenErrorSaveToDb, which either rethrow (web service mode) or log and save the raw event JSON
 * with error details.
 */
package jp.co.allatia.stateengine.starter.simple;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import jp.co.allatia.stateengine.util.LocalDateUtils;
import jp.co.allatia.stateengine.util.LogUtils;
import jp.co.allatia.stateengine.util.TypeUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;
import jp.co.allatia.stateengine.util.typeconverter.exceptions.InvalidConversionException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * シンプルEngine起動
 */
public class SimpleStarter implements EventMonitor {
    // ロガー
    protected static final Logger log = LoggerFactory.getLogger(SimpleStarter.class);
    // 関連情報
    protected CallContext<Object> context;
    // 処理開始時刻（ナノ秒）
    protected long start = System.nanoTime();

    /**
     * Engine初期化
     */
    public SimpleStarter() {
        // The start field is set when the instance is built, so the elapsed time execute logs
        // counts from construction, not from the execute call.
        this.context = new StandardCallContext();
    }

    /**
     * Engine初期化(context引渡し)
     *
     * @param context
     *            コンテキスト
     */
    public SimpleStarter(CallContext<Object> context) {
        // The given context is used as is, so facts and namespaces that execute puts in its fact
        // store stay there for later calls on the same context.
        this.context = context;
    }

    /**
     * Validates one event against its DSL definition and rewrites its properties in place. The
     * event name must be defined, and the property count must equal the defined attribute count.
     * Conversion failures are rethrown as INPUT_EVENT_ERROR with the original as cause.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void eventDateTypeReset(Event event) {
        // The DSL must already be set on this thread; execute does this before it calls this
        // method.
        DslModel dsl = ThreadLocalDslModel.getThreadInstance().getDsl();
        Map<String, Object> detail = event.getProperty();

        if (!dsl.getEventComponent().getAttributeClazzMap().containsKey(event.getFullEventName())) {
            throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
                    "未定義のイベントが投入されています。「" + event.getFullEventName() + "」 プロパティ：" + detail);
        }

        Map<String, AttributeClazz> fieldMap = (Map) dsl.getEventComponent().getAttributeClazzMap()
                .get(event.getFullEventName());

        if (MapUtils.isNotEmpty(detail)) {
            // Equal sizes plus the null check in setFieldValue for unknown names mean the names
            // must be exactly the defined set. For example, a definition {a,b} with data {a,c}
            // passes this check, but c then fails in setFieldValue.
            if (detail.size() != fieldMap.size()) {
                throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
                        "投入イベントがと定義合わないです。「" + event.getFullEventName() + "」 プロパティ：" + detail);
            }

            try {
                for (Map.Entry<String, Object> entry : detail.entrySet()) {
                    // Converted values replace the originals in the event's own property map, so
                    // the event carries Java-typed values afterwards.
                    setFieldValue(entry.getKey(), detail, fieldMap.get(entry.getKey()));
                }
            } catch (InvalidConversionException | IllegalArgumentException e) {
                throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
                        "投入イベントがと定義合わないです。「" + event.getFullEventName() + "」 プロパティ：" + detail, e);
            }
        } else if (MapUtils.isNotEmpty(fieldMap)) {
            throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
                    "投入イベントがと定義合わないです。「" + event.getFullEventName() + "」 プロパティ：" + detail);
        }
    }

    /**
     * Checks are tried in a fixed order: enum, type definition, LocalDate, LocalDateTime, List,
     * Map, then a plain type-name comparison. Nested maps recurse into this method. At nested
     * levels, keys with no matching attribute are left unchanged rather than rejected.
     */
    @SuppressWarnings("unchecked")
    private void setFieldValue(String name, Map<String, Object> obj, AttributeClazz fieldMap) {
        // A null attribute means the property name is not defined for this event.
        if (fieldMap == null) {
            throw new StateEngineException(ErrorKind.INPUT_EVENT_ERROR,
                    "投入イベントデータのプロパティがイベント定義にありません。プロパティ名：「" + name + "」 データ：" + obj);
        }

        if (fieldMap.getEnumDef() != null) {
            // Returns true when the value already matches an enum member value, either raw or
            // after getOrignalYaml, and then it is kept as is. Otherwise it is treated as a member
            // key and replaced by that member's value. An unknown key raises a data type error.
            if (!checkEnumValue(fieldMap.getEnumDef().getMember(), name, obj)) {
                // A null value skips the key check and is replaced by whatever the member map
                // returns for a null key.
                Object enumKey = obj.get(name);
                if ((enumKey != null) && !fieldMap.getEnumDef().getMember().containsKey(enumKey)) {
                    ExceptionMsgUtils.throwDataTypeException(name, fieldMap.getEnumDef().getName(),
                            TypeUtils.getDslTypeNameFromClazz(enumKey.getClass()));
                }
                obj.put(name, fieldMap.getEnumDef().getMember().get(enumKey));
            }
        } else if (fieldMap.getTypeDef() != null) {
            // Each nested entry is converted only by the attribute whose name equals its key.
            // A null nested value throws NullPointerException.
            Map<String, Object> map = (Map<String, Object>) obj.get(name);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                for (AttributeClazz az : fieldMap.getAttributeClazz()) {
                    if (StringUtils.equals(az.getName(), entry.getKey())) {
                        setFieldValue(entry.getKey(), map, az);
                    }
                }
            }
        } else if (LocalDate.class.equals(fieldMap.getClazz())) {
            // Date parsing and caching are delegated to LocalDateUtils, including how a null value
            // is handled.
            obj.put(name, LocalDateUtils.toLocalDateFromCache(obj.get(name)));
        } else if (LocalDateTime.class.equals(fieldMap.getClazz())) {
            Object orinal = obj.get(name);

            // A null date-time stays null; only non-null values go through TypeConverter.
            if (orinal == null) {
                obj.put(name, null);
            } else {
                obj.put(name, TypeConverter.convert(orinal).toLocalDateTime());
            }
        } else if (List.class.equals(fieldMap.getClazz())) {
            // The list is updated in place with set, so it must be modifiable, and a null list
            // throws NullPointerException. Map elements recurse using the list attribute's
            // children. Other elements are checked only against the first child attribute.
            List<Object> listValue = (List<Object>) obj.get(name);
            int index = 0;

            for (Object lObj : listValue) {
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

                    if (CollectionUtils.isNotEmpty(fieldMap.getAttributeClazz())) {
                        AttributeClazz df = fieldMap.getAttributeClazz().get(0);
                        fieldDefClass = df.getClazz();

                        // An element that is already an enum member value is kept. Otherwise it is
                        // looked up as a member key and replaced by that member's value, and an
                        // unknown key raises a data type error.
                        if ((df.getEnumDef() != null) && !df.getEnumDef().getMember().containsValue(lObj)) {
                            if (df.getEnumDef().getMember().get(lObj) == null) {
                                ExceptionMsgUtils.throwDataTypeException(name, df.getEnumDef().getName(),
                                        TypeUtils.getDslTypeNameFromClazz(lObj.getClass()));
                            }

                            listValue.set(index, df.getEnumDef().getMember().get(lObj));
                        } else if (LocalDate.class.equals(fieldDefClass)) {
                            listValue.set(index, LocalDateUtils.toLocalDateFromCache(lObj));
                        } else if (LocalDateTime.class.equals(fieldDefClass)) {
                            listValue.set(index, TypeConverter.convert(lObj).toLocalDateTime());
                        } else if (fieldDefClass != null) {
                            String defType = TypeUtils.getDslTypeNameFromClazz(fieldDefClass);
                            String dataType = TypeUtils.getDslTypeNameFromClazz(lObj.getClass());
                            if (!defType.equals(dataType)) {
                                ExceptionMsgUtils.throwDataTypeException(name, defType, dataType);
                            }
                        }
                    }
                }

                // The index advances for every element, including nulls and maps, so it stays
                // aligned with the position passed to set.
                index++;
            }
        } else if (Map.class.equals(fieldMap.getClazz())) {
            // Handled the same way as a type definition: only entries whose key names a child
            // attribute are converted.
            Map<String, Object> map = (Map<String, Object>) obj.get(name);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                for (AttributeClazz az : fieldMap.getAttributeClazz()) {
                    if (StringUtils.equals(az.getName(), entry.getKey())) {
                        setFieldValue(entry.getKey(), map, az);
                    }
                }
            }

        } else {
            // Types are compared by DSL type name, not by class, so any Java class that maps to
            // the same DSL name is accepted. A null value is not checked.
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
     * First compares the data with each member value after getOrignalYaml is applied to the
     * value's string form, then falls back to a direct containsValue on the raw values.
     */
    private boolean checkEnumValue(Map<String, Object> member, String name, Map<String, Object> Obj) {
        for (Map.Entry<String, Object> entry : member.entrySet()) {
            if (DslStringUtils.getOrignalYaml(ObjectUtils.toString(entry.getValue())).equals(Obj.get(name))) {
                return true;
            }
        }

        return member.containsValue(Obj.get(name));
    }

    /**
     * Returns null when there are no events or when a failure is saved instead of rethrown. The
     * finally block still runs on those paths.
     */
    @Override
    @SuppressWarnings("unchecked")
    public AllatiaResult execute(EventTransfer engineDriver) {
        try {
            // The per-thread performance log is pointed at this batch and cleared, so entries from
            // a previous call on the thread are dropped.
            if (AllatiaProperties.isPerformanceLogEnabled) {
                ThreadLocalLog.getThreadInstance().setEvents(engineDriver.getEvents());
                ThreadLocalLog.getThreadInstance().getLogList().clear();
            }

            if (CollectionUtils.isEmpty(engineDriver.getEvents())) {
                if (log.isDebugEnabled()) {
                    log.debug("入力イベントなし。");
                }
                return null;
            }

            if (log.isDebugEnabled()) {
                log.debug("Engine起動します。投入イベント：「" + ObjectUtils.toString(engineDriver.getEvents()) + "」"
                        + "現在日時：「" + engineDriver.getTimeTag() + "」");
            }

            // Both thread-local values must be set before the conversion loop, because
            // eventDateTypeReset reads the DSL from ThreadLocalDslModel.
            ThreadLocalTimeTag.getThreadInstance().setNow(engineDriver.getTimeTag());
            ThreadLocalDslModel.getThreadInstance().setDsl(DslUtils.getDsl());

            // Every event is validated before any is processed, so one bad event aborts the whole
            // batch before the fact store changes.
            for (Event event : engineDriver.getEvents()) {
                if (event.getProperty() != null) {
                    // データ型をJAVAタイプに修正する
                    eventDateTypeReset(event);
                }
            }

            // On the first event this set itself is stored under #NAMESPACE_KEY#, and later events
            // add to the stored set. If the key already exists from an earlier call, namespaces
            // are added to that stored set instead.
            Set<String> namespaceSet = Sets.newHashSet();

            // 複数イベントをそれぞれに処理する
            for (final Event t : engineDriver.getEvents()) {
                // イベントを一時保管する
                context.getFactStore().put(t.getFullEventName(), t);
                // CallContextに関連付ける
                context.setCurrentEvent(t);
                // 監視対象のイベント名
                Set<String> watchDatomSet = Sets.newHashSet(t.getFullEventName());

                namespaceSet.add(t.getNamespace());
                if (context.getFactStore().contains("#NAMESPACE_KEY#")) {
                    ((Set<String>) context.getFactStore().get("#NAMESPACE_KEY#")).add(t.getNamespace());
                } else {
                    context.getFactStore().put("#NAMESPACE_KEY#", namespaceSet);
                }

                // 処理実行
                context.watchDatomEvent(watchDatomSet);
                // State is persisted after each event, but only when the context has an action
                // engine.
                if (context.getActionEngine() != null) {
                    // Engineの処理後、状態保存する
                    context.statePersist();
                }

            }

            namespaceSet = null;

            // Engineの処理後、永続化処理する
            onPersist();
        } catch (KvsException pe) {
            // KvsException is handled separately so that a retryable failure can produce a result;
            // any other exception is saved and null is returned.
            return onKvsException(engineDriver.getEventListJasonStr(), pe);
        } catch (Exception e) {
            whenErrorSaveToDb(engineDriver.getEventListJasonStr(), e);
            return null;
        } finally {
            // Finishing the persister depends only on the agenda being non-null, so it also runs
            // after a failure or an early return.
            if (context.getPersistAgenda() != null) {
                context.getPersisterPersistence().finish();
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Engine正常終了しました。");
        }

        if (AllatiaProperties.isPerformanceLogEnabled) {
            LogUtils.log4NoIo(start, "engine");
        }

        // The result exposes the effector agenda and the two SQL wrapper stores that the context
        // filled during processing.
        return new AllatiaResultImpl(context.getEffectorAgenda(), context.getBigQuerySqlWrapperStore(),
                context.getWriteMySQLWrapperStore());
    }

    /**
     * Runs only when the context allows persistence and has an agenda.
     */
    protected void onPersist() {
        // Engineの処理後、状態保存する
        if (context.isPersistAble() && (context.getPersistAgenda() != null)) {
            // Outside data store mode, the primary key of every agenda entry is watched before the
            // transaction begins.
            if (!AllatiaProperties.isDataStoreMode()) {
                context.getPersistAgenda().forEach((k, v) -> {
                    // 永続化対象のキーを監視する
                    context.getPersisterPersistence().watch(v.getPk().toString());
                });

            }

            context.getPersisterPersistence().beginTransaction();
            // Each agenda entry executes against the context between beginTransaction and
            // endTransaction.
            context.getPersistAgenda().forEach((k, v) -> v.execute(context));
            context.getPersisterPersistence().endTransaction();
        }

    }

    /**
     * In web service mode the exception is rethrown unchanged. Otherwise a retryable error with
     * retries left returns a result built with 9 and saves nothing. When retries are exhausted, or
     * the error is not retryable, the event is saved and null is returned. The retry count is read
     * here but not decremented.
     */
    protected AllatiaResult onKvsException(String eventStr, KvsException pe) {
        if (Allatia.isFromWebService) {
            throw pe;
        }

        if (pe.isRetryAble()) {
            if (log.isDebugEnabled()) {
                log.debug("トランザクションエラー発生しました。残るリトライ回数:" + context.getRetryTimes() + " event:" + eventStr, pe);
            }

            // リトライ
            if (context.getRetryTimes() != 0) {
                return new AllatiaResultImpl(9);
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("リトライ上限超過しました。kvs error code:" + pe.getCode() + " event:" + eventStr);
                }
                whenErrorSaveToDb(eventStr, pe);
            }

        } else {
            whenErrorSaveToDb(eventStr, pe);
        }

        return null;
    }

    /**
     * In web service mode the exception is rethrown wrapped in RuntimeException. Otherwise the
     * event JSON is saved with an errorType and an errorInfo entry; the stack trace goes into
     * errorInfo.
     */
    private void whenErrorSaveToDb(String eventStr, Exception e) {
        if (Allatia.isFromWebService) {
            throw new RuntimeException(e);
        }

        if (log.isErrorEnabled()) {
            log.error("異常発生しましたので、イベントデータを退避します。event:" + eventStr, e);
        }

        try {
            Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(2);
            errorMap.put("errorType", StateEngineException.getErrorKindFromException(e).getErrorKind());
            errorMap.put("errorInfo", Throwables.getStackTraceAsString(e));
            PersistService.saveEventData(context, eventStr, errorMap);
        } catch (Exception xe) {
            if (log.isErrorEnabled()) {
                log.error("イベントデータを退避失敗しました。event:" + eventStr, xe);
            }

            // 処理続ける
        }
    }
}
