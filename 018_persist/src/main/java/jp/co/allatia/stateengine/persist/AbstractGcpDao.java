/*
 * Base for the Datastore-backed stores: an instance initializer creates a Datastore client, and
 * init loads a properties file named by the subclass's getStoreDef to read kind, namespace and
 * project id, then builds the key factory from them. beginTransaction puts a new transaction into
 * the calling thread's ThreadLocalTransaction, and endTransaction commits that same thread's
 * transaction. So init must run before any key is made, and both transaction calls must run on one
 * thread in that order.
 */
package jp.co.allatia.stateengine.persist;

import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreException;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.KeyFactory;
import com.google.cloud.datastore.Transaction;

import java.io.File;
import java.io.InputStream;

import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.StringUtils;

/**
 * DatastoreAPIに関する抽象インターフェース定義抽象クラス
 *
 */
public abstract class AbstractGcpDao implements Persistence {

	private static final String KIND = "kind";
	private static final String NAMESPACE = "namespace";
	private static final String PROJECT_ID = "projectId";
	protected static final String TIMESTAMP = "timestamp";
	protected static final String VALUE = "value";
	protected static final String LIFETIME = "lifetime";
	protected static final String FLAG = "flag";

	protected Datastore datastore;
	protected KeyFactory keyFactory;

	protected Transaction txn;

	/** DB Info */
	protected String kind;
	protected String namespace;
	protected String projectId;

	{
		// Runs before the constructor body, so every subclass instance has a client built from the
		// environment's default credentials and project.
		datastore = DatastoreOptions.getDefaultInstance().getService();
	}

	public AbstractGcpDao() {
		super();
	}

	/* (非 Javadoc)
	* @see jp.co.allatia.stateengine.persist.Persistence#init()
	*/
	public void init() {
		// A non-empty CONF names a directory, e.g. CONF=/etc/se with DatastoreDao reads
		// /etc/se/persisterDataStore.properties. Otherwise the file is looked up at the classpath
		// root, and loading is skipped if it is absent.
		if(StringUtils.isNotEmpty(System.getenv().get("CONF"))){
			PropertiesUtils.load(System.getenv().get("CONF")+File.separator+getStoreDef());
		}else{
			InputStream in = this.getClass().getResourceAsStream("/"+getStoreDef());
			if(in != null){
				PropertiesUtils.load(in);
			}
		}
		loadConf();
		// keyFactory stays null until this line, so keys can only be made after init.
		keyFactory = datastore.newKeyFactory().setKind(kind).setNamespace(namespace).setProjectId(projectId);
	}

	private void loadConf() {
		kind = PropertiesUtils.getProperty(KIND);
		namespace = PropertiesUtils.getProperty(NAMESPACE);
		projectId = PropertiesUtils.getProperty(PROJECT_ID);
	}

	protected abstract String getStoreDef();

	/* (非 Javadoc)
	* @see jp.co.allatia.stateengine.persist.Persistence#beginTransaction()
	*/
	public void beginTransaction() {
		ThreadLocalTransaction.getThreadInstance().setTxn(datastore.newTransaction());
	}

	/* (非 Javadoc)
	* @see jp.co.allatia.stateengine.persist.Persistence#endTransaction()
	*/
	public void endTransaction() {
		try{
			ThreadLocalTransaction.getThreadInstance().getTxn().commit();
		}finally{
			// Still active here only if commit threw, so the failed transaction is rolled back.
			if(ThreadLocalTransaction.getThreadInstance().getTxn().isActive()){
				try{
					ThreadLocalTransaction.getThreadInstance().getTxn().rollback();
				}catch(DatastoreException e){
					// ロールバック失敗は無視する
				}
			}
		}

	}

	@Override
	public String getTableName() {
		return kind;
	}

}
