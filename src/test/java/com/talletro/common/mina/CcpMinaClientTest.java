/*
 * Tests CcpMinaClient against a real CcpMinaTcpServer on a loopback port, built with the text-line
 * helper from CcpMinaTcpServerTest. Received lines and opened sessions go into blocking queues, so
 * each test waits with a timeout instead of sleeping blindly. A fresh server is started before
 * each test and stopped after it. The cases cover JSON-line delivery, skipping of empty maps,
 * delivery after a server outage, the end of the sender thread named by serverName, and config
 * validation.
 */
package com.talletro.common.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;
import com.talletro.common.json.CcpJacksonkMapper;
import com.talletro.common.mina.client.CcpMinaClient;
import com.talletro.common.mina.client.CcpMinaConfig;
import com.talletro.common.mina.server.tcp.CcpMinaTcpServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CcpMinaClientTest {

	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final BlockingQueue<IoSession> sessions = new LinkedBlockingQueue<IoSession>();
	private CcpMinaTcpServer server;
	private int port;

	@Before
	public void startServer() throws Exception {
		// Binding port 0 lets the OS pick a free port, and the socket is closed at once so the
		// MINA server can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		listen();
	}

	private void listen() throws Exception {
		// Kept separate from startServer so the reconnect test can start a new server on the same
		// port after stopping the first one.
		server = CcpMinaTcpServerTest.startTextLineServer(port, false, null, new IoHandlerAdapter() {
			@Override
			public void sessionOpened(IoSession session) {
				sessions.add(session);
			}

			@Override
			public void messageReceived(IoSession session, Object message) {
				lines.add(message.toString());
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private CcpMinaClient connect(String host, int port, String name) throws CcpException {
		CcpMinaConfig config = new CcpMinaConfig();
		config.setHost(host);
		config.setPort(port);
		config.setEncodeing("UTF-8");
		config.setServerName(name);
		return new CcpMinaClient(config);
	}

	/**
	 * Polls up to 50 times, 100 ms apart (about five seconds), for any live thread with the given
	 * name, and returns true as soon as none is left.
	 */
	private static boolean senderEnds(String name) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			boolean alive = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				alive |= t.getName().equals(name) && t.isAlive();
			}
			if (!alive) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void sendsMapsAsJsonLinesAndStops() throws Exception {
		CcpMinaClient client = connect("127.0.0.1", port, "sender1");
		Map<String, String> first = new HashMap<String, String>();
		first.put("cmd", "doPush");
		first.put("data", "测试用！");
		client.sendSingleMessage(first);
		assertEquals(first, CcpJacksonkMapper.convertStringToMap(lines.poll(5, TimeUnit.SECONDS)));

		// Empty maps, whether sent alone or inside a batch, produce no line: only the two
		// non-empty maps arrive, and the 1.5 s poll confirms that nothing else follows.
		client.sendSingleMessage(new HashMap<String, String>());
		client.sendMultiMessage(Arrays.asList(Collections.singletonMap("n", "1"),
				new HashMap<String, String>(), Collections.singletonMap("n", "2")));
		assertEquals("{\"n\":\"1\"}", lines.poll(5, TimeUnit.SECONDS));
		assertEquals("{\"n\":\"2\"}", lines.poll(5, TimeUnit.SECONDS));
		assertNull(lines.poll(1500, TimeUnit.MILLISECONDS));

		client.stop();
		assertEquals(true, senderEnds("sender1"));
	}

	@Test
	public void reconnectsAndKeepsMessagesWhileServerIsDown() throws Exception {
		CcpMinaClient client = connect("127.0.0.1", port, "sender2");
		// Waits for the client's session to open, so the server is stopped only after a first
		// connection existed. The message is then sent while nothing listens, and it must still
		// arrive once listen() restarts the server 2.5 s later.
		sessions.poll(5, TimeUnit.SECONDS);
		server.stop();
		client.sendSingleMessage(Collections.singletonMap("n", "queued"));
		Thread.sleep(2500);
		listen();
		assertEquals("{\"n\":\"queued\"}", lines.poll(5, TimeUnit.SECONDS));
		client.stop();
		assertEquals(true, senderEnds("sender2"));
	}

	@Test
	public void refusesEmptyHostOrPortZero() {
		assertEquals(CcpErrorCode.ERROR_MINA_PARAMS_ILLEGAL,
				assertThrows(CcpException.class, () -> connect("", port, "x")).getErrorCode());
		assertEquals(CcpErrorCode.ERROR_MINA_PARAMS_ILLEGAL,
				assertThrows(CcpException.class, () -> connect("127.0.0.1", 0, "x")).getErrorCode());
		assertFalse(lines.iterator().hasNext());
	}
}
