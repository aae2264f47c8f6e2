/*
 * Records one effector call per put as a new entity with a Datastore-assigned id, ignoring the key
 * and lifetime arguments. It writes straight to the client, outside the thread's transaction, so
 * the record is stored even if endTransaction never commits; get and head throw.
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

public class EffectorDataStoreDao extends AbstractGcpDao {

	private static final Logger log = LogManager.getLogger(EffectorDataStoreDao.class);
	private static final String storeDef = "effectorDataStore.properties";

	@Get
	public Map<String,Object> get(List pk,Object lifetime) {
		throw new UnsupportedOperationException();
	}

	@Put
	public void put(List key,Object lifetime, Map<String,Object> value){

		if(log.isDebugEnabled()){
			log.debug(this.getClass().getSimpleName()+" put: value:「"+ObjectUtils.toString(value)+"」");
		}

		// allocateId turns the incomplete key into a complete one with a new numeric id, so
		// repeated puts never overwrite each other.
		Key taskKey = datastore.allocateId(keyFactory.newKey());

		// A missing "args" or "effectorName" entry is stored as "". Error fields start empty and
		// flag starts at "0".
		Entity entity = Entity.newBuilder(taskKey)
				.set("args", StringValue.newBuilder(ObjectUtils.toString(value.get("args"))).setExcludeFromIndexes(true).build())
				.set("effectorName", StringValue.newBuilder(ObjectUtils.toString(value.get("effectorName"))).setExcludeFromIndexes(true).build())
				.set("errorType",StringValue.of(""))
				.set("errorInfo", StringValue.of(""))
				.set(TIMESTAMP, Timestamp.now())
				.set(FLAG, StringValue.of("0"))
				.build();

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
		return "effector";
	}

}
