/*
 * Evaluates every configured field Inference against the call context, then passes the persister
 * id and the first two results to PersistService.getPersisterData and returns whatever that call
 * yields. The id also serves as the persister's identity and forms its return-type key. toString
 * dumps all fields by reflection.
 */
package jp.co.allatia.stateengine.model.datom.persister;

import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Persister;
import jp.co.allatia.stateengine.persist.PersistService;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 共有永続化
 * 
 */
public class CommonPersister implements Persister<CallContext<Object>> {

    private static final long serialVersionUID = -9148256012554809227L;

    private static final Logger log = LoggerFactory.getLogger(CommonPersister.class);

    /**
     * 永続化ID
     */
    protected String id;

    /**
     * 項目値
     */
    protected Map<String, Inference> fieldValue;

    /**
     * CommonPersister実装クラスのコンストラクタ。
     * 
     * @param id
     *            永続化ID
     * @param fieldValue
     *            項目値
     */
    public CommonPersister(String id, Map<String, Inference> fieldValue) {
        super();
        this.id = id;
        this.fieldValue = fieldValue;
    }

    /**
     * CommonPersister実装クラスの実行処理。項目値を評価し、PersistServiceから永続化の値を取得します。
     * 
     * @param inputData
     *            CallContext 業務実行Context
     */
    @Override
    public Object execute(CallContext<Object> inputData) {

        if (log.isDebugEnabled()) {
            log.debug("    Persister評価します。Persister:" + this.id);
        }

        /**
         * Persister処理入力値生成
         */
        final Object[] args = new Object[this.fieldValue.size()];
        // Results fill args in the map's iteration order, so which value becomes args[0] and which
        // becomes args[1] depends on the Map implementation given to the constructor.
        int i = 0;
        for (Map.Entry<String, Inference> entry : this.fieldValue.entrySet()) {
            final Object value = entry.getValue().execute(inputData);
            args[i] = value;
            i++;
        }

        // fieldValue needs at least two entries, or indexing args throws
        // ArrayIndexOutOfBoundsException. Every entry is still evaluated above, but only the first
        // two results are passed on.
        final Object ret = PersistService.getPersisterData(inputData, this.id, args[0], args[1]);

        if (log.isDebugEnabled()) {
            log.debug("    Persister評価終了しました。Persister:" + this.id + " Persister値:" + ret);
        }
        return ret;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public String getId() {
        return id;

    }

    @Override
    public String getReturnTypeKey() {
        // For id "save" this gives "CommonPersister_save". A subclass would put its own simple
        // name in front.
        return this.getClass().getSimpleName() + "_" + getId();
    }

}
