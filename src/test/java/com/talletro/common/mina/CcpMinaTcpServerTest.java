/*
 * Tests CcpMinaTcpServer and CcpMinaTcpHelper over plain TCP and over SSL, using UTF-8 text lines.
 * startTextLineServer builds a CcpMinaTcpConfigVO with 2048-byte buffers, a connecorMax of 10 and
 * an idle time of 60, and CcpMinaClientTest reuses it. The plain test drives the helper's session
 * registry: counting sessions, announcing ids, looking them up and writing to one of them. The SSL
 * test creates a throwaway JKS with keytool and connects through a TLS socket that trusts it. It
 * also checks that the config's toString leaves out the password.
 */
package com.talletro.common.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;
import com.talletro.common.mina.server.tcp.CcpMinaTcpHelper;
import com.talletro.common.mina.server.tcp.CcpMinaTcpServer;
import com.talletro.common.mina.server.vo.CcpMinaTcpConfigVO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.junit.Test;

public class CcpMinaTcpServerTest {

	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private int port;

	/**
	 * Stores a free port in the field so the test can dial it; the handler puts every received
	 * line into the shared queue.
	 */
	private CcpMinaTcpServer start(boolean ssl, String storeName) throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		return startTextLineServer(port, ssl, storeName, new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				lines.add(message.toString());
			}
		});
	}

	static CcpMinaTcpServer startTextLineServer(int port, boolean ssl, String storeName, IoHandler handler)
			throws Exception {
		CcpMinaTcpConfigVO config = new CcpMinaTcpConfigVO();
		config.setServerPort(port);
		config.setReceiveBufferSize(2048);
		config.setReadBufferSize(2048);
		config.setSendBufferSize(2048);
		config.setConnecorMax(10);
		config.setIdleTime(60);
		config.setSslEnable(ssl);
		// The key store and trust store use the same bare file name, and the SSL test expects the
		// server to find that file in the keystory folder.
		config.setSslKeyStoreFileName(storeName);
		config.setSslTrustStoreFileName(storeName);
		config.setSslPassword("ccppass");
		config.setProtocolCodecFactory(new TextLineCodecFactory(StandardCharsets.UTF_8));
		config.setHandler(handler);
		CcpMinaTcpServer server = new CcpMinaTcpServer();
		server.setMinaTcpConfigVO(config);
		server.start();
		return server;
	}

	private static BufferedReader reader(Socket socket) throws Exception {
		// A 5 s read timeout makes a missing line fail the test instead of hanging it.
		socket.setSoTimeout(5000);
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
	}

	@Test
	public void helperCountsLooksUpAndWritesSessionsById() throws Exception {
		CcpMinaTcpServer server = start(false, null);
		CcpMinaTcpHelper helper = new CcpMinaTcpHelper();
		helper.setCcpMinaTcpServer(server);
		try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port)) {
			// Sessions register asynchronously after connect, so this waits up to about five
			// seconds for both of them.
			for (int i = 0; i < 50 && helper.getConNum() < 2; i++) {
				Thread.sleep(100);
			}
			assertEquals(2, helper.getConNum());

			// The test expects sendConMessage to send each connected client its own session id as
			// one line; that is how the ids are learned here.
			helper.sendConMessage();
			Long idA = Long.valueOf(reader(a).readLine());
			Long idB = Long.valueOf(reader(b).readLine());
			assertNotEquals(idA, idB);
			IoSession sessionA = helper.getSessionById(idA);
			// The session's remote port equals socket a's local port, which shows that the id
			// really maps to a.
			assertEquals(a.getLocalPort(), ((InetSocketAddress) sessionA.getRemoteAddress()).getPort());

			helper.write(idB, "只给B");
			assertEquals("只给B", reader(b).readLine());

			// An unknown id gives null from lookup but a client-fail exception from write; a null
			// id or a null message is a params error.
			assertNull(helper.getSessionById(-1L));
			assertEquals(CcpErrorCode.ERROR_WRITE_PARAMS_ILLEGAL,
					assertThrows(CcpException.class, () -> helper.write(null, "x")).getErrorCode());
			assertEquals(CcpErrorCode.ERROR_WRITE_PARAMS_ILLEGAL,
					assertThrows(CcpException.class, () -> helper.write(idA, null)).getErrorCode());
			assertEquals(CcpErrorCode.ERROR_WRITE_PARAMS_ILLEGAL,
					assertThrows(CcpException.class, () -> helper.getSessionById(null)).getErrorCode());
			assertEquals(CcpErrorCode.ERROR_WRITE_CLIENT_FAIL,
					assertThrows(CcpException.class, () -> helper.write(-1L, "x")).getErrorCode());
		}
		server.stop();
		// Once stopped, nothing listens on the port, so a new connection is refused.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
	}

	@Test
	public void sslServerReadsStoresFromKeystoryFolder() throws Exception {
		// The path is absolute, so the store sits in a keystory folder at the file-system root;
		// any old copy is removed so keytool can create a new one.
		File store = new File("/keystory/ccp-test.jks");
		store.getParentFile().mkdirs();
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "ccp", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
				"-keystore", store.getPath(), "-storepass", "ccppass", "-keypass", "ccppass").inheritIO().start();
		// keytool exits with 0 on success; it generates an RSA key pair for CN=localhost, valid
		// for two days.
		assertEquals(0, keytool.waitFor());
		try {
			CcpMinaTcpServer server = start(true, "ccp-test.jks");
			KeyStore trust = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(store)) {
				trust.load(in, "ccppass".toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			try (Socket socket = context.getSocketFactory().createSocket("127.0.0.1", port)) {
				OutputStream out = socket.getOutputStream();
				out.write("加密的一行\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				assertEquals("加密的一行", lines.poll(10, TimeUnit.SECONDS));
			}
			assertFalse(server.getMinaTcpConfigVO().toString().contains("ccppass"));
			server.stop();
		} finally {
			// Deleting in finally leaves no key store behind, even when the TLS checks fail.
			store.delete();
		}
		// With a store name that does not exist, start is expected to throw, with a message saying
		// the file does not exist.
		Exception e = assertThrows(Exception.class, () -> start(true, "ccp-missing.jks"));
		assertTrue(e.getMessage().contains("does not exist"));
	}
}
