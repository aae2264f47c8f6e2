/*
 * Records effector calls in Cloud Datastore as new entities, each under a freshly allocated id and
 * written through the thread's current transaction. Only put is supported; get and head throw
 * UnsupportedOperationException. Each record carries the effector name and its arguments as
 * unindexed strings, along with empty error fields, a timestamp and flag "0".
 */
package jp.co.allatia.stateengine.persist;

import com.google.cloud.Timestamp;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.StringValue;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Put;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * エフェクター永続化:DataStore用実装。
 */
public class EffectorDataStoreDao extends AbstractGcpDao {

	private static final Logger log = LogManager.getLogger(EffectorDataStoreDao.class);

	private static final String storeDef = "effectorDataStore.properties";

	@SuppressWarnings("unchecked")
	@Override
	@Get
	public Map<String, Object> get(List pk, Object lifetime) {

		// Reading records back is not supported by this store.
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("unchecked")
	@Override
	@Put
	public void put(List key, Object lifetime, Map<String, Object> value) {

		if (log.isDebugEnabled()) {
			log.debug(this.getClass().getSimpleName() + " put: value:「"+ ObjectUtils.toString(value) + "」");
		}

    	// allocateId gives the incomplete key a new id, so each put creates a separate record. The
    	// key and lifetime arguments are ignored.
    	Key taskKey = datastore.allocateId(keyFactory.newKey());
		Entity entity = ThreadLocalTransaction.getThreadInstance().getTxn().get(taskKey);

		// Missing "args" or "effectorName" entries become "" through ObjectUtils.toString. The
		// error fields start empty and the flag starts at "0".
		Entity newEntity = Entity.newBuilder(taskKey)
				.set("args", StringValue.newBuilder(ObjectUtils.toString(value.get("args")))
						.setExcludeFromIndexes(true).build())
				.set("effectorName", StringValue.newBuilder(ObjectUtils.toString(value.get("effectorName")))
						.setExcludeFromIndexes(true).build())
				.set("errorType", StringValue.of(""))
				.set("errorInfo", StringValue.of(""))
				.set("timestamp", Timestamp.now())
				.set("flag", StringValue.of("0"))
				.build();

		if (entity == null) {
			ThreadLocalTransaction.getThreadInstance().getTxn().put(newEntity);
		} else {
			ThreadLocalTransaction.getThreadInstance().getTxn().update(entity, newEntity);
		}
	}

	@Override
	public boolean head(List pklist, Object lifetime) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected String getStoreDef() {
		return storeDef;
	}

	@Override
	public String getSchema() {
		return "effector";
	}
}
