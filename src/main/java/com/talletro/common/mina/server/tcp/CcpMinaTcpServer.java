/*
 * Builds and runs a MINA TCP server from a CcpMinaTcpConfigVO. start creates a fresh
 * NioSocketAcceptor, stacks optional SSL, an optional codec and a logging filter, applies socket
 * and idle settings from the config, attaches the configured handler and binds the port. The
 * config must be set before start, and stop works on the acceptor that start created.
 * getSslContext builds the SSL filter's context from stores in a fixed directory, and the exposed
 * acceptor lets CcpMinaTcpHelper reach its sessions.
 */
package com.talletro.common.mina.server.tcp;

import com.talletro.common.mina.server.vo.CcpMinaTcpConfigVO;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.ssl.KeyStoreFactory;
import org.apache.mina.filter.ssl.SslContextFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class CcpMinaTcpServer {

	private NioSocketAcceptor nioSocketAcceptor;
	private CcpMinaTcpConfigVO minaTcpConfigVO;

	public CcpMinaTcpConfigVO getMinaTcpConfigVO() {
		return minaTcpConfigVO;
	}

	public void setMinaTcpConfigVO(CcpMinaTcpConfigVO minaTcpConfigVO) {
		this.minaTcpConfigVO = minaTcpConfigVO;
	}

	public NioSocketAcceptor getNioSocketAcceptor() {
		return nioSocketAcceptor;
	}

	public void setNioSocketAcceptor(NioSocketAcceptor nioSocketAcceptor) {
		this.nioSocketAcceptor = nioSocketAcceptor;
	}

	public void start() throws Exception{
		try {
			// Each start builds a new acceptor, so the filters below are added to an empty chain.
			nioSocketAcceptor = new NioSocketAcceptor();
			
			//设置ssl
			if(minaTcpConfigVO.isSslEnable()){
				SslFilter sslFilter = new SslFilter(
						getSslContext(minaTcpConfigVO.getSslKeyStoreFileName(),
										  minaTcpConfigVO.getSslTrustStoreFileName(),
										  minaTcpConfigVO.getSslPassword()));
				// Incoming data passes the filters in the order they were added, so SSL sits first
				// to decrypt bytes before the codec decodes them, and the logger comes last and
				// sees decoded messages.
				nioSocketAcceptor.getFilterChain().addLast("sslFilter", sslFilter);
			}
			
			//设置编解码工厂
			if(minaTcpConfigVO.getProtocolCodecFactory()!=null){
				nioSocketAcceptor.getFilterChain().addLast("codec",
				        new ProtocolCodecFilter(minaTcpConfigVO.getProtocolCodecFactory()));
			}
			
			//设置日志
			LoggingFilter filter = new LoggingFilter();
			// All seven event types log at DEBUG, so they appear only when that logger is enabled
			// at DEBUG.
			filter.setExceptionCaughtLogLevel(LogLevel.DEBUG);
			filter.setMessageReceivedLogLevel(LogLevel.DEBUG);
			filter.setMessageSentLogLevel(LogLevel.DEBUG);
			filter.setSessionClosedLogLevel(LogLevel.DEBUG);
			filter.setSessionCreatedLogLevel(LogLevel.DEBUG);
			filter.setSessionIdleLogLevel(LogLevel.DEBUG);
			filter.setSessionOpenedLogLevel(LogLevel.DEBUG);
			nioSocketAcceptor.getFilterChain().addLast("logger", filter);

			//设置其他参数
			nioSocketAcceptor.setReuseAddress(true);
			// Reuse on the acceptor covers the listening socket, so a restart can bind the port
			// while old connections linger in TIME_WAIT, and the session setting applies it to
			// accepted sockets.
			nioSocketAcceptor.getSessionConfig().setReuseAddress(true);
			//设置输入缓冲区的大小
			nioSocketAcceptor.getSessionConfig().setReceiveBufferSize(minaTcpConfigVO.getReceiveBufferSize());
			//设置读缓冲区的大小
			nioSocketAcceptor.getSessionConfig().setReadBufferSize(minaTcpConfigVO.getReadBufferSize());
			//设置输出缓冲区的大小
			nioSocketAcceptor.getSessionConfig().setSendBufferSize(minaTcpConfigVO.getSendBufferSize());
			//禁用Nagle算法，减少发送延迟
			nioSocketAcceptor.getSessionConfig().setTcpNoDelay(true);
			//设置等待连接队列的长度
			nioSocketAcceptor.setBacklog(minaTcpConfigVO.getConnecorMax());
			//设置空闲时间
			//IdleStatus.BOTH_IDLE 设置读、写性能都判断为空闲
			nioSocketAcceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, minaTcpConfigVO.getIdleTime());
			//设置监听端口
			nioSocketAcceptor.setDefaultLocalAddress(new InetSocketAddress(minaTcpConfigVO.getServerPort()));
			//设置处理类
			nioSocketAcceptor.setHandler(minaTcpConfigVO.getHandler());
			//开启服务
			nioSocketAcceptor.bind();
		} catch (Exception e) {
			throw e;
		}
	}

	public void stop(){
		// Unbinding first stops new connections before the chain is cleared and dispose releases
		// the acceptor's threads.
		nioSocketAcceptor.unbind();
		nioSocketAcceptor.getFilterChain().clear();
		nioSocketAcceptor.dispose();
	}
	
	/**
	 * SSL传输使用，从keystory目录加载密钥库和信任库文件，生成SSLContext，
	 * 密钥库和信任库使用同一个密码，文件不存在时抛出异常
	 */
	public SSLContext getSslContext (String keyStoreName,String trustStoreName,String password) throws Exception {
		SSLContext sslContext = null;
		try {
			// The path is rooted at the filesystem's keystory directory, e.g. "server.jks" becomes
			// /keystory/server.jks on Unix, so it does not depend on the working directory.
			File keyStoreFile = new File(getKeyStoryPath() + keyStoreName);
			File trustStoreFile = new File(getKeyStoryPath() + trustStoreName);
			if( !keyStoreFile.exists() || !trustStoreFile.exists() ){
				throw new Exception("[Loading ssl file error] : Keystore or Truststore file does not exist");
			}
			KeyStoreFactory keyStoreFactory = new KeyStoreFactory();
			keyStoreFactory.setDataFile(keyStoreFile);
			keyStoreFactory.setPassword(password);
			KeyStoreFactory trustStoreFactory = new KeyStoreFactory();
			trustStoreFactory.setDataFile(trustStoreFile);
			trustStoreFactory.setPassword(password);
			//create SSLContext
			SslContextFactory sslContextFactory = new SslContextFactory();
			KeyStore keyStore = keyStoreFactory.newInstance();
			sslContextFactory.setKeyManagerFactoryKeyStore(keyStore);
			KeyStore trustKeyStore = trustStoreFactory.newInstance();
			sslContextFactory.setTrustManagerFactoryKeyStore(trustKeyStore);
			// One password unlocks both stores and the private keys inside the key store.
			sslContextFactory.setKeyManagerFactoryKeyStorePassword(password);
			sslContext = sslContextFactory.newInstance();
		} catch (Exception e){
			throw e;
		}
		return sslContext;
	}
	
	private String getKeyStoryPath(){
		return File.separator + "keystory" + File.separator;
	}


}
