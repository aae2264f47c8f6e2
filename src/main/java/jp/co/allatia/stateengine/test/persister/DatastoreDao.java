/*
 * Keeps persisted values in a static in-memory map keyed by pk.toString(), shared by every
 * instance for the life of the JVM. put replaces the whole value for a key, and get returns it
 * whatever lifetime is passed. head also requires the stored "lifetime" entry to match.
 * Transactions, watch, init and finish do nothing, so nothing is rolled back or flushed.
 */
package jp.co.allatia.stateengine.test.persister;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Head;
import jp.co.allatia.stateengine.annotation.Put;
import jp.co.allatia.stateengine.persist.Persistence;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatastoreDao implements Persistence {
	private static final Logger log = LogManager.getLogger(DatastoreDao.class);
	/**
	 * The map is static and is never cleared here, so values stay visible across instances and
	 * across later calls.
	 */
	public static Map<String, Map<String, Object>>valueMap = Maps.newHashMap();
	@Get
	@Override
	public Map<String, Object> get(Object pk, Object lifetime) {
		log.debug("■PersisterDao get:"+pk.toString() + "pk: "+pk.toString() + " lifetime:"+lifetime);
		// The lifetime argument plays no part in the lookup; a missing key returns null.
		Map<String, Object> ret = valueMap.get(pk.toString());
		if (ret != null) {
			ret.get("lifetime");
			log.debug("■PersisterDao get:"+pk.toString() + "pk: "+pk.toString() + " lifetime:"+lifetime + " value:"+ret);
			return ret;
		}
		return null;
	}

	@Put
	@Override
	public void put(Object pk, Object lifetime, Map<String, Object> value) {
		log.debug("■PersisterDao put:"+pk.toString() + "pk: "+pk.toString() + " lifetime:"+lifetime + " value" + value);
		// The caller's map itself is stored, so later changes to it show up in get.
		valueMap.put(pk.toString(), value);
	}

	@Head
	@Override
	public boolean head(Object pk, Object lifetime) {
		log.debug("■PersisterDao head:"+pk.toString() + "pk: "+pk.toString() + " lifetime:"+lifetime);
		Map<String, Object> ret = valueMap.get(pk.toString());
		if (ret != null) {
			Object lifetimeValue = ret.get("lifetime");
			log.debug("■PersisterDao get:"+pk.toString() + "pk: "+pk.toString() + " lifetime:"+lifetime + " value:"+ret);
			// Both sides go through ObjectUtils.toString, so lifetime 3 matches a stored "3", and
			// a null argument matches a missing entry because both become "".
			if (StringUtils.equals(ObjectUtils.toString(lifetime), ObjectUtils.toString(lifetimeValue))) {
				return true;
			}
		} 
		return false;
	}
	@Override
	public void beginTransaction(){
	}
	@Override
	public void endTransaction(){
	}
	public int getRetryTimes() {
		return 0;
	}
	@Override
	public String getSchema() {
		return "persister";
	}
	@Override
	public void init() {
		
	}
	@Override
	public String getTableName() {
		return null;
	}
	@Override
	public void watch(List<Object> keys){}
	@Override
	public boolean isWatchNecessary() {
		return false;
	}

	@Override
	public void finish() {
	}
}
