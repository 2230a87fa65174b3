/*
 * Works on the live connections held by a CcpMinaTcpServer's acceptor: it counts them, writes to
 * one or all of them by session ID, and looks one up. Each method reaches the acceptor through the
 * server given to setCcpMinaTcpServer, so that server must be set and started before any call.
 */
package com.talletro.common.mina.server.tcp;

import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;

import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

public class CcpMinaTcpHelper {

	private CcpMinaTcpServer ccpMinaTcpServer;

	public CcpMinaTcpServer getCcpMinaTcpServer() {
		return ccpMinaTcpServer;
	}

	public void setCcpMinaTcpServer(CcpMinaTcpServer ccpMinaTcpServer) {
		this.ccpMinaTcpServer = ccpMinaTcpServer;
	}

	/**
	 * 返回当前连接数
	 * @return 当前连接数
	 */
	public int getConNum(){
		return ccpMinaTcpServer.getNioSocketAcceptor().getManagedSessionCount();
	}

	/**
	 * 往所有连接写入连接ID，做测试用，
	 * 写入的时候特别注意编码格式，有问题下面一句可以修改成session.write(IoBuffer对象)
	 */
	public void sendConMessage(){
		IoSession session = null;
		// Keys are the session IDs the acceptor assigned, and each session is sent its own ID as
		// text, which passes through whatever codec the server's filter chain holds.
		Map<Long, IoSession> conMap = ccpMinaTcpServer.getNioSocketAcceptor().getManagedSessions();
		Iterator<Long> iter = conMap.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			session = conMap.get(key);
			session.write(key.toString());
		}
	}

	/**
	 * 根据ID发送消息
	 * @param clientId
	 * @param obj
	 */
	public void write(Long clientId,Object obj) throws CcpException{
		if(clientId ==null || obj ==null){
			throw new CcpException(CcpErrorCode.ERROR_WRITE_PARAMS_ILLEGAL);
		}
		try {
			Map<Long, IoSession> conMap = ccpMinaTcpServer.getNioSocketAcceptor().getManagedSessions();
			// An ID with no open session yields null here, so the write throws and is reported as
			// ERROR_WRITE_CLIENT_FAIL, not as a separate not-found code.
			IoSession session = conMap.get(clientId);
			session.write(obj);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_WRITE_CLIENT_FAIL,e);
		}
	}
	
	/**
	 * 根据ID获取当前连接
	 * @param clientId
	 * @return IoSession
	 * @throws CcpException
	 */
	public IoSession getSessionById(Long clientId) throws CcpException{
		if(clientId ==null){
			throw new CcpException(CcpErrorCode.ERROR_WRITE_PARAMS_ILLEGAL);
		}
		try {
			Map<Long, IoSession> conMap = ccpMinaTcpServer.getNioSocketAcceptor().getManagedSessions();
			// Unlike write, an unknown ID returns null instead of throwing.
			return conMap.get(clientId);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_WRITE_CLIENT_FAIL,e);
		}
		
	}
}
