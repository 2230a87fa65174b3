/*
 * Holds the settings for a MINA TCP server: port, throttle interval, buffer sizes, connection
 * limit, idle timeout, SSL store names and password, and the handler and optional codec factory.
 * It is a plain mutable bean filled through setters, and nothing here checks ranges or applies the
 * values. equals and hashCode compare the numeric, boolean and SSL string fields but leave out the
 * handler and codec factory, so two configs that differ only in those count as equal.
 */
package com.talletro.common.mina.server.vo;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

/**
 * Until set, every int is 0, sslEnable is false, and the strings, handler and factory are null.
 */
public class CcpMinaTcpConfigVO {
	/**
	 * Server Port
	 */
	private int serverPort; // 服务端监听的ccp Server 对外服务端口
	/**
	 * Throttle allowed interval
	 */
	private int throttleAllowedInterval; // ccp Server服务时间间隔 , 单位 毫秒
	/**
	 * Accept Butter size
	 */
	private int receiveBufferSize; // 接受缓冲区大小
	/**
	 * Read maximum butter size
	 */
	private int readBufferSize; // 向接受缓冲区读取数据时，最大读取的缓冲区大小
	/**
	 * Socket send buffer
	 */
	private int sendBufferSize; // 发送缓冲区
	/**
	 * Maximum number of connections
	 */
	private int connecorMax; // 服务端最大连接数
	/**
	 * Connection timeout
	 */
	private int idleTime; // 连接超时时间,单位秒
	/**
	 * If you need to enable SSL
	 */
	private boolean sslEnable; // 是否需要开启SSL
	/**
	 * SSL key store filename
	 */
	private String sslKeyStoreFileName; // SSL私钥
	/**
	 * Trust certificate filename
	 */
	private String sslTrustStoreFileName; // SSL信任证书
	/**
	 * SSL certificate password
	 */
	private String sslPassword; // SSL证书密码
	/**
	 * MINA handler
	 */
	private IoHandler handler;
	/**
	 * Protocol codec factory default null;
	 */
	private ProtocolCodecFactory protocolCodecFactory = null;

	/**
	 * @return the serverPort
	 */
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * @param serverPort
	 *            the serverPort to set
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * @return the throttleAllowedInterval
	 */
	public int getThrottleAllowedInterval() {
		return throttleAllowedInterval;
	}

	/**
	 * @param throttleAllowedInterval
	 *            the throttleAllowedInterval to set
	 */
	public void setThrottleAllowedInterval(int throttleAllowedInterval) {
		this.throttleAllowedInterval = throttleAllowedInterval;
	}

	/**
	 * @return the receiveBufferSize
	 */
	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	/**
	 * @param receiveBufferSize
	 *            the receiveBufferSize to set
	 */
	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	/**
	 * @return the readBufferSize
	 */
	public int getReadBufferSize() {
		return readBufferSize;
	}

	/**
	 * @param readBufferSize
	 *            the readBufferSize to set
	 */
	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	/**
	 * @return the sendBufferSize
	 */
	public int getSendBufferSize() {
		return sendBufferSize;
	}

	/**
	 * @param sendBufferSize
	 *            the sendBufferSize to set
	 */
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	/**
	 * @return the connecorMax
	 */
	public int getConnecorMax() {
		return connecorMax;
	}

	/**
	 * @param connecorMax
	 *            the connecorMax to set
	 */
	public void setConnecorMax(int connecorMax) {
		this.connecorMax = connecorMax;
	}

	/**
	 * @return the idleTime
	 */
	public int getIdleTime() {
		return idleTime;
	}

	/**
	 * @param idleTime
	 *            the idleTime to set
	 */
	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	/**
	 * @return the sslEnable
	 */
	public boolean isSslEnable() {
		return sslEnable;
	}

	/**
	 * @param isSslEnable
	 *            the sslEnable to set
	 */
	public void setSslEnable(boolean isSslEnable) {
		// The parameter name differs from the field, but it sets the same sslEnable value that
		// isSslEnable returns.
		this.sslEnable = isSslEnable;
	}

	/**
	 * @return the sslKeyStoreFileName
	 */
	public String getSslKeyStoreFileName() {
		return sslKeyStoreFileName;
	}

	/**
	 * @param sslKeyStoreFileName
	 *            the sslKeyStoreFileName to set
	 */
	public void setSslKeyStoreFileName(String sslKeyStoreFileName) {
		this.sslKeyStoreFileName = sslKeyStoreFileName;
	}

	/**
	 * @return the sslTrustStoreFileName
	 */
	public String getSslTrustStoreFileName() {
		return sslTrustStoreFileName;
	}

	/**
	 * @param sslTrustStoreFileName
	 *            the sslTrustStoreFileName to set
	 */
	public void setSslTrustStoreFileName(String sslTrustStoreFileName) {
		this.sslTrustStoreFileName = sslTrustStoreFileName;
	}

	/**
	 * @return the sslPassword
	 */
	public String getSslPassword() {
		return sslPassword;
	}

	/**
	 * @param sslPassword
	 *            the sslPassword to set
	 */
	public void setSslPassword(String sslPassword) {
		this.sslPassword = sslPassword;
	}

	/**
	 * @return the handler
	 */
	public IoHandler getHandler() {
		return handler;
	}

	/**
	 * @param handler
	 *            the handler to set
	 */
	public void setHandler(IoHandler handler) {
		this.handler = handler;
	}

	/**
	 * @return the protocolCodecFactory
	 */
	public ProtocolCodecFactory getProtocolCodecFactory() {
		// Returns null unless a factory was set, because the field starts as null.
		return protocolCodecFactory;
	}

	/**
	 * @param protocolCodecFactory
	 *            the protocolCodecFactory to set
	 */
	public void setProtocolCodecFactory(
			ProtocolCodecFactory protocolCodecFactory) {
		this.protocolCodecFactory = protocolCodecFactory;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier fold over the same fields equals compares, so equal configs
		// hash alike.
		final int prime = 31;
		int result = 1;
		// With every int at 0, the first six steps leave result at 31^6 = 887503681; later steps
		// overflow and wrap around in int arithmetic, which is fine for a hash.
		result = prime * result + connecorMax;
		result = prime * result + idleTime;
		result = prime * result + readBufferSize;
		result = prime * result + receiveBufferSize;
		result = prime * result + sendBufferSize;
		result = prime * result + serverPort;
		// True maps to 1231 and false to 1237, the same values Boolean.hashCode uses.
		result = prime * result + (sslEnable ? 1231 : 1237);
		result = prime * result
				+ ((sslKeyStoreFileName == null) ? 0 : sslKeyStoreFileName.hashCode());
		result = prime * result
				+ ((sslPassword == null) ? 0 : sslPassword.hashCode());
		result = prime * result
				+ ((sslTrustStoreFileName == null) ? 0 : sslTrustStoreFileName.hashCode());
		result = prime * result + throttleAllowedInterval;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The same instance returns true before any field is read.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		// The cast cannot fail here because of the class check above.
		CcpMinaTcpConfigVO other = (CcpMinaTcpConfigVO) obj;
		// The int and boolean fields are checked first, the cheap comparisons, before the string
		// fields.
		if (connecorMax != other.connecorMax)
			return false;
		if (idleTime != other.idleTime)
			return false;
		if (readBufferSize != other.readBufferSize)
			return false;
		if (receiveBufferSize != other.receiveBufferSize)
			return false;
		if (sendBufferSize != other.sendBufferSize)
			return false;
		if (serverPort != other.serverPort)
			return false;
		if (sslEnable != other.sslEnable)
			return false;
		// This is a null-aware comparison: two nulls match, but null never matches a value.
		if (sslKeyStoreFileName == null) {
			if (other.sslKeyStoreFileName != null)
				return false;
		} else if (!sslKeyStoreFileName.equals(other.sslKeyStoreFileName))
			return false;
		if (sslPassword == null) {
			if (other.sslPassword != null)
				return false;
		} else if (!sslPassword.equals(other.sslPassword))
			return false;
		if (sslTrustStoreFileName == null) {
			if (other.sslTrustStoreFileName != null)
				return false;
		} else if (!sslTrustStoreFileName.equals(other.sslTrustStoreFileName))
			return false;
		if (throttleAllowedInterval != other.throttleAllowedInterval)
			return false;
		// handler and protocolCodecFactory are never compared, which keeps equals consistent with
		// hashCode.
		return true;
	}

	@Override
	public String toString() {
		// Prints every field, including the handler and codec factory through their own toString,
		// but masks the SSL password; the label reads MinaTcpConfigVO, not the class name.
		return "MinaTcpConfigVO [serverPort=" + serverPort + ", throttleAllowedInterval="
				+ throttleAllowedInterval + ", receiveBufferSize=" + receiveBufferSize
				+ ", readBufferSize=" + readBufferSize + ", sendBufferSize=" + sendBufferSize
				+ ", connecorMax=" + connecorMax + ", idleTime=" + idleTime + ", sslEnable=" + sslEnable
				+ ", sslKeyStoreFileName=" + sslKeyStoreFileName + ", sslTrustStoreFileName=" + sslTrustStoreFileName
				+ ", sslPassword=" + (sslPassword == null ? null : "******") + ", handler=" + handler
				+ ", protocolCodecFactory=" + protocolCodecFactory + "]";
	}

}
