/*
 * Calls a static method and returns its result. The method is looked up by
 * MethodHolder.getFunctionMethod from clazz and methodDslName on every execute, and its argument
 * values come from evaluating args against the call context through Operation.getOperationArgs
 * with paramTypes.
 */
package jp.co.allatia.stateengine.model.datom.function;

import java.lang.reflect.Method;
import java.util.Arrays;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.command.Operation;
import jp.co.allatia.stateengine.util.MethodHolder;
import jp.co.allatia.stateengine.util.ReflectUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Function
 *
 */
public class FunctionInvoker implements Inference<CallContext<Object>> {

    // SerialVersion
    private static final long serialVersionUID = 2966488408450006255L;

    // クラス
    protected Class<?> clazz;

    // メソッドDSL名
    protected String methodDslName;

    // 引数
    protected Inference<CallContext<Object>>[] args;

    // 引数の型
    protected Class[] paramTypes;

    public FunctionInvoker(Class<?> clazz, String methodDslName, Inference[] args, Class[] paramTypes) {
        this.clazz = clazz;
        this.methodDslName = methodDslName;
        this.args = args;
        this.paramTypes = paramTypes;
    }

    @Override
    public Object execute(CallContext<Object> context) {

        Method method = MethodHolder.getFunctionMethod(clazz, methodDslName);

        // isNotEmpty is false both for a null args and for a zero-length one, so either case
        // invokes the method with no arguments.
        if (ArrayUtils.isNotEmpty(args)) {

            Object[] argList = Operation.getOperationArgs(paramTypes, args, context);

            return ReflectUtils.invokeStatic(method, argList);
        } else {
            return ReflectUtils.invokeStatic(method);
        }
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public String getReturnTypeKey() {
        // The key joins the class, the DSL name and the Arrays.toString forms of args and
        // paramTypes, so two invokers share a key only when all four render alike.
        return getClass().getSimpleName() + "_" + clazz + "_" + methodDslName + Arrays.toString(args) + Arrays.toString(paramTypes);
    }

}
