/*
 * Shared base for the Datastore-backed persisters below. The constructor reads a properties file
 * named by the subclass and takes kind, namespace, project and retry count from it. It then builds
 * the Datastore client, a key factory and a Kryo instance, which subclasses use in get, head and
 * put. endTransaction commits the txn field that beginTransaction sets, so the two must be called
 * in that order. toJasonStr gives subclasses a JSON form of any value, with a plain string
 * fallback.
 */
package jp.co.allatia.stateengine.persist;

import com.esotericsoftware.kryo.Kryo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreException;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.KeyFactory;
import com.google.cloud.datastore.Transaction;

import de.javakaffee.kryoserializers.SynchronizedCollectionsSerializer;
import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import jp.co.allatia.stateengine.util.PropertiesHolder;
import jp.co.allatia.stateengine.util.PropertiesUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractGapDao implements Persistence {
    private static final Logger log = LogManager.getLogger(AbstractGapDao.class);

    protected Datastore datastore;
    protected KeyFactory keyFactory;
    /**
     * One Kryo instance per DAO, shared by every call that serialises or deserialises through this
     * object.
     */
    protected Kryo kryo = new Kryo();
    protected Transaction txn;
    protected String kind;
    protected String namespace;
    protected String projectId;
    /**
     * Stays 0 unless configured, and with 0 endTransaction makes a single commit attempt.
     */
    protected int retryTimes;

    /**
     * getStoreDef runs here before subclass fields are initialised, which works because each
     * subclass returns a static final constant.
     */
    public AbstractGapDao() {
        // A non-empty CONF variable names the directory holding the store file. Otherwise the file
        // is read from the classpath root. A missing resource is skipped without error, leaving
        // loadConf with whatever properties are already loaded.
        if (StringUtils.isNotEmpty(System.getenv().get("CONF"))) {
            PropertiesUtils.load(System.getenv().get("CONF") + File.separator + getStoreDef());
        } else {
            InputStream in = this.getClass().getResourceAsStream("/" + getStoreDef());

            if (in != null) {
                PropertiesUtils.load(in);
            }
        }
        loadConf();

        // The client comes from the library's default options. The configured projectId only
        // affects the keys that keyFactory builds.
        datastore = DatastoreOptions.getDefaultInstance().getService();

        keyFactory = datastore.newKeyFactory()
                .setKind(kind)
                .setNamespace(namespace).setProjectId(projectId);

        // Adds serializers for the synchronized and unmodifiable collection wrappers, so maps
        // holding them can be written and read back.
        SynchronizedCollectionsSerializer.registerSerializers(kryo);
        UnmodifiableCollectionsSerializer.registerSerializers(kryo);
    }

    private void loadConf() {
        // A per-file map in the thread's PropertiesHolder, keyed by the store file name, wins over
        // the global PropertiesUtils values. In both branches an empty retryTimes leaves the field
        // at 0, and a non-numeric one throws NumberFormatException.
        if (PropertiesHolder.getThreadInstance().getPropertyFileMap().containsKey(getStoreDef())) {
            kind = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("kind");
            namespace = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("namespace");
            projectId = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("projectId");
            String retry = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(getStoreDef()).get("retryTimes");
            if (StringUtils.isNotEmpty(retry)) {
                retryTimes = Integer.valueOf(retry);
            }
        } else {
            kind = PropertiesUtils.getProperty("kind");
            namespace = PropertiesUtils.getProperty("namespace");
            projectId = PropertiesUtils.getProperty("projectId");
            String retry = PropertiesUtils.getProperty("retryTimes");
            if (StringUtils.isNotEmpty(retry)) {
                retryTimes = Integer.valueOf(retry);
            }
        }
    }

    protected abstract String getStoreDef();

    @Override
    public void beginTransaction() {
        txn = datastore.newTransaction();
    }

    @Override
    public void endTransaction() {
        // Retries the commit up to retryTimes times on DatastoreException
        int retries = retryTimes;
        while (true) {
            // With retryTimes 2 there are at most three commits: failures seen at retries 2 and 1
            // are retried, and a third failure at 0 is rethrown.
            boolean retry = false;
            try {
                txn.commit();
                break;
            } catch (DatastoreException e) {
                if (retries == 0) {
                    throw e;
                }
                retry = true;
                if (log.isDebugEnabled()) {
                    log.debug("persister commit retryします。「" + retries + "」回目");
                }
            } finally {
                // Runs after every attempt that is not retried, so a failed commit leaves no open
                // transaction behind.
                if (!retry && txn.isActive()) {
                    txn.rollback();
                }
            }
            // Reached only after a failed, retried attempt, because success breaks out and the
            // last failure throws first.
            --retries;
        }
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    /**
     * java.time values are written as ISO-8601 strings rather than numbers. On a serialisation
     * error the method logs and returns toString, which is an empty string for null.
     */
    public String toJasonStr(Object object) {
        ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            if (log.isErrorEnabled()) {
                log.error("json文字列変換失敗", e);
            }
            return ObjectUtils.toString(object);
        }
    }
}
