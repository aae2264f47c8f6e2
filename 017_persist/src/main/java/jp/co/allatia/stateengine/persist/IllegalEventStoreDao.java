/*
 * Records events in Cloud Datastore as new entities, each under a freshly allocated id and written
 * through the thread's current transaction. Only put is supported; get and head throw
 * UnsupportedOperationException. The map's "data" entry is stored unindexed as "value", and its
 * "dataType" entry is stored indexed as "dataType", with empty error fields, a timestamp and flag
 * "0".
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
 * イベント永続化:DataStore用実装。
 */
public class IllegalEventStoreDao  extends AbstractGcpDao {

	private static final Logger log = LogManager.getLogger(IllegalEventStoreDao.class);

	private static final String storeDef = "illegalEventDataStore.properties";

	@SuppressWarnings("unchecked")
	@Override
	@Get
	public Map<String, Object> get(List pk, Object lifetime) {

		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("unchecked")
	@Override
	@Put
	public void put(List key, Object lifetime, Map<String, Object> value) {

		if (log.isDebugEnabled()) {
			log.debug(this.getClass().getSimpleName() + " put: value:「"+ ObjectUtils.toString(value) + "」");
		}

    	// A new id on each call means each put adds a record. The key and lifetime arguments are
    	// ignored.
    	Key taskKey = datastore.allocateId(keyFactory.newKey());
		Entity entity = ThreadLocalTransaction.getThreadInstance().getTxn().get(taskKey);

		// A missing "data" entry is stored as "". dataType is read with toString(), so a map
		// without "dataType" throws NullPointerException before anything is written.
		Entity newEntity = Entity.newBuilder(taskKey)
				.set("value", StringValue.newBuilder(ObjectUtils.toString(value.get("data")))
						.setExcludeFromIndexes(true).build())
				.set("dataType", StringValue.of(value.get("dataType").toString()))
				.set("errorType", StringValue.of(""))
				.set("errorInfo", StringValue.of(""))
				.set("timestamp", Timestamp.now())
				.set("flag", StringValue.of("0"))
				.build();

		// Insert when the transaction sees no entity under the new key, otherwise update it.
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
		return "event";
	}
}
