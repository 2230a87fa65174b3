/*
 * Starts a CcpMinaUdpServer on a free UDP port with a UTF-8 text-line codec and sends it one
 * datagram from a loopback client socket. The handler records the session id of each ping, so the
 * test can address the sender. CcpMinaUdpHelper is then used to count sessions, look one up by id
 * and write a reply back to it. Its rules for unknown ids and null arguments are checked as well.
 */
package com.talletro.common.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;
import com.talletro.common.mina.server.udp.CcpMinaUdpHelper;
import com.talletro.common.mina.server.udp.CcpMinaUdpServer;
import com.talletro.common.mina.server.vo.CcpMinaUdpConfigVO;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.junit.Test;

public class CcpMinaUdpServerTest {

	@Test
	public void serverReceivesDatagramsAndHelperWritesBackById() throws Exception {
		final BlockingQueue<Long> senders = new LinkedBlockingQueue<Long>();
		int port;
		// DatagramSocket(0) gets a free UDP port, and closing it right away lets the server bind
		// the same number.
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		CcpMinaUdpConfigVO config = new CcpMinaUdpConfigVO();
		config.setServerPort(port);
		config.setReceiveBufferSize(2048);
		config.setMaxReadBufferSize(2048);
		config.setSendBufferSize(2048);
		config.setProtocolCodecFactory(new TextLineCodecFactory(StandardCharsets.UTF_8));
		config.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				// The text-line decoder strips the newline, so the decoded message equals plain
				// ping.
				if ("ping".equals(message)) {
					senders.add(session.getId());
				}
			}
		});
		CcpMinaUdpServer server = new CcpMinaUdpServer();
		server.setMinaUdpConfigVO(config);
		server.start();
		CcpMinaUdpHelper helper = new CcpMinaUdpHelper();
		helper.setCcpMinaUdpServer(server);

		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			client.setSoTimeout(5000);
			byte[] ping = "ping\n".getBytes(StandardCharsets.UTF_8);
			client.send(new DatagramPacket(ping, ping.length, InetAddress.getLoopbackAddress(), port));
			// Polling with a timeout waits for the handler to run on the MINA thread before the
			// helper is queried.
			Long id = senders.poll(5, TimeUnit.SECONDS);
			// One datagram from one client address yields exactly one session in the helper's
			// count.
			assertEquals(1, helper.getConNum());
			assertEquals(client.getLocalPort(),
					((InetSocketAddress) helper.getSessionById(id).getRemoteAddress()).getPort());

			helper.write(id, "回复");
			DatagramPacket reply = new DatagramPacket(new byte[256], 256);
			client.receive(reply);
			// The text-line encoder appends a line delimiter to the reply, and trim removes it
			// before the comparison.
			assertEquals("回复", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).trim());

			// Same contract as the TCP helper: an unknown id gives null on lookup but a
			// client-fail error on write.
			assertNull(helper.getSessionById(-1L));
			assertEquals(CcpErrorCode.ERROR_WRITE_PARAMS_ILLEGAL,
					assertThrows(CcpException.class, () -> helper.write(id, null)).getErrorCode());
			assertEquals(CcpErrorCode.ERROR_WRITE_PARAMS_ILLEGAL,
					assertThrows(CcpException.class, () -> helper.getSessionById(null)).getErrorCode());
			assertEquals(CcpErrorCode.ERROR_WRITE_CLIENT_FAIL,
					assertThrows(CcpException.class, () -> helper.write(-1L, "x")).getErrorCode());
		}
		server.stop();
		// After stop, the datagram acceptor reports itself inactive.
		assertEquals(false, server.getNioDatagramAcceptor().isActive());
	}
}
