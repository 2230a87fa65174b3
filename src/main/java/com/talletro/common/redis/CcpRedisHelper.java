/*
 * Builds the two pools a CcpRedisClient needs from a write and a read CcpRedisConfig and hands
 * them to a client created with the helper. Each pool is a ShardedJedisPool over a one-element
 * shard list, so every key lands on that config's single server. Callers construct the helper once
 * and then reach Redis through getCcpRedisClient.
 */
package com.talletro.common.redis;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

public class CcpRedisHelper {

    /**
     * Created eagerly so the constructor can inject pools into it; replacing it through the setter
     * leaves the new client without the pools built here.
     */
    private CcpRedisClient ccpRedisClient = new CcpRedisClient();

    /**
     * 
     * 根据传入的redis中操作配置构建ccpRedisClient对象
     * 
     * @param writeRedisConfig
     *            写操作的redis配置
     * @param readRedisConfig
     *            读操作的redis配置
     */
    public CcpRedisHelper(CcpRedisConfig writeRedisConfig, CcpRedisConfig readRedisConfig) {
        JedisPoolConfig writeRedisPoolConfig = new JedisPoolConfig();
        // getMaxAction supplies the pool's limit on connections handed out at once.
        writeRedisPoolConfig.setMaxActive(writeRedisConfig.getMaxAction());
        writeRedisPoolConfig.setMaxIdle(writeRedisConfig.getMaxIdle());
        writeRedisPoolConfig.setMaxWait(writeRedisConfig.getMaxWait());
        writeRedisPoolConfig.setTestOnBorrow(writeRedisConfig.isTestOnBorrow());

        JedisPoolConfig readRedisPoolConfig = new JedisPoolConfig();
        readRedisPoolConfig.setMaxActive(readRedisConfig.getMaxAction());
        readRedisPoolConfig.setMaxIdle(readRedisConfig.getMaxIdle());
        readRedisPoolConfig.setMaxWait(readRedisConfig.getMaxWait());
        readRedisPoolConfig.setTestOnBorrow(readRedisConfig.isTestOnBorrow());

        // Each server is given by address and port only; both configs must be non-null, or their
        // getters fail with a NullPointerException.
        JedisShardInfo writeJedisShardInfo = new JedisShardInfo(writeRedisConfig.getRedisServerIp(),
                writeRedisConfig.getRedisServerPort());
        JedisShardInfo readJedisShardInfo = new JedisShardInfo(readRedisConfig.getRedisServerIp(),
                readRedisConfig.getRedisServerPort());

        List<JedisShardInfo> writeJedisShardInfoList = new ArrayList<JedisShardInfo>();
        writeJedisShardInfoList.add(writeJedisShardInfo);

        List<JedisShardInfo> readJedisShardInfoList = new ArrayList<JedisShardInfo>();
        readJedisShardInfoList.add(readJedisShardInfo);

        this.ccpRedisClient.setWriteRedisPool(new ShardedJedisPool(writeRedisPoolConfig, writeJedisShardInfoList));
        this.ccpRedisClient.setReadRedisPool(new ShardedJedisPool(readRedisPoolConfig, readJedisShardInfoList));
    }

    public CcpRedisClient getCcpRedisClient() {
        return ccpRedisClient;
    }

    public void setCcpRedisClient(CcpRedisClient ccpRedisClient) {
        this.ccpRedisClient = ccpRedisClient;
    }
}
