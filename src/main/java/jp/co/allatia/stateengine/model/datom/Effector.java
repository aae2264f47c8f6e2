package jp.co.allatia.stateengine.model.datom;

import java.lang.reflect.Method;
import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;

/**
 * 作用子
 */
public interface Effector<C> extends Datom, Inference<C> {
    
    /**
     * 起因クラスから作用対象クラスを生成して取得する
     *
     * @param context コンテキスト
     * @return 作用対象クラスのインスタンス
     */
    public Object getObject(CallContext<Object> context);
    
    /**
     * 作用を行うメソッドを取得する
     *
     * @return 作用を行うメソッド
     */
    public Method getMethod();
    
    /**
     * メソッドのDSL名を取得する
     *
     * @return メソッドのDSL名
     */
    public String getMethodDslName();
    
    /**
     * 起因クラスを取得する
     *
     * @return 起因クラス
     */
    public Class<?> getClazz();
    
    /**
     * メソッド実引数を作成する
     *
     * @param context コンテキスト
     * @return メソッド実引数
     */
    public Map<String, Object> createRealField(CallContext<Object> context);

}
