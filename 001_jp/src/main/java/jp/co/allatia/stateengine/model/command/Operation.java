package jp.co.allatia.stateengine.model.command;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.util.MethodHolder;
import jp.co.allatia.stateengine.util.NumberUtils;
import jp.co.allatia.stateengine.util.ReflectUtils;
import jp.co.allatia.stateengine.util.TypeUtils;
import jp.co.allatia.stateengine.util.typeconverter.TypeConverter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Calls a method found by class, id and method name through reflection, with arguments produced by
 * evaluating child inferences.
 */
@SuppressWarnings("rawtypes")
public class Operation implements Inference<CallContext<Object>> {

    /** serialVersionUID */
    private static final long serialVersionUID = -3440702966834508799L;

    protected String id;

    protected Class<?> clazz;

    protected String methodName;

    /**
     * Must be index-aligned with paramTypes: argument i is converted toward paramTypes[i].
     */
    protected Inference<CallContext<Object>>[] args;

    protected Class[] paramTypes;



    /**
     * Operationオブジェクトを生成します。
     * @param id ID
     * @param clazz Class
     * @param methodName method name
     * @param args Operation args
     * @param paramTypes Operation param types
     */
    public Operation(String id, Class<?> clazz, String methodName, Inference<CallContext<Object>>[] args, Class[] paramTypes) {
        this.id = id;
        this.clazz = clazz;
        this.methodName = methodName;
        this.args = args;
        this.paramTypes = paramTypes;
    }

    /**
     * ID.
     * @return ID
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Returns the methodName attribute.
     * @return the methodName
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * Returns the args attribute.
     * @return the args
     */
    public Inference<CallContext<Object>>[] getArgs() {
        return args;
    }

    /**
     * Returns the paramTypes attribute.
     * @return the paramTypes
     */
    public Class[] getParamTypes() {
        return paramTypes;
    }

    /**
     * Execute operation.
     * @param context context
     * @return 返り値が有る場合はその値をそれ以外の場合は{@code null}を返す。
     */
    @Override
    public Object execute(final CallContext<Object> context) {
        Object[] argList = getOperationArgs(paramTypes, args, context);

        // Arguments are evaluated before the target object is created, so argument evaluation runs
        // first.
        return ReflectUtils.invoke(getClassMethod(), getObject(context), argList);
    }



    /**
     * Execute operation.
     * @param context Dsl.context
     * @param args args
     * @return 返り値が有る場合はその値をそれ以外の場合は{@code null}を返す。
     */
    public Object execute(CallContext<Object> context, Object[] args) {
        // Uses the given values as they are, with no evaluation or numeric or date conversion.
        return ReflectUtils.invoke(getClassMethod(), getObject(context), args);
    }


    /**
     * Returns instance of operation class.
     * @return instance of operation class
     */
    protected Object getObject(CallContext<Object> context) {
        // Builds a new instance of clazz on every call; subclasses may override this to supply the
        // target another way.
        return ReflectUtils.newInstance(clazz);
    }

    /**
     * Returns a string representation of this object; useful for testing and debugging.
     *
     * @return a String representation of this object.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * Operationで使用するMethodを取得します。
     * @return 実行メソッド
     */
    public Method getClassMethod() {
        // The method is looked up by class, id and name on every call rather than cached in this
        // object.
        return MethodHolder.getDslNameMethod(clazz, id, methodName);
    }



    /**
     * 各引数を評価し、数値型・日付型はパラメータ型に合わせて変換します。
     * @param paramTypes Operation param types
     * @param args Operation args
     * @param context Dsl.context
     * @return Arguments of result of processing for a Operation
     */
    @SuppressWarnings({ "unchecked" })
    public static Object[] getOperationArgs(Class[] paramTypes, Inference<CallContext<Object>>[] args, final CallContext<Object> context) {
        Object[] argList = null;

        // Null or empty args both yield an empty array, never null.
        if (ArrayUtils.isNotEmpty(args)) {
            argList = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Each argument is evaluated against the same context, in order from first to
                // last.
                Object value = args[i].execute(context);

                // Null, Map and List values are passed through without any conversion.
                if (value !=  null && !(value instanceof Map) && !(value instanceof List)) {
                    // Exact class match only; a subclass of the parameter type still goes into the
                    // conversion checks.
                    if (paramTypes[i] != value.getClass()) {
                        // Converts only number to number, such as an Integer value for a long or
                        // Long parameter.
                        if ((Number.class.isAssignableFrom(paramTypes[i]) ||
                             NumberUtils.isPrimitiveNumberClazz(paramTypes[i]) ) &&
                            (Number.class.isAssignableFrom(value.getClass()) ||
                             NumberUtils.isPrimitiveNumberClazz(value.getClass()))) {
                            value = TypeConverter.convert(value).to(paramTypes[i]);

                        } else if (TypeUtils.isDateClass(paramTypes[i]) &&
                                        TypeUtils.isDateClass(value.getClass())) {
                            value = TypeConverter.convert(value).to(paramTypes[i]);
                        }
                    }
                    argList[i] = value;
                } else {
                    argList[i] = value;
                }
            }
        } else {
            argList = new Object[0];
        }
        return argList;
    }

    /**
     * 戻り値を識別するキーを返します。
     * <br>
     * フォーマットは {@code クラス名_ID_メソッド名} とします。
     * <br>
     *
     * @return 戻り値のキー
     */
    @Override
    public String getReturnTypeKey() {
        // For example an Operation with id "a1" and method "sum" gives "Operation_a1_sum"; a
        // subclass puts its own simple name first.
        return getClass().getSimpleName()
                + "_"
                + id
                + "_"
                + methodName;
    }

    /**
     * Class.
     * @return Class
     */
    public Class<?> getClazz() {
        return clazz;
    }
}
