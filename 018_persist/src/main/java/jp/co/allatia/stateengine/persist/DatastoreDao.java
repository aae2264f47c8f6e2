/*
 * Stores one serialized map per primary-key list, tagged with a lifetime string. It reads and
 * writes through the current thread's transaction, so calls need beginTransaction first and take
 * effect at endTransaction. get and head treat an entity whose stored lifetime differs from the
 * given one as absent, so changing the lifetime hides older data without deleting it.
 */
package jp.co.allatia.stateengine.persist;

import com.google.cloud.Timestamp;
import com.google.cloud.datastore.Blob;
import com.google.cloud.datastore.BlobValue;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.StringValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Head;
import jp.co.allatia.stateengine.annotation.Put;
import jp.co.allatia.stateengine.util.Serializer.KryoSerializer;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatastoreDao extends AbstractGcpDao {

	private static final Logger log = LogManager.getLogger(DatastoreDao.class);
	private static final String storeDef = "persisterDataStore.properties";

	/**
	 * DatastoreAPIを使用して永続化データストアから情報を取得.<br>
	 * @param pklist
	 *            プライマリキーのリスト
	 * @param lifetime
	 *            設定されている内部状態の生存期間
	 * @return Map(value)
	 */
	@Get
	public Map<String, Object> get(List pklist, Object lifetime) {

		if (log.isDebugEnabled()) {
			log.debug(this.getClass().getSimpleName() + " get: Pk:「" + pklist.toString()
					+ "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」");
		}

		// The key name is the list's toString, e.g. [user1, 7] becomes "[user1, 7]", so the same
		// elements in the same order always reach the same entity.
		String key = pklist.toString();
		Key pk = keyFactory.newKey(key);
		// Reads the thread's transaction; if beginTransaction was not called on this thread,
		// getTxn returns null.
		Entity entity =  ThreadLocalTransaction.getThreadInstance().getTxn().get(pk);
		if (entity != null) {
			KryoSerializer ser = new KryoSerializer(HashMap.class);
			// Kryo reverses the HashMap serialization done in put.
			Map<String, Object> valueMap = (Map<String, Object>) ser.deserialize(entity.getBlob(VALUE).toByteArray());
			String lifetimeValue = entity.getString(LIFETIME);
			// Both sides are compared as strings, and a null lifetime becomes "", so data put with
			// null is found only with a null or "" lifetime.
			if (ObjectUtils.equals(ObjectUtils.toString(lifetime),
					lifetimeValue)) {

				if (log.isDebugEnabled()) {
					log.debug(this.getClass().getSimpleName() + " get結果: Pk:「"
							+ pklist.toString() + "」 lifetime:「"
							+ ObjectUtils.toString(lifetime) + "」 value:「"
							+ valueMap + "」");
				}

				return valueMap;
			}
		}
		// Returned both when no entity exists and when the lifetime does not match.
		return null;
	}

	/**
	 * DatastoreAPIを使用して永続化データストアにデータが存在するか確認.<br>
	 * @param pklist
	 *            プライマリキーのリスト
	 * @param lifetime
	 *            設定されている内部状態の生存期間
	 * @return <br>
	 *         true:取得した結果、データが存在する<br>
	 *         false:取得した結果、データが存在しない<br>
	 */
	@Head
	public boolean head(List pklist, Object lifetime) {

		if (log.isDebugEnabled()) {
			log.debug(this.getClass().getSimpleName() + " head: Pk:「"
					+ pklist.toString() + "」 lifetime:「"
					+ ObjectUtils.toString(lifetime) + "」");
		}

		String key = pklist.toString();
		Key pk = keyFactory.newKey(key);
		Entity entity = ThreadLocalTransaction.getThreadInstance().getTxn().get(pk);
		if (entity != null) {
			// Same match rule as get, but the blob is not deserialized.
			String lifetimeValue = entity.getString(LIFETIME);
			if (ObjectUtils.equals(ObjectUtils.toString(lifetime),
					lifetimeValue)) {
				if (log.isDebugEnabled()) {
					log.debug(this.getClass().getSimpleName() + " head結果存在します。");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 永続化データストアに情報を登録.
	 * @param pklist
	 *            プライマリキーのリスト
	 * @param lifetime
	 *            設定されている内部状態の生存期間
	 * @param value
	 *            保持しているデータ
	 */
	@Put
	public void put(List pklist, Object lifetime, Map<String, Object> value) {

		if (log.isDebugEnabled()) {
			log.debug(this.getClass().getSimpleName() + " put: Pk:「"
					+ pklist.toString() + "」 lifetime:「"
					+ ObjectUtils.toString(lifetime) + "」 value:「"
					+ ObjectUtils.toString(value) + "」");
		}

		String key = pklist.toString();
		Key pk = keyFactory.newKey(key);
		KryoSerializer ser = new KryoSerializer(HashMap.class);
		byte[] bytes = ser.serialize(value);

		// The value blob is left out of indexes. The timestamp records when this put ran, not when
		// the transaction commits.
		Entity entity = Entity.newBuilder(pk)
				.set(VALUE,
						BlobValue
								.newBuilder(Blob.copyFrom(bytes))
								.setExcludeFromIndexes(true).build())
				.set(LIFETIME, StringValue.of(ObjectUtils.toString(lifetime)))
				.set(TIMESTAMP, Timestamp.now()).build();

		// Only queued in the transaction; the write is applied when endTransaction commits.
		ThreadLocalTransaction.getThreadInstance().getTxn().put(entity);
	}

	@Override
	protected String getStoreDef() {
		return storeDef;
	}

	public String getSchema() {
		return "persister";
	}

}
