package com.talletro.common.mina.client;

/**
 * Connection settings for CcpMinaClient: server host and port, text encoding and the name of the
 * sender thread. Until set, the port is 0 and the strings are null.
 */
public class CcpMinaConfig {
	/**
	 * Server host
	 */
	private String host; // mina服务端地址
	/**
	 * Server port
	 */
	private int port; // mina服务端端口
	/**
	 * Charset name of the text lines
	 */
	private String encodeing; // 编码格式
	/**
	 * Server name
	 */
	private String serverName; // 服务名，用作发送线程名

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the encodeing
	 */
	public String getEncodeing() {
		return encodeing;
	}

	/**
	 * @param encodeing
	 *            the encodeing to set
	 */
	public void setEncodeing(String encodeing) {
		this.encodeing = encodeing;
	}

	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}

	/**
	 * @param serverName
	 *            the serverName to set
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
