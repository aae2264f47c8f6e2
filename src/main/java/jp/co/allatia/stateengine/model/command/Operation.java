/*
 * Calls a DSL-named method by reflection: each argument inference runs against the call context,
 * results are coerced toward the declared parameter types, and the method is resolved by class, id
 * and method name, then invoked on a fresh instance of the class. Subclasses can change the target
 * object by overriding getObject. The static argument builder is public, so callers can prepare
 * arguments separately and pass them to the two-argument execute.
 */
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
 * オペレーション実行.
 *
 */
public class Operation implements Inference<CallContext<Object>> {

    private static final long serialVersionUID = -3440702966834508799L;

    /**
     * Operator id, used both in method lookup and in the return type key.
     */
    protected String id;
    /**
     * 処理するクラス
     */
    protected Class<?> clazz;
    /**
     * メソッド名
     */
    protected String methodName;
    /**
     * 引数
     */
    protected Inference<CallContext<Object>>[] args;
    /**
     * 引数の型
     */
    protected Class[] paramTypes;

    /**
     * コンストラクタ.
     *
     * @param id        演算子ID
     * @param clazz     メソッドのあるクラス
     * @param methodName メソッド名
     * @param args      引数
     * @param paramTypes 引数のタイプ
     */
    @SuppressWarnings("unchecked")
    public Operation(String id, Class<?> clazz, String methodName, Inference<CallContext<Object>>[] args, Class[] paramTypes) {
        // The arrays are stored by reference; args and paramTypes are read together by index, so
        // paramTypes needs at least as many entries as args.
        this.id = id;
        this.clazz = clazz;
        this.methodName = methodName;
        this.args = args;
        this.paramTypes = paramTypes;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getMethodName() {
        return methodName;
    }

    public Inference<CallContext<Object>>[] getArgs() {
        return args;
    }

    public Class[] getParamTypes() {
        return paramTypes;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        // Arguments are evaluated before the target is created, and the method is looked up
        // through the holder on every call.
        Object[] argList = getOperationArgs(paramTypes, args, context);
        return ReflectUtils.invoke(getClassMethod(), getObject(context), argList);
    }

    /**
     * Skips argument evaluation and coercion, so argList must already match the resolved method's
     * parameters.
     */
    public Object execute(CallContext<Object> context, Object[] argList) {
        return ReflectUtils.invoke(getClassMethod(), getObject(context), argList);
    }

    /**
     * getObject.
     *
     * @param context CallContext<Object>
     * @return Object
     */
    protected Object getObject(CallContext<Object> context) {
        // Creates a new instance on each call, so no instance state carries over between
        // executions unless a subclass overrides this.
        return ReflectUtils.newInstance(clazz);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this,
                ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * 実際にコール可能なメソッドを抽出する.
     *
     * @return コール可能オペレーションクラスメソッド
     */
    public Method getClassMethod() {
        return MethodHolder.getDslNameMethod(clazz, id, methodName);
    }

    /**
     * オペレーション用引数を取得.
     *
     * @return オペレーション用引数
     */
    public static Object[] getOperationArgs(Class[] paramTypes, Inference<CallContext<Object>>[] args, CallContext<Object> context) {
        // Returns null, not an empty array, when args is null or empty.
        Object[] argList = null;
        if (ArrayUtils.isNotEmpty(args)) {
            argList = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Object value =  args[i].execute(context);
                // Null, Map and List results go through without conversion.
                if(value == null || value instanceof Map || value instanceof List){
                    argList[i] = value;
                }else{
                    // オペレーション引数とノードの型が違う場合、可能な場合は変換行う
                    if (paramTypes[i] != value.getClass()) {
                        // Example: parameter type BigDecimal and value Integer 5 both count as
                        // numbers, so 5 becomes BigDecimal 5; any pairing that is neither numeric
                        // nor date on both sides is left unconverted.
                        if ((Number.class.isAssignableFrom(paramTypes[i]) || NumberUtils.isPrimitiveNumberClazz(paramTypes[i]))
                                && (Number.class.isAssignableFrom(value.getClass()) || NumberUtils.isPrimitiveNumberClazz(value.getClass()))) {
                            value = TypeConverter.convert(value).to(paramTypes[i]);
                        } else {
                            // Both sides must be date classes, as judged by the type utility,
                            // before a date conversion is tried.
                            if(TypeUtils.isDateClass(paramTypes[i]) && TypeUtils.isDateClass(value.getClass())){
                                // 日時系の変換
                                value = TypeConverter.convert(value).to(paramTypes[i]);
                            }
                        }
                    }
                    argList[i] = value;
                }
            }
        }
        return argList;
    }

    @Override
    public String getReturnTypeKey(){
        // Joins the runtime class simple name, id and method name with underscores; for example,
        // id op1 and method sum give Operation_op1_sum, while a subclass uses its own simple name.
        return this.getClass().getSimpleName()+"_" + id + "_" + methodName;
    }

    public Class<?> getClazz() {
        return clazz;
    }
}
