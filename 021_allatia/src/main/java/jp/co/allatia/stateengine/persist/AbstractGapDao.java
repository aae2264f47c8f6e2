/*
 * Base class for Datastore-backed persistence classes. The constructor loads a properties file
 * named by the subclass's getStoreDef() and reads kind, namespace and projectId from it. It then
 * builds a Datastore client and a KeyFactory scoped to those three values, and registers Kryo
 * serializers for wrapped collections. The txn field is shared by the transaction methods, so
 * beginTransaction has to run before endTransaction, which commits and then rolls back only if the
 * transaction is still active.
 */
package jp.co.allatia.stateengine.persist;

import com.esotericsoftware.kryo.Kryo;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.KeyFactory;
import com.google.cloud.datastore.Transaction;

import de.javakaffee.kryoserializers.SynchronizedCollectionsSerializer;
import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import jp.co.allatia.stateengine.persist.util.PropertiesUtils;
import jp.co.allatia.stateengine.util.PropertiesHolder;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractGapDao  implements Persistence {

	protected  Datastore datastore;
	protected  KeyFactory keyFactory;
	protected Kryo kryo = new Kryo();
	protected Transaction txn;
	protected String kind;
	protected String namespace;
	protected String projectId;

    public AbstractGapDao() {
    	// With CONF set, the file is read from that directory: CONF=/opt/conf and a store
    	// definition of gap.properties give /opt/conf/gap.properties with a Unix separator.
    	// Otherwise the file comes from the classpath root and is skipped silently if it is
    	// absent.
    	if(StringUtils.isNotEmpty(System.getenv().get("CONF"))){
    		PropertiesUtils.load(System.getenv().get("CONF")+File.separator + getStoreDef());
    	} else {
    		InputStream in = this.getClass().getResourceAsStream( "/" + getStoreDef() );
    		if(in!=null)
    			PropertiesUtils.loadFromStream(in);
    	}
    	// This has to follow loading and come before the KeyFactory is built, because the factory
    	// uses the kind, namespace and projectId set here.
    	loadConf();
		datastore = DatastoreOptions.getDefaultInstance().getService();
		keyFactory = datastore.newKeyFactory().setKind(kind).setNamespace(namespace).setProjectId(projectId);
		// These let Kryo handle the JDK's synchronized and unmodifiable collection wrapper types.
		SynchronizedCollectionsSerializer.registerSerializers(kryo);
		UnmodifiableCollectionsSerializer.registerSerializers(kryo);


    }
	private void loadConf(){
		// A per-thread entry for this store definition takes precedence over the values in the
		// shared PropertiesUtils store.
		if(PropertiesHolder.getThreadInstance().getPropertyFileMap().containsKey(getStoreDef())){
			kind = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("kind");
			namespace = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("namespace");
			projectId = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("projectId");
		} else {
			kind = PropertiesUtils.getProperty("kind");
			namespace = PropertiesUtils.getProperty("namespace");
			projectId = PropertiesUtils.getProperty("projectId");
		}

	}

	/**
	 * This is called from the base constructor before subclass fields are initialized, so an
	 * implementation must not depend on instance state.
	 */
	protected abstract String getStoreDef();


	@Override
	public void beginTransaction() {
		 txn = datastore.newTransaction();
	}

	@Override
	public void endTransaction() {
		txn.commit();
        if (txn.isActive()) {
            txn.rollback();
        }
	}

}
