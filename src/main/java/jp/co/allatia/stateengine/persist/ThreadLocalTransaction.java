/*
 * Keeps one Datastore transaction per thread: getThreadInstance creates the holder on a thread's
 * first call and returns that same holder afterwards. txn stays null until setTxn is called on
 * that thread.
 */
package jp.co.allatia.stateengine.persist;

import com.google.cloud.datastore.Transaction;

/**
 * DatastoreTransactionを管理するクラス .
 *
 */
public class ThreadLocalTransaction {

	private static ThreadLocal<ThreadLocalTransaction> threadLocalInstance = new ThreadLocal<ThreadLocalTransaction>();
	
	private Transaction txn;

	private ThreadLocalTransaction(){
	}

	public static ThreadLocalTransaction getThreadInstance() {
		ThreadLocalTransaction instance = threadLocalInstance.get();
		if(null == instance){
			instance = new ThreadLocalTransaction();
			threadLocalInstance.set(instance);
		}
		return instance;
	}

	public Transaction getTxn() {
		return txn;
	}

	/**
	 * Overwrites any earlier transaction without committing or rolling it back.
	 */
	public void setTxn(Transaction txn) {
		this.txn = txn;
	}

}
