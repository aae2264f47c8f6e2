/*
 * Evaluates the argument inferences, creates a new instance of clazz, and calls on it the method
 * that MethodHolder.getDslNameMethod resolves from clazz, name and methodName. It then stores the
 * instance in the context's read store under name. The called method's return value is dropped,
 * and the work that method does on the instance is what gets stored.
 */
package jp.co.allatia.stateengine.model.datom.read;

import java.lang.reflect.Method;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Read;
import jp.co.allatia.stateengine.util.MethodHolder;
import jp.co.allatia.stateengine.util.ReflectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CursorRead
 *
 */
public class CursorRead implements Read<CallContext<Object>> {

    private static final long serialVersionUID = -828069175560833268L;

    private static final Logger log = LogManager.getLogger(CursorRead.class);

    /**
     * Used as the key in the read store and as part of the method lookup.
     */
    private String name;

    protected Class<?> clazz;

    protected String methodName;

    protected Inference<CallContext<Object>>[] args;


    /**
     * @param name       Read名
     * @param clazz      クラス (e.g. Animal.class)
     * @param methodName メソッド構成要素
     * @param args       メソッド引数
     */
    public CursorRead(String name, Class<?> clazz, String methodName, Inference<CallContext<Object>>[] args) {
        this.name = name;
        this.clazz = clazz;
        this.methodName = methodName;
        this.args = args;

    }

    /**
     * Readを評価し、生成したオブジェクトをreadStoreに保存します。
     *
     * @param context
     * @return 常にnull
     */
    @Override
    public Object execute(CallContext<Object> context) {
        if (log.isDebugEnabled()) log.debug("    read評価します。read:" + name);

        // メソッドの引数を評価
        Object[] argList = null;

        // With null args, argList stays null and is passed as null to ReflectUtils.invoke.
        // Otherwise all arguments are evaluated, in array order, before the instance is created.
        if (args != null) {
            argList = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                argList[i] = args[i].execute(context);
            }
        }

        //インスタンス生成
        Object readObj = ReflectUtils.newInstance(clazz);
        // 実行
        ReflectUtils.invoke(getClassMethod(), readObj, argList);

        // The read store is created on first use, so a context needs no store before its first
        // read.
        if (context.getReadStore() == null) {
            context.createReadStore();
        }
        // readStore保存
        context.getReadStore().put(name, readObj);

        if (log.isDebugEnabled()) log.debug("    read評価しました。read:" + name);

        return null;
    }

    @Override
    public String getId() {
        return this.name;
    }

    /**
     * 呼出し先メソッドを取得します。
     */
    private Method getClassMethod() {
        return MethodHolder.getDslNameMethod(clazz, name, methodName);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public String getReturnTypeKey() {
        // For name "r1" this gives "CursorRead_r1".
        return this.getClass().getSimpleName() + "_" + this.getId();
    }
}
