/*
 * Stand-in for the push server that CcpMinaClient.main talks to; it is not the real push server,
 * which commands other machines. It starts the project's own CcpMinaTcpServer on port 11111 (or
 * the port given as the first argument) with a UTF-8 text-line codec, and prints each line that it
 * receives.
 */
package com.talletro.common.stubs;

import com.talletro.common.mina.server.tcp.CcpMinaTcpServer;
import com.talletro.common.mina.server.vo.CcpMinaTcpConfigVO;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;

public class CcpPushServerStub {

	public static void main(String[] args) throws Exception {
		CcpMinaTcpConfigVO config = new CcpMinaTcpConfigVO();
		config.setServerPort(args.length > 0 ? Integer.parseInt(args[0]) : 11111);
		config.setReceiveBufferSize(2048);
		config.setReadBufferSize(2048);
		config.setSendBufferSize(2048);
		config.setConnecorMax(100);
		config.setIdleTime(60);
		config.setProtocolCodecFactory(new TextLineCodecFactory(StandardCharsets.UTF_8));
		config.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				System.out.println(message);
			}
		});
		CcpMinaTcpServer server = new CcpMinaTcpServer();
		server.setMinaTcpConfigVO(config);
		server.start();
		System.out.println("push server stand-in listening on " + config.getServerPort());
	}
}
