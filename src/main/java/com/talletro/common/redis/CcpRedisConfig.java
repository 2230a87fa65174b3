package com.talletro.common.redis;

/**
 * Settings for one Redis pool built by CcpRedisHelper: pool limits and the server address. Until
 * set, the numbers are 0, testOnBorrow is false and the address is null.
 */
public class CcpRedisConfig {
	/**
	 * Maximum active connections
	 */
	private int maxAction; // 最大活动连接数
	/**
	 * Maximum idle connections
	 */
	private int maxIdle; // 最大空闲连接数
	/**
	 * Maximum wait for a connection
	 */
	private long maxWait; // 获取连接的最大等待时间，单位毫秒
	/**
	 * Validate a connection when it is borrowed
	 */
	private boolean testOnBorrow; // 获取连接时是否检查可用
	/**
	 * Redis server address
	 */
	private String redisServerIp; // redis服务地址
	/**
	 * Redis server port
	 */
	private int redisServerPort; // redis服务端口

	/**
	 * @return the maxAction
	 */
	public int getMaxAction() {
		return maxAction;
	}

	/**
	 * @param maxAction
	 *            the maxAction to set
	 */
	public void setMaxAction(int maxAction) {
		this.maxAction = maxAction;
	}

	/**
	 * @return the maxIdle
	 */
	public int getMaxIdle() {
		return maxIdle;
	}

	/**
	 * @param maxIdle
	 *            the maxIdle to set
	 */
	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	/**
	 * @return the maxWait
	 */
	public long getMaxWait() {
		return maxWait;
	}

	/**
	 * @param maxWait
	 *            the maxWait to set
	 */
	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}

	/**
	 * @return the testOnBorrow
	 */
	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	/**
	 * @param testOnBorrow
	 *            the testOnBorrow to set
	 */
	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	/**
	 * @return the redisServerIp
	 */
	public String getRedisServerIp() {
		return redisServerIp;
	}

	/**
	 * @param redisServerIp
	 *            the redisServerIp to set
	 */
	public void setRedisServerIp(String redisServerIp) {
		this.redisServerIp = redisServerIp;
	}

	/**
	 * @return the redisServerPort
	 */
	public int getRedisServerPort() {
		return redisServerPort;
	}

	/**
	 * @param redisServerPort
	 *            the redisServerPort to set
	 */
	public void setRedisServerPort(int redisServerPort) {
		this.redisServerPort = redisServerPort;
	}
}
