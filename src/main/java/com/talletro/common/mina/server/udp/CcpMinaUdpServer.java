/*
 * Builds, configures and binds a MINA UDP acceptor from a CcpMinaUdpConfigVO, and tears it down
 * again. The config must be set before start. Each start creates a fresh acceptor, wires in the
 * handler and an optional codec filter, applies the socket buffer sizes, and then binds the
 * configured port. stop unbinds, clears the filter chain and disposes the acceptor, so it depends
 * on an earlier start. The acceptor is exposed through its getter so that helpers can count and
 * look up sessions.
 */
package com.talletro.common.mina.server.udp;

import com.talletro.common.mina.server.vo.CcpMinaUdpConfigVO;

import java.net.InetSocketAddress;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;

/**
 * Mina Udp 服务器 
 *
 */
public class CcpMinaUdpServer {
	    /**
		 * 服务Bean
		 */
		private NioDatagramAcceptor nioDatagramAcceptor;
		/**
		 * 配置信息
		 */
		private CcpMinaUdpConfigVO minaUdpConfigVO;

		public CcpMinaUdpConfigVO getMinaUdpConfigVO() {
			return minaUdpConfigVO;
		}

		public void setMinaUdpConfigVO(CcpMinaUdpConfigVO minaUdpConfigVO) {
			this.minaUdpConfigVO = minaUdpConfigVO;
		}

		public NioDatagramAcceptor getNioDatagramAcceptor() {
			return nioDatagramAcceptor;
		}

		public void setNioDatagramAcceptor(NioDatagramAcceptor nioDatagramAcceptor) {
			this.nioDatagramAcceptor = nioDatagramAcceptor;
		}
		/**
		 * 启动服务
		 */
		public void start() throws Exception {

			// 创建接收数据的Udp Socket,每个Udp Socket就是一个Transport
			nioDatagramAcceptor = new NioDatagramAcceptor();

			// 设置会话事件处理器
			nioDatagramAcceptor.setHandler(minaUdpConfigVO.getHandler());
			
			// The codec filter is added only when a factory is configured; without one, the
			// handler gets the acceptor's raw buffers.
			if (minaUdpConfigVO.getProtocolCodecFactory()!=null) 
			    nioDatagramAcceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(minaUdpConfigVO.getProtocolCodecFactory()));

			// 获取会话配置
			DatagramSessionConfig datagramSessionConfig = nioDatagramAcceptor.getSessionConfig();

			// 地址复用属性
			datagramSessionConfig.setReuseAddress(true);
			
			// 接收数据缓冲区大小
			datagramSessionConfig.setReceiveBufferSize(minaUdpConfigVO.getReceiveBufferSize());
			// 最大可读缓冲区大小
			datagramSessionConfig.setMaxReadBufferSize(minaUdpConfigVO.getMaxReadBufferSize());
			// 发送缓冲区大小
			datagramSessionConfig.setSendBufferSize(minaUdpConfigVO.getSendBufferSize());
			
			// 绑定监听端口
			nioDatagramAcceptor.bind(new InetSocketAddress(minaUdpConfigVO.getServerPort()));
		}
		/**
		 * 停止服务
		 */
		public void stop() {
			// Unbinding first stops new datagrams from arriving before the chain is cleared and
			// dispose releases the acceptor's resources.
			nioDatagramAcceptor.unbind();
			nioDatagramAcceptor.getFilterChain().clear();
			nioDatagramAcceptor.dispose();
		}
}
