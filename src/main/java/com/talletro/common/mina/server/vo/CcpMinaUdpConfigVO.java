/*
 * Holds the settings CcpMinaUdpServer.start reads to build its UDP acceptor: the port to bind, the
 * receive, max-read and send buffer sizes, the IoHandler, and an optional ProtocolCodecFactory. A
 * null factory means no codec filter is installed. Values are not checked here; start passes them
 * straight to the acceptor's session config.
 */
package com.talletro.common.mina.server.vo;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

/**
 * Until set, every int is 0 and the handler and factory are null.
 */
public class CcpMinaUdpConfigVO {
	
	/**
	 * Server Port
	 */
	private int serverPort; // 服务端监听的ccp Server 对外服务端口
	
	/**
	 * Accept Butter size
	 */
	private int receiveBufferSize; // 接受缓冲区大小
	/**
	 * Read maximum butter size
	 */
	private int maxReadBufferSize; // 向接受缓冲区读取数据时，最大读取的缓冲区大小
	/**
	 * Socket send buffer
	 */
	private int sendBufferSize; // 发送缓冲区
	
	

	/**
	 * MINA handler
	 */
	private IoHandler handler;
	/** 
	 * Protocol codec factory default null;
	 */
	private ProtocolCodecFactory protocolCodecFactory=null;

	/**
	 * @return the serverPort
	 */
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * @param serverPort the serverPort to set
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * @return the receiveBufferSize
	 */
	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	/**
	 * @param receiveBufferSize the receiveBufferSize to set
	 */
	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	/**
	 * @return the maxReadBufferSize
	 */
	public int getMaxReadBufferSize() {
		return maxReadBufferSize;
	}

	/**
	 * @param maxReadBufferSize the maxReadBufferSize to set
	 */
	public void setMaxReadBufferSize(int maxReadBufferSize) {
		this.maxReadBufferSize = maxReadBufferSize;
	}

	/**
	 * @return the sendBufferSize
	 */
	public int getSendBufferSize() {
		return sendBufferSize;
	}

	/**
	 * @param sendBufferSize the sendBufferSize to set
	 */
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	
	/**
	 * @return the handler
	 */
	public IoHandler getHandler() {
		// start hands this to the acceptor as it is, so it should be set before the server starts.
		return handler;
	}

	/**
	 * @param handler the handler to set
	 */
	public void setHandler(IoHandler handler) {
		this.handler = handler;
	}

	/**
	 * @return the protocolCodecFactory
	 */
	public ProtocolCodecFactory getProtocolCodecFactory() {
		// If this returns null, the server skips adding the codec filter.
		return protocolCodecFactory;
	}

	/**
	 * @param protocolCodecFactory the protocolCodecFactory to set
	 */
	public void setProtocolCodecFactory(
			ProtocolCodecFactory protocolCodecFactory) {
		this.protocolCodecFactory = protocolCodecFactory;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Only the four int fields are folded in, the same set equals compares. For example, port
		// 9000 with all buffers at 0 gives 1, 31, 961, 29791, then 29791*31 + 9000 = 932521.
		int result = 1;
		result = prime * result + maxReadBufferSize;
		result = prime * result + receiveBufferSize;
		result = prime * result + sendBufferSize;
		result = prime * result + serverPort;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		CcpMinaUdpConfigVO other = (CcpMinaUdpConfigVO) obj;
		if (maxReadBufferSize != other.maxReadBufferSize)
			return false;
		if (receiveBufferSize != other.receiveBufferSize)
			return false;
		if (sendBufferSize != other.sendBufferSize)
			return false;
		if (serverPort != other.serverPort)
			return false;
		// Configs that differ only in handler or codec factory compare equal, matching hashCode.
		return true;
	}

	@Override
	public String toString() {
		// The label reads MinaUdpConfigVO, not the class name; the handler and factory print
		// through their own toString.
		return "MinaUdpConfigVO [serverPort="
				+ serverPort + ", receiveBufferSize=" + receiveBufferSize
				+ ", maxReadBufferSize=" + maxReadBufferSize
				+ ", sendBufferSize=" + sendBufferSize + ", handler=" + handler
				+ ", protocolCodecFactory=" + protocolCodecFactory + "]";
	}

	
}
