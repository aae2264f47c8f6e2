/*
 * Key-value persister over Redis through a Jedis pool shared by all instances; each instance
 * borrows one connection in init and returns it in finish. Values are Kryo-serialized HashMaps
 * stored under pk.toString(). put queues the write, together with an increment of the companion
 * key pk+"counter", in a MULTI opened by beginTransaction. Watching those counter keys before
 * beginTransaction makes exec fail if another client wrote the same pk in the meantime, and
 * endTransaction reports that as a retryable KvsException.
 */
package jp.co.allatia.stateengine.persist;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.Get;
import jp.co.allatia.stateengine.annotation.Head;
import jp.co.allatia.stateengine.annotation.Put;
import jp.co.allatia.stateengine.exceptions.KvsException;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.util.Serializer.KryoSerializer;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Transaction;

public class RedisDao implements Persistence {

    private static final Logger log = LogManager.getLogger(RedisDao.class);
    /**
     * Built once at class load from AllatiaProperties; every instance borrows from this pool.
     */
    private static JedisPool jedisPool = createJedisPool();

    private Jedis jedis;
    private Transaction t;

    private static JedisPool createJedisPool() {
        String host = AllatiaProperties.getPersister_redis_host();
        int port = AllatiaProperties.getPersister_redis_port();

        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(AllatiaProperties.getPersister_redis_maxTotal());
        poolConfig.setMaxIdle(AllatiaProperties.getPersister_redis_maxIdle());
        poolConfig.setMinIdle(AllatiaProperties.getPersister_redis_minIdle());
        poolConfig.setBlockWhenExhausted(AllatiaProperties.isPersister_redis_blockWhenExhausted());
        poolConfig.setTestOnBorrow(AllatiaProperties.isPersister_redis_testOnBorrow());
        poolConfig.setTestWhileIdle(AllatiaProperties.isPersister_redis_testWhileIdle());
        poolConfig.setMaxWaitMillis(AllatiaProperties.getPersister_redis_maxWaitMillis());
        // Duration.ofMillis(...).toMillis() gives back the same number, so each setting equals the
        // configured value cut to an int.
        poolConfig.setMinEvictableIdleTimeMillis(Duration.ofMillis(
                AllatiaProperties.getPersister_redis_minEvictableIdleTimeMillis().intValue()).toMillis());
        poolConfig.setTimeBetweenEvictionRunsMillis(Duration.ofMillis(
                AllatiaProperties.getPersister_redis_timeBetweenEvictionRunsMillis().intValue()).toMillis());

        int timeout = AllatiaProperties.getPersister_redis_timeout();

        return new JedisPool(poolConfig, host, port, timeout);
    }

    /**
     * Reads outside the MULTI through the borrowed connection, so init must have run; lifetime is
     * only logged. The updateTime entry that put adds is removed before the map is returned.
     */
    @Get
    public Map<String, Object> get(Object pklist, Object lifetime) {

        if (log.isDebugEnabled()) {
            log.debug(getClass().getSimpleName() + " get: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」");
        }

        String key = pklist.toString();

        byte[] value = jedis.get(key.getBytes());
        if (value == null) {
            if (log.isDebugEnabled()) {
                log.debug(getClass().getSimpleName() + " get結果ありません: Pk:「" + pklist.toString() + "」");
            }
            return null;
        }

        KryoSerializer ser = new KryoSerializer(HashMap.class);
        Map<String, Object> valueMap = (Map<String, Object>) ser.deserialize(value);
        valueMap.remove("updateTime");

        if (log.isDebugEnabled()) {
            log.debug(getClass().getSimpleName() + " get結果: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime)
                    + "」 value:「" + valueMap + "」");
        }
        return valueMap;
    }

    /**
     * Needs beginTransaction first, because both commands are queued on t and run only at exec. It
     * adds updateTime to the caller's map before serializing, so the map passed in is changed.
     */
    @Put
    public void put(Object pklist, Object lifetime, Map<String, Object> value) {
        if (log.isDebugEnabled()) {
            log.debug(getClass().getSimpleName()
                    + " put: Pk:「" + pklist.toString() + "」 lifetime:「" + ObjectUtils.toString(lifetime) + "」 value:「" + ObjectUtils.toString(value) + "」");
        }

        String key = pklist.toString();

        KryoSerializer ser = new KryoSerializer(HashMap.class);

        value.put("updateTime", LocalDateTime.now());
        byte[] bytes = ser.serialize(value);

        // This increment is what lets a watch on pk+"counter" detect the write from another
        // client.
        t.incr(key + "counter");

        t.set(key.getBytes(), bytes);
    }

    @Head
    public boolean head(Object pklist, Object lifetime) {

        return false;
    }


    /**
     * Any watch calls must come before this, since Redis does not accept WATCH inside MULTI.
     */
    public void beginTransaction() {
        t = jedis.multi();
    }

    /**
     * exec returns null when a watched key changed, and an empty list when nothing was queued.
     * Both cases, like any exception from exec, throw a retryable KvsException.
     */
    public void endTransaction() {
        List<Object> ret = null;
        try {
            ret = t.exec();
        } catch (Exception e) {
            KvsException ke = new KvsException(e);
            ke.setRetryAble(true);
            throw ke;
        }

        if (log.isDebugEnabled()) {
            log.debug(ObjectUtils.toString(ret));
        }

        if (ret == null || ret.size() == 0) {
            KvsException ke = new KvsException();
            ke.setRetryAble(true);
            throw ke;
        }
    }

    /**
     * Returns persister when Redis is the configured persister database, and memorystore
     * otherwise.
     */
    public String getSchema() {
        if ("memorystore".equals(AllatiaProperties.getPersister_db())) {
            return "persister";
        }
        return "memorystore";
    }

    /**
     * Failures to borrow a connection, including pool exhaustion, are reported as retryable.
     */
    public void init() {
        try {
            this.jedis = jedisPool.getResource();
        } catch (Exception e) {
            KvsException ke = new KvsException(e);
            ke.setRetryAble(true);
            throw ke;
        }
    }

    public String getTableName() {
        return null;
    }

    /**
     * Watches the counter key of each pk rather than the value key; a null list watches nothing.
     */
    public void watch(List<Object> keys) {
        if (keys != null) {
            for (Object key : keys) {
                jedis.watch(key.toString() + "counter");
            }
        }
    }

    public void unwatch() {
        jedis.unwatch();
    }

    public boolean isWatchNecessary() {
        return true;
    }

    /**
     * Closing a pooled Jedis returns it to jedisPool; the close is skipped when init never set
     * jedis.
     */
    @Override
    public void finish() {
        if (jedis != null) {
            jedis.close();
        }
    }
}
