package com.talletro.common.mina.client;

import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;
import com.talletro.common.json.CcpJacksonkMapper;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CcpMinaClient{

	private static Logger logger = LoggerFactory.getLogger(CcpMinaClient.class);
	
	private volatile SocketConnector socketConnector = null;
	private ConnectFuture cf = null;// 判断是否这次连接结束
	private IoSession session = null;// 用于发送消息的会话
	private InetSocketAddress addr = null;
	private Queue<String> pushList = new LinkedBlockingQueue<String>();
	
	/**
	 * 构造函数：按配置的主机、端口和编码连接mina服务端，并启动发送线程
	 * @param ccpMinaConfig 连接配置
	 * @throws CcpException 主机为空或端口为0时抛出
	 */
	public CcpMinaClient(CcpMinaConfig ccpMinaConfig) throws CcpException {
		// A port of 0 is treated as unset; an empty host and a zero port are both rejected before
		// any socket is made.
		if( StringUtils.isEmpty(ccpMinaConfig.getHost()) || ccpMinaConfig.getPort()==0 ){
			throw new CcpException(CcpErrorCode.ERROR_MINA_PARAMS_ILLEGAL);
		}
		TextLineCodecFactory textLineCodecFactory=null;
		// Without an encoding the codec keeps its default charset; an unknown name makes
		// Charset.forName throw here.
		if(StringUtils.isEmpty(ccpMinaConfig.getEncodeing())){
			textLineCodecFactory = new TextLineCodecFactory();
		}else{
			textLineCodecFactory = new TextLineCodecFactory(Charset.forName(ccpMinaConfig.getEncodeing()));
		}
		 socketConnector = new NioSocketConnector();
	     socketConnector.getFilterChain().addLast("mychain",new ProtocolCodecFilter(textLineCodecFactory));
		 // Sessions go idle after 60 seconds with no reads or writes; the handler only logs the
		 // idle event.
		 socketConnector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 60);
		 socketConnector.getSessionConfig().setTcpNoDelay(true);
		 socketConnector.setConnectTimeoutMillis(30000);
		 PushNotificationHandler ioHandler = new PushNotificationHandler();
		 socketConnector.setHandler(ioHandler);
		 addr = new InetSocketAddress(ccpMinaConfig.getHost(), ccpMinaConfig.getPort());
		 cf = socketConnector.connect(addr);
		 // This blocks the constructor until the connect succeeds or times out after 30 seconds;
		 // getSession then throws if the connect failed.
		 cf.awaitUninterruptibly();
		 try {
			 session = cf.getSession();
		 } catch (RuntimeException e) {
			 // A failed connect disposes the connector, so its I/O threads do not outlive the constructor.
			 socketConnector.dispose();
			 throw e;
		 }
		 String serverName=ccpMinaConfig.getServerName();
		 if(serverName==null||serverName.equals("")) serverName="DefaultServerName";
		// The sender thread is not a daemon and loops until stop, so it keeps the JVM alive after
		// main returns while the client runs.
		new MyPush(serverName).start();// 启动自连接模块，这模块的功能就是自动重连，并且继续发送信息
	}
	/**
     * 发送一条消息-json
     * @param map 消息内容
     */
    public  void sendSingleMessage(Map<String,String> map) {
    	try {
    		if(map ==null || map.size() ==0 ){
        		logger.error("map is null");
        		return;
        	}
			// Messages are only queued here; the MyPush thread does the writing, so a send
			// returning gives no sign of delivery.
			pushList.add(CcpJacksonkMapper.convertObjectToString(map));
		} catch (CcpException e) {
			logger.error(e.getMessage(), e);
		}
    }

    /**
     * 发送多条消息-json
     * @param list 消息内容列表
     */
    public void sendMultiMessage(List<Map<String,String>> list) {
    	try {
    		if(list ==null || list.size() ==0 ){
        		logger.error("list is null");
        		return;
        	}
			// Each map goes through sendSingleMessage, so an empty or failing map is logged and
			// skipped while the rest are still queued.
			for (Map<String,String> map: list) {
				sendSingleMessage(map);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
    }
    
    public void stop() {
    	// After this the connector and session are null, and the sender thread leaves its loop.
    	socketConnector.getFilterChain().clear();
		socketConnector.dispose();
        socketConnector = null;
        session = null;
    }
    
    /**
	 * 连接事件处理类：记录异常、收发消息及会话状态的日志，会话关闭时停止客户端
	 */
	class PushNotificationHandler extends IoHandlerAdapter {
		@Override
		public void exceptionCaught(IoSession session, Throwable cause)
				throws Exception {
			logger.error(cause.getMessage(), cause);
		}

		@Override
		public void messageReceived(IoSession session, Object message)
				throws Exception {
			logger.info("messageReceived: " + message.toString());
		}

		@Override
		public void messageSent(IoSession session, Object message)
				throws Exception {
			logger.info("messageSent: " + message.toString());
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			// The connector stays, so the sender thread reconnects; only stop() tears it down.
			logger.info("session closed");
		}

		@Override
		public void sessionCreated(IoSession session) throws Exception {
			logger.info("session created");
		}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status)
				throws Exception {
			logger.info("session idle");
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			logger.info("session opened");
		}

	}
	/**
	 * 发送线程：循环从消息队列取消息发送，连接断开时先重连，队列为空时休眠1秒，客户端停止后退出
	 */
	class MyPush extends Thread {
		public MyPush(String threadName) {
			super(threadName);
		}

		public void run() {
			while (socketConnector != null) {
				String msg=null;
				try {
					// The message stays at the head of the queue until it is written, so a failed
					// reconnect or write keeps it for the next turn.
					msg=pushList.peek();
					if(!session.isConnected()){
						reConnectMinaServer();
					}
					if(msg!=null){
						session.write(msg);
						pushList.poll();
						logger.info("Send msg:[{}]",msg);
					}else{
						// Sleeping one second only when the queue is empty bounds polling; a full
						// queue drains with no delay.
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(),e);
				}
			}
		}
	}
	
	private void reConnectMinaServer() throws InterruptedException{
		// The reconnect waits a second, so a server that is down is tried once a second, then
		// reuses the address and connector from construction and blocks like the first connect.
		Thread.sleep(1000);
		cf = socketConnector.connect(addr);
		cf.awaitUninterruptibly();
		session = cf.getSession();
		logger.info("reconnect mina server");
	}

	public static void main(String[] args) {
		
		CcpMinaConfig ccpMinaConfig = new CcpMinaConfig();
		ccpMinaConfig.setHost("127.0.0.1");
		ccpMinaConfig.setPort(11111);
		ccpMinaConfig.setEncodeing("UTF-8");
		try {
			CcpMinaClient ccpMinaClient = new CcpMinaClient(ccpMinaConfig);
			Map<String,String> map = new HashMap<String,String>();
			
			map.put("cmd", "doPush");
			map.put("appType", "0");
			map.put("token", "YOUR_DEVICE_TOKEN");
			map.put("data", "测试用！");
			ccpMinaClient.sendSingleMessage(map);
		} catch (CcpException e) {
			e.printStackTrace();
		}
		
	}

}
