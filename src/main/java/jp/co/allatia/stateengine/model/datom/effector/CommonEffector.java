/*
 * Builds a fresh instance of clazz, fills its fields from the results of the Inference objects in
 * fieldValue, and invokes on it the method that MethodHolder.getPostMethod resolves from clazz, id
 * and methodDslName. getObjectWithFieldValue and createRealField share the same per-entry steps:
 * look up the field by DSL name, evaluate the inference against the call context, and convert
 * numeric or date values to the field's type. The first writes the values into the object, while
 * the second collects them in a map. Only configuration is kept between calls, so every execute
 * works on a new object.
 */
package jp.co.allatia.stateengine.model.datom.effector;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Effector;
import jp.co.allatia.stateengine.util.MethodHolder;
import jp.co.allatia.stateengine.util.NumberUtils;
import jp.co.allatia.stateengine.util.ReflectUtils;
import jp.co.allatia.stateengine.util.TypeUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * エフェクタ
 *
 */
public class CommonEffector implements Effector<CallContext<Object>> {

    private static final Logger log = LogManager.getLogger(CommonEffector.class);

    /**
     * SerialVersion
     */
    private static final long serialVersionUID = -6923455157919281151L;

    /**
     * Serves as the log label and, together with clazz, as part of every MethodHolder lookup for
     * the post method and the DSL-named fields.
     */
    protected String id;

    /**
     * 適用クラス (ex. Animal.class)
     */
    protected Class<?> clazz;

    /**
     * 適用メソッド (ex. run)
     */
    protected String methodDslName;


    /**
     * 適用フィールド
     */
    protected Map<String, Inference> fieldValue;


    public CommonEffector(String id, Class<?> clazz, String methodDslName, Map<String, Inference> fieldValue) {
        this.id = id;
        this.clazz = clazz;
        this.methodDslName = methodDslName;
        this.fieldValue = fieldValue;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        if (log.isDebugEnabled()) {
            log.debug("    エフェクタ評価します。エフェクタ:「" + this.id + "」");
        }

        // getMethod() is evaluated before getObjectWithFieldValue, so the method is resolved
        // before any inference runs; the invoked method's return value is passed back unchanged.
        Object ret = ReflectUtils.invoke(getMethod(), getObjectWithFieldValue(context), null);

        if (log.isDebugEnabled()) {
            log.debug("    エフェクタ評価終了します。エフェクタ:「" + this.id + "」");
        }
        return ret;
    }

    public Object getObjectWithFieldValue(CallContext<Object> context) {
        // A new instance is made on each call; when fieldValue is null it is returned with no
        // field set.
        Object o = ReflectUtils.newInstance(clazz);

        // フィールドの設定
        if (fieldValue != null) {
            for (Map.Entry<String, Inference> entry : fieldValue.entrySet()) {

                Field field = MethodHolder.getDslNameField(clazz, id, entry.getKey());

                if (log.isTraceEnabled()) log.trace("フィールド：「" + field.getName() + "」 型：" + field.getType().getSimpleName());

                Object value = entry.getValue().execute(context);
                // A null result leaves the field as the new instance holds it and only logs the
                // inference's id at debug level.
                if (value != null) {
                    if (log.isTraceEnabled()) log.trace("フィールド値：" + value);
                    // Conversion is tried only when the classes differ. For example, an Integer
                    // field with a Long value 5L passes the number test on both sides and goes to
                    // TypeConverter with Integer as the target. A String value for an Integer
                    // field matches neither branch and is set as it is.
                    if (field.getType() != value.getClass()) {
                        if ((Number.class.isAssignableFrom(field.getType()) || NumberUtils.isPrimitiveNumberClazz(field.getType())) && (Number.class.isAssignableFrom(value.getClass()) || NumberUtils.isPrimitiveNumberClazz(value.getClass()))) {
                            value = TypeConverter.convert(value).to(field.getType());
                        } else if (TypeUtils.isDateClass(field.getType()) && TypeUtils.isDateClass(value.getClass())) {
                            value = TypeConverter.convert(value).to(field.getType());
                        }
                    }
                    ReflectUtils.set(field, o, value);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("取れない:" + entry.getValue().getId());
                    }
                }
            }
        }
        return o;
    }

    @Override
    public Object getObject(CallContext<Object> context) {
        // Unlike getObjectWithFieldValue, no inference is evaluated and no field is set.
        return ReflectUtils.newInstance(clazz);
    }

    @Override
    public Map<String, Object> createRealField(CallContext<Object> context) {
        // Returns null when fieldValue is null but an empty map when it is empty. Entries whose
        // inference yields null are left out of the map, and keys stay the DSL field names rather
        // than the Java field names.
        if (fieldValue != null) {
            Map<String, Object> realFieldValue = Maps.newHashMap();
            for (Map.Entry<String, Inference> entry : fieldValue.entrySet()) {

                Field field = MethodHolder.getDslNameField(clazz, id, entry.getKey());

                if (log.isTraceEnabled()) log.trace("フィールド：「" + field.getName() + "」 型：" + field.getType().getSimpleName());

                Object value = entry.getValue().execute(context);
                if (value != null) {
                    if (log.isTraceEnabled()) log.trace("フィールド値：" + value);
                    if (field.getType() != value.getClass()) {
                        if ((Number.class.isAssignableFrom(field.getType()) || NumberUtils.isPrimitiveNumberClazz(field.getType())) && (Number.class.isAssignableFrom(value.getClass()) || NumberUtils.isPrimitiveNumberClazz(value.getClass()))) {
                            value = TypeConverter.convert(value).to(field.getType());
                        } else if (TypeUtils.isDateClass(field.getType()) && TypeUtils.isDateClass(value.getClass())) {
                            value = TypeConverter.convert(value).to(field.getType());
                        }
                    }
                    realFieldValue.put(entry.getKey(), value);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("取れない:" + entry.getValue().getId());
                    }
                }
            }
            return realFieldValue;
        }

        return null;
    }

    @Override
    public Method getMethod() {
        return MethodHolder.getPostMethod(clazz, id, methodDslName);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getReturnTypeKey() {
        // No separator is added, so id "e1" gives "CommonEffectore1", unlike the underscore form
        // used by the other classes here.
        return getClass().getSimpleName() + getId();
    }

    @Override
    public Class<?> getClazz() {
        return clazz;
    }

    @Override
    public String getMethodDslName() {
        return methodDslName;
    }

}
