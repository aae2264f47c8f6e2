/*
 * Base for the Datastore-backed stores: init loads a properties file named by the subclass's
 * getStoreDef and reads kind, namespace and projectId from it. It then builds the Datastore client
 * and a KeyFactory bound to those three values. Subclass writes go into a per-thread transaction
 * held by ThreadLocalTransaction, so callers call beginTransaction before any put and
 * endTransaction afterwards to commit. Commit failures surface as KvsException, flagged retryable
 * by isRetryAble.
 */
package jp.co.allatia.stateengine.persist;

import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreException;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.KeyFactory;

import java.io.File;
import java.io.InputStream;

import jp.co.allatia.stateengine.exceptions.KvsException;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractGcpDao {

    private static final String KIND = "kind";
    private static final String NAMESPACE = "namespace";
    private static final String PROJECT_ID = "projectId";
    protected static final String TIMESTAMP = "timestamp";
    protected static final String VALUE = "value";
    protected static final String LIFETIME = "lifetime";
    protected static final String FLAG = "flag";

    protected Datastore datastore;
    protected KeyFactory keyFactory;
    protected String kind;
    protected String namespace;
    protected String projectId;

    public void init() {
        // A non-empty CONF environment variable names the directory holding the file; otherwise
        // the file is read from the classpath root and skipped if absent.
        if (StringUtils.isNotEmpty(System.getenv().get("CONF"))) {
            PropertiesUtils.load(System.getenv().get("CONF") + File.separator + getStoreDef());
        } else {
            InputStream in = this.getClass().getResourceAsStream("/" + getStoreDef());
            if (in != null) {
                PropertiesUtils.load(in);
            }
        }
        // Must run after the file is loaded and before the KeyFactory is built, because the
        // factory takes the three values read here.
        loadConf();

        datastore = DatastoreOptions.getDefaultInstance().getService();
        keyFactory = datastore.newKeyFactory().setKind(kind).setNamespace(namespace).setProjectId(projectId);
    }

    private void loadConf() {
        kind = PropertiesUtils.getProperty(KIND);
        namespace = PropertiesUtils.getProperty(NAMESPACE);
        projectId = PropertiesUtils.getProperty(PROJECT_ID);
    }

    protected abstract String getStoreDef();

    public void beginTransaction() {
        ThreadLocalTransaction.getThreadInstance().setTxn(datastore.newTransaction());
    }


    /**
     * If commit throws, the transaction may still be active, so the finally block rolls it back;
     * rollback errors are swallowed so the KvsException from commit is what propagates.
     */
    public void endTransaction() {
        try {
            ThreadLocalTransaction.getThreadInstance().getTxn().commit();
        } catch (DatastoreException e) {
            KvsException ke = new KvsException(e.getCode(), e);
            ke.setRetryAble(isRetryAble(e.getCode()));
            throw ke;
        } finally {
            if(ThreadLocalTransaction.getThreadInstance().getTxn().isActive()) {
                try {
                    ThreadLocalTransaction.getThreadInstance().getTxn().rollback();
                } catch (DatastoreException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Codes 13, 9, 7, 8 and 16 are not retryable; every other code, including 0, is retryable.
     */
    public boolean isRetryAble(int code) {
        return code != 13 && code != 9 && code != 7 && code != 8 && code != 16;
    }

    public String getTableName() {
        return kind;
    }

}
