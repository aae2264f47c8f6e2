/*
 * Fetches the head entry for a named DSL from PersistService after evaluating each argument
 * reference against the call context and passing on the first two values. Its context type is
 * fixed to CallContext<Object> rather than being generic.
 */
package jp.co.allatia.stateengine.model.reference.persister;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.persist.PersistService;

/**
 * Persisterの先頭のデータを参照するReferenceクラス
 */
public class PersisterHead implements Inference<CallContext<Object>>{

	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = 2677358901799149682L;

	/**
	 * 対象のDSL名
	 */
	private String factDslName;

	/**
	 * 必要な引数
	 */
	private Inference<CallContext<Object>>[] args;

	/**
	 * コンストラクタ
	 *
	 * @param factDslName 対象のDSL名
	 * @param args 必要な引数
	 */
	public PersisterHead(String factDslName,Inference<CallContext<Object>>[] args) {
		super();
		this.factDslName = factDslName;
		this.args = args;
	}

	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#execute(java.lang.Object)
	 */
	@Override
	public Object execute(CallContext<Object> context) {
		Object[] argList = null;
	 	argList = new Object[args.length];
		for(int i = 0 ;i < args.length;i++) {
			// All arguments are evaluated in array order, although only two of them reach
			// PersistService.
			argList[i] = args[i].execute(context);
		}
		// args must hold at least two entries, or reading argList[1] throws
		// ArrayIndexOutOfBoundsException.
		return PersistService.headPersisterData(context,factDslName, argList[0],argList[1]);
	}

	/**
	 * 返り値のタイプキーを返す
	 *
	 * @return 返り値のタイプキー
	 */
	@Override
	public String getReturnTypeKey() {
		String keylist = "";
		for(Inference inte :args) {
			keylist = "_" + inte.getReturnTypeKey();
		}
		return getClass().getSimpleName() + "_" + keylist;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#getId()
	 */
	@Override
	public String getId() {
		// The DSL name also serves as this reference's id.
		return factDslName;
	}
}
