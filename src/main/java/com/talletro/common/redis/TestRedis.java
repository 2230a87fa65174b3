/*
 * Load-test thread that either writes 200 string keys or reads back the first five, through one
 * connection borrowed from a shared ShardedJedisPool. Keys are named memkey_<threadIndex>_<i>, so
 * a reader finds data only if a writer with the same threadIndex ran first.
 */
package com.talletro.common.redis;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

class TestRedis extends Thread
{
  private int threadIndex;
  private int commandType; //0 写入redis, 其他 读取redis
  private String memContent = "aaaaaa";
  private ShardedJedisPool jedisPool;

  public TestRedis(int threadIndex, int _commandType, ShardedJedisPool jedisPool)
  {
    this.threadIndex = threadIndex;
    this.commandType = _commandType;
    this.jedisPool = jedisPool;
  }

  @Override
  public void run() {
    // No Runnable was passed to this Thread, so Thread.run does nothing and this call has no
    // effect.
    super.run();

    // A single connection is borrowed before the try and used for the whole run; it is returned in
    // finally, or dropped from the pool when a command fails.
    ShardedJedis jedis = this.jedisPool.getResource();
    try
    {
      String memKey = "memkey_"+threadIndex+"_";
      if (this.commandType == 0) { //写redis
      long btime = System.currentTimeMillis();
	      for (int i = 0; i < 200; i++) {
	        String res = jedis.set(memKey + i, memContent + memKey + i);
	        if (res == null || ! res.equals("OK")) {
	          System.out.println(memContent+memKey+i);
	        }
	        // Sleeps on i = 0, 10, ..., 190, twenty pauses of 10 ms, so a writer takes at least
	        // 200 ms.
	        if (i % 10 == 0) {
	          Thread.sleep(10L);
	        }
	      }
      long etime = System.currentTimeMillis();
      // Integer division prints whole seconds, so an 1800 ms run prints 1.
      System.out.println((etime - btime)/1000);
      } else {
      for (int i = 0; i < 5; i++) {
    	  String key =  memKey + i;
        String val = jedis.get(key);
        System.out.println(val);
        if(null == val || val.equals("")) {
        	System.out.println("error+"+key);
        }
      }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      this.jedisPool.returnBrokenResource(jedis);
      jedis = null;
    } finally {
      if (jedis != null) {
        this.jedisPool.returnResource(jedis);
      }
    }
  }
}
