/*
 * Gives callers a thin view over the UDP acceptor held by a CcpMinaUdpServer: a count of its
 * managed sessions, a lookup of a session by id, and a write to that session. Each call reads the
 * acceptor from the server at call time, so the server must be set and started first; before start
 * the acceptor is null. Lookup and write failures are wrapped in CcpException with an error code.
 */
package com.talletro.common.mina.server.udp;

import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;

import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * UDP层逻辑代码帮助类
 *
 */
public class CcpMinaUdpHelper {
	
	
    /**
     * mina udp服务器
     */
    private CcpMinaUdpServer ccpMinaUdpServer;
    
    public CcpMinaUdpServer getCcpMinaUdpServer() {
        return ccpMinaUdpServer;
    }
	public void setCcpMinaUdpServer(CcpMinaUdpServer ccpMinaUdpServer) {
		this.ccpMinaUdpServer = ccpMinaUdpServer;
	}

	

	/**
	 * 获取当前连接数
	 * @return
	 */
    public int getConNum(){
    	// This is not wrapped in CcpException, so it throws NullPointerException if no server is
    	// set or start has not run.
    	return this.ccpMinaUdpServer.getNioDatagramAcceptor().getManagedSessionCount();
    }
    
    /**
     * 向指定sessionId的客户端写数据
     * @param sessionId sessionId
     * @param obj 具体数据
     * @throws CcpException
     */
    public void write(Long sessionId,Object obj) throws CcpException {
        // A null id or a null payload is rejected before any lookup, with the params-illegal code.
        if(sessionId!=null && obj!=null){
        	try{
        		Map<Long,IoSession> conMap =  this.ccpMinaUdpServer.getNioDatagramAcceptor().getManagedSessions();
        		// An id that is not among the managed sessions gives null here, so the write below
        		// throws and reaches the caller as the write-fail code.
        		IoSession session = conMap.get(sessionId);
            	session.write(obj);
        	}catch(Exception e){
        		throw new CcpException(CcpErrorCode.ERROR_WRITE_CLIENT_FAIL,e);
        	}
        }else{
        	 throw new CcpException(CcpErrorCode.ERROR_WRITE_PARAMS_ILLEGAL);
        }
       
    }
    
    /**
     * 通过会话Id 获取会话信息
     * @param sessionId sessionId
     * @return session对象
     * @throws CcpException
     */
    public IoSession getSessionById(Long sessionId) throws CcpException{
    	if (sessionId == null){
    		throw new CcpException(CcpErrorCode.ERROR_WRITE_PARAMS_ILLEGAL);
    	}
    	try{
    		Map<Long,IoSession> conMap =  this.ccpMinaUdpServer.getNioDatagramAcceptor().getManagedSessions();
    		// Unlike write, an unknown id returns null instead of throwing, so callers must check
    		// the result.
    		return conMap.get(sessionId);
    	}catch(Exception e){
    		throw new CcpException(CcpErrorCode.ERROR_WRITE_CLIENT_FAIL,e);
    	}
    }
}
