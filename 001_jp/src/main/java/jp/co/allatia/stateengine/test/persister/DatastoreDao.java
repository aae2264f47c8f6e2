/*
 * Keeps persisted records in memory: put stores a value map under the string form of the key, get
 * returns it, and head reports whether a stored record's "lifetime" entry matches the given
 * lifetime. All instances share one static map, so data put through one instance is visible to
 * every other for the life of the class. The transaction, init, finish and watch hooks do nothing.
 */
package jp.co.allatia.stateengine.test.persister;

import com.google.common.collect.Maps;

import java.util.Map;

import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Head;
import jp.co.allatia.stateengine.annotation.Put;
import jp.co.allatia.stateengine.persist.Persistence;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatastoreDao implements Persistence {

	private static final Logger log = LoggerFactory.getLogger(DatastoreDao.class);
	/**
	 * Keyed by pk.toString(), so two key objects with equal string forms share one entry, and a
	 * later put replaces the earlier map.
	 */
	public static Map<String,Map<String,Object>> valueMap = Maps.newHashMap();


	@Override
	@Get
	public Map<String, Object> get(final Object pk, final Object lifetime) {
		// pk must be non-null because toString() is called while building the log message, before
		// the lookup; the lifetime argument plays no part in the result.
		log.debug("■PersisterDao get:" + pk.toString() + "pk: " +  pk.toString() +" lifetime:" + lifetime);
		Map<String, Object> ret = valueMap.get(pk.toString());
		if (ret != null) {
			ret.get("lifetime");
			log.debug("■PersisterDao get:" + pk.toString() + "pk: " +  pk.toString() +" lifetime:" + lifetime + " value:" + ret);
			return ret;
		}
		return null;
	}

	@Override
	public void beginTransaction() {
	}

	@Override
	@Put
	public void put(final Object pk, final Object lifetime, final Map<String, Object> value) {
		log.debug("■PersisterDao put:" + pk.toString() + "pk: " +  pk.toString() +" lifetime:" + lifetime + " value"+value );
		// The lifetime argument is only logged, not stored, so head can match only if the caller's
		// value map itself carries a "lifetime" entry.
		valueMap.put(pk.toString(), value);
	}

	@Override
	public void endTransaction() {
	}

	@Override
	public String getSchema() {
		return "persister";
	}

	@Override
	@Head
	public boolean head(final Object pk, final Object lifetime) {
		log.debug("■PersisterDao head:" + pk.toString() + "pk: " +  pk.toString() +" lifetime:" + lifetime);
		Map<String, Object> ret = valueMap.get(pk.toString());
		if (ret != null) {
			Object lifetimeValue = ret.get("lifetime");
			log.debug("■PersisterDao get:" + pk.toString() + "pk: " +  pk.toString() +" lifetime:" + lifetime + " value:" + ret);
			// Both sides go through ObjectUtils.toString, which turns null into an empty string,
			// so a null lifetime matches a record without a "lifetime" entry, and a stored 5
			// matches an argument "5".
			if (StringUtils.equals(ObjectUtils.toString(lifetime),ObjectUtils.toString(lifetimeValue))){
				return true;
			}
		}
		return false;
	}

	@Override
	public void init() {
	}

	@Override
	public void finish() {
	}

	@Override
	public void watch(final String key) {

	}

}
