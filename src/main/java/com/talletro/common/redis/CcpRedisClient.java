/*
 * Wraps a pair of sharded Jedis connection pools behind string and hash commands, sending writes
 * and existence checks through the write pool and plain reads through the read pool. Both pools
 * start null and must be injected through the setters before any command runs. Each command method
 * follows the same cycle: check the pool, usually check the arguments, borrow one connection, run
 * one or two commands, then return the connection in finally or discard it as broken on failure.
 * Any exception raised inside that cycle reaches callers as a CcpException carrying
 * ERROR_REDIS_OPERATE_FAIL and the original cause.
 */
package com.talletro.common.redis;

import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;

import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * Redis client
 */
public class CcpRedisClient {
    /**
     * Used by set, hset, hmset, del, hdel and both containsKey overloads; it is null until
     * setWriteRedisPool is called, and until then those methods throw ERROR_REDIS_POOL_ILLEGAL
     * before touching Redis.
     */
    private ShardedJedisPool writeRedisPool;
    /**
     * Used only by get, hget and hgetAll; it may point at the same server as the write pool or at
     * a different one, depending on how it was built.
     */
    private ShardedJedisPool readRedisPool;

    public ShardedJedisPool getWriteRedisPool() {
        return writeRedisPool;
    }

    public void setWriteRedisPool(ShardedJedisPool writeRedisPool) {
        this.writeRedisPool = writeRedisPool;
    }

    public ShardedJedisPool getReadRedisPool() {
        return readRedisPool;
    }

    public void setReadRedisPool(ShardedJedisPool readRedisPool) {
        this.readRedisPool = readRedisPool;
    }

    /**
     * 添加单个K, V对
     * 
     * @param key
     * @param value
     * @param seconds
     */
    public String set(String key, String value, int seconds) throws CcpException {
        ShardedJedis jedis = null;

        // The pool is checked before the arguments, so a call with no pool and a null key reports
        // ERROR_REDIS_POOL_ILLEGAL; both checks run before a connection is borrowed, so nothing
        // needs returning when they throw.
        if (writeRedisPool == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL);
        }

        if (key == null || value == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL);
        }

        try {
            jedis = writeRedisPool.getResource();
            // SET and EXPIRE are two separate commands: if EXPIRE throws after SET succeeded, the
            // value stays stored without the expiry while the caller still gets a CcpException.
            String res = jedis.set(key, value);

            // SET drops any earlier time-to-live, so with seconds of zero or less the key ends up
            // with no expiry at all; for example set("a", "b", 30) stores the pair and then gives
            // it 30 seconds to live.
            if (seconds > 0) {
                jedis.expire(key, seconds);
            }

            // Only SET's reply is returned, normally "OK"; the EXPIRE result is ignored.
            return res;
        } catch (Exception e) {
            // A failed command may leave the connection broken or with a late reply still to come,
            // so it is dropped from the pool rather than handed to the next borrower.
            if (jedis != null) {
                writeRedisPool.returnBrokenResource(jedis);
                jedis = null;
            }
            // The original exception is kept as the cause so the underlying Redis or pool failure
            // can still be traced.
            throw new CcpException(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL, e);
        } finally {
            // The connection is null when getResource itself failed or the catch dropped it, and
            // there is then nothing to return to the pool.
            if (jedis != null) {
                writeRedisPool.returnResource(jedis);
            }
        }
    }

    /**
     * 获取redis中某个K对应的V
     * 
     * @param key
     */
    public String get(String key) throws CcpException {
        ShardedJedis jedis = null;

        if (readRedisPool == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL);
        }

        if (key == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL);
        }

        try {
            jedis = readRedisPool.getResource();
            // Redis answers a missing key with a null reply, so null here means the key is absent
            // rather than an error.
            return jedis.get(key);
        } catch (Exception e) {
            if (jedis != null) {
                readRedisPool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new CcpException(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL, e);
        } finally {
            if (jedis != null) {
                readRedisPool.returnResource(jedis);
            }
        }
    }

    /**
     * 获取hash类型数据
     * 
     * @param key
     * @param field
     */
    public String hget(String key, String field) throws CcpException {
        ShardedJedis jedis = null;

        if (readRedisPool == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL);
        }

        // Only the key is validated; field is passed through unchecked.
        if (key == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL);
        }

        try {
            jedis = readRedisPool.getResource();
            return jedis.hget(key, field);
        } catch (Exception e) {
            if (jedis != null) {
                readRedisPool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new CcpException(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL, e);
        } finally {
            if (jedis != null) {
                readRedisPool.returnResource(jedis);
            }
        }
    }

    /**
     * 设置hash类型中某个field的value
     * 
     * @param key
     * @param field
     * @param value
     * @param seconds
     */
    public long hset(String key, String field, String value, int seconds) throws CcpException {
        ShardedJedis jedis = null;

        if (writeRedisPool == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL);
        }

        // Unlike set, no argument check runs here, so key, field and value reach the HSET command
        // exactly as given.
        try {
            jedis = writeRedisPool.getResource();
            // HSET replies 1 when the field is new and 0 when an existing field was overwritten.
            long res = jedis.hset(key, field, value);
            // The expiry covers the whole hash, not the single field, so it resets the time left
            // for every field under key; with seconds of zero or less any existing expiry is kept.
            if (seconds > 0) {
                jedis.expire(key, seconds);
            }

            return res;
        } catch (Exception e) {
            if (jedis != null) {
                writeRedisPool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new CcpException(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL, e);
        } finally {
            if (jedis != null) {
                writeRedisPool.returnResource(jedis);
            }
        }
    }

    /**
     * 批量存入某个hash类型
     * 
     * @param key
     * @param map
     * @param seconds
     */
    public String hmset(String key, Map<String, String> map, int seconds) throws CcpException {
        ShardedJedis jedis = null;

        if (writeRedisPool == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL);
        }

        if (map == null || key == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL);
        }

        try {
            jedis = writeRedisPool.getResource();
            // All entries are written in one HMSET; as with hset, a positive seconds then sets the
            // expiry of the whole hash.
            String res = jedis.hmset(key, map);
            if (seconds > 0) {
                jedis.expire(key, seconds);
            }

            return res;
        } catch (Exception e) {
            if (jedis != null) {
                writeRedisPool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new CcpException(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL, e);
        } finally {
            if (jedis != null) {
                writeRedisPool.returnResource(jedis);
            }
        }
    }

    /**
     * 批量取某个hash类型
     * 
     * @param key
     */
    public Map<String, String> hgetAll(String key) throws CcpException {
        ShardedJedis jedis = null;

        if (readRedisPool == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL);
        }

        if (key == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL);
        }

        try {
            jedis = readRedisPool.getResource();
            // A key that does not exist comes back as an empty map rather than null.
            return jedis.hgetAll(key);
        } catch (Exception e) {
            if (jedis != null) {
                readRedisPool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new CcpException(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL, e);
        } finally {
            if (jedis != null) {
                readRedisPool.returnResource(jedis);
            }
        }
    }

    /**
     * 通过key删除
     * 
     * @param key
     */
    public long del(String key) throws CcpException {
        ShardedJedis jedis = null;

        if (writeRedisPool == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL);
        }

        if (key == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL);
        }

        try {
            jedis = writeRedisPool.getResource();
            // Returns how many keys were removed, so 0 for an absent key and 1 otherwise.
            return jedis.del(key);
        } catch (Exception e) {
            if (jedis != null) {
                writeRedisPool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new CcpException(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL, e);
        } finally {
            if (jedis != null) {
                writeRedisPool.returnResource(jedis);
            }
        }
    }

    /**
     * 删除某个hash类型中的某个field
     * 
     * @param key
     * @param field
     */
    public long hdel(String key, String field) throws CcpException {
        ShardedJedis jedis = null;

        if (writeRedisPool == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL);
        }

        if (key == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL);
        }

        try {
            jedis = writeRedisPool.getResource();
            // Returns 1 if the field existed and was removed, 0 if the field or the whole hash was
            // absent.
            return jedis.hdel(key, field);
        } catch (Exception e) {
            if (jedis != null) {
                writeRedisPool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new CcpException(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL, e);
        } finally {
            if (jedis != null) {
                writeRedisPool.returnResource(jedis);
            }
        }
    }

    /**
     * key是否存在
     * 
     * @param key
     */
    public boolean containsKey(String key) throws CcpException {
        ShardedJedis jedis = null;

        if (writeRedisPool == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL);
        }

        if (key == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL);
        }

        try {
            // Existence checks borrow from the write pool, so they see the server that set and
            // hset write to even when reads go elsewhere.
            jedis = writeRedisPool.getResource();

            return jedis.exists(key);
        } catch (Exception e) {
            if (jedis != null) {
                writeRedisPool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new CcpException(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL, e);
        } finally {
            if (jedis != null) {
                writeRedisPool.returnResource(jedis);
            }
        }
    }

    /**
     * 某个hash类型，某个field是否存在
     * 
     * @param key
     * @param field
     */
    public boolean containsKey(String key, String field) throws CcpException {
        ShardedJedis jedis = null;

        if (writeRedisPool == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL);
        }

        if (key == null) {
            throw new CcpException(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL);
        }

        try {
            jedis = writeRedisPool.getResource();
            // HEXISTS gives false both when the hash is missing and when only the field is
            // missing.
            return jedis.hexists(key, field);
        } catch (Exception e) {
            if (jedis != null) {
                writeRedisPool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new CcpException(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL, e);
        } finally {
            if (jedis != null) {
                writeRedisPool.returnResource(jedis);
            }
        }
    }
    
    public static void main(String[] args) {
    	// Bypasses both pools and the key checks, writing one key with a ten-second expiry
    	// directly over a single connection; -Dredis.host and -Dredis.port name the server.
    	Jedis jedis = new Jedis(System.getProperty("redis.host", "192.168.0.123"),Integer.getInteger("redis.port", 6379));
    	String key = "test1";
    	jedis.set(key, "eeeeeeeeeeee");
    	jedis.expire(key, 10);
    }

}
