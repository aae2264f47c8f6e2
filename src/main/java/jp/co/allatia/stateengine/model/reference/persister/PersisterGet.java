/*
 * Evaluates each argument reference against the context, then looks up persisted data for the
 * configured id through PersistService, passing on the first two argument values. The context is
 * cast to CallContext, so this reference works only when it is run with one.
 */
package jp.co.allatia.stateengine.model.reference.persister;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.persist.PersistService;

/**
 * persisterの値を参照するReferenceクラス
 *
 * @param <C> コンテキストの型
 */
public class PersisterGet<C> implements Inference<C> {

	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = 3310738365566135793L;

	/**
	 * 参照する対象のID
	 */
	private String id;

	/**
	 * 必要な引数
	 */
	private Inference<C>[] args;

	/**
	 * コンストラクタ
	 *
	 * @param id 参照する対象のID
	 * @param args 必要な引数
	 */
	public PersisterGet(String id,Inference<C>[] args) {
		super();
		this.id = id;
		this.args = args;
	}

	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#execute(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object execute(C context) {
		Object[] argList = null;
	 	// Every argument is evaluated in array order, including any past the second, so side
	 	// effects of later arguments still happen.
	 	argList = new Object[args.length];
		for(int i = 0 ;i < args.length;i++) {
			argList[i] = args[i].execute(context);
		}
		// At least two arguments are required; with fewer, reading argList throws
		// ArrayIndexOutOfBoundsException before PersistService is reached.
		return PersistService.getPersisterData((CallContext)context, id, argList[0], argList[1]);
	}

	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#getReturnTypeKey()
	 */
	@Override
	public String getReturnTypeKey() {
		String keylist = "";
		for(Inference inte :args) {
			keylist = "_" + inte.getReturnTypeKey();
		}
		return getClass().getSimpleName() + "_" + keylist;
	}

	/* (非 Javadoc)
	 * @see jp.co.allatia.stateengine.model.Inference#getId()
	 */
	@Override
	public String getId() {
		return id;
	}

}
