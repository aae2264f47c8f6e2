/*
 * Records each rejected event as a new entity with a Datastore-assigned id, taking only "data" and
 * "dataType" from the map. It writes directly to the client, outside the thread's transaction, and
 * get and head throw.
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

public class IllegalEventStoreDao extends AbstractGcpDao {

	private static final Logger log = LogManager.getLogger(IllegalEventStoreDao.class);
	private static final String storeDef = "illegalEventDataStore.properties";

	@Get
	public Map<String,Object> get(List pk,Object lifetime) {
		throw new UnsupportedOperationException();
	}

	@Put
	public void put(List key,Object lifetime, Map<String,Object> value){

		if(log.isDebugEnabled()){
			log.debug(this.getClass().getSimpleName()+" put: value:「"+ObjectUtils.toString(value)+"」");
		}

		Key taskKey = datastore.allocateId(keyFactory.newKey());

		// A missing "data" entry is stored as "", but a missing "dataType" throws
		// NullPointerException, because toString is called on it directly.
		Entity entity = Entity.newBuilder(taskKey)
				.set("value", StringValue.newBuilder(ObjectUtils.toString(value.get("data"))).setExcludeFromIndexes(true).build())
				.set("dataType", StringValue.of(value.get("dataType").toString()))
				.set("errorType",StringValue.of(""))
				.set("errorInfo", StringValue.of(""))
				.set(TIMESTAMP, Timestamp.now())
				.set(FLAG, StringValue.of("0"))
				.build();

		// A direct write, so it does not wait for endTransaction's commit.
		datastore.put(entity);

	}

	public boolean head(List pklist, Object lifetime) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected String getStoreDef() {
		return storeDef;
	}

	public String getSchema(){
		return "event";
	}

}
