/*
 * Starts one redis-server process for the whole class and builds a shared CcpRedisClient through
 * CcpRedisHelper, passing the same config as both arguments. Tests cover key expiry, hashes,
 * dropping a connection after a timed-out command, a missing pool or key, the client's main method
 * and the TestRedis load thread.
 */
package com.talletro.common.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs against a real redis-server, started on a free loopback port with persistence off.
 */
public class CcpRedisHelperTest {

	private static Process redis;
	private static int port;
	private static CcpRedisClient client;

	@BeforeClass
	public static void startRedis() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Binding only to loopback, with --save empty and appendonly off, keeps the server from
		// writing data files; its output is discarded.
		redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
				"--save", "", "--appendonly", "no").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// testOnBorrow stays off, so no PING on borrow hides a connection that was handed back.
		CcpRedisConfig config = new CcpRedisConfig();
		config.setMaxAction(8);
		config.setMaxIdle(4);
		config.setMaxWait(2000);
		config.setTestOnBorrow(true);
		config.setRedisServerIp("127.0.0.1");
		config.setRedisServerPort(port);
		// The server needs time to accept connections. Each attempt builds a new helper and sets a
		// key; a CcpException means the server is not up yet, so the loop sleeps 100 ms and tries
		// again, up to 50 times. If every attempt fails, client stays null.
		for (int i = 0; i < 50 && client == null; i++) {
			try {
				CcpRedisClient built = new CcpRedisHelper(config, config).getCcpRedisClient();
				built.set("ready", "1", 0);
				client = built;
			} catch (CcpException e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopRedis() {
		redis.destroy();
	}

	@Test
	public void setAndGetWithExpiry() throws Exception {
		// With a 1-second expiry, the key is gone 2.1 s later, both for get and for containsKey.
		assertEquals("OK", client.set("k1", "值", 1));
		assertEquals("值", client.get("k1"));
		Thread.sleep(2100);
		assertNull(client.get("k1"));
		assertFalse(client.containsKey("k1"));
	}

	@Test
	public void hashesDeleteAndContains() throws CcpException {
		assertEquals(1L, client.hset("h1", "f1", "v1", 0));
		assertEquals("v1", client.hget("h1", "f1"));
		Map<String, String> map = new HashMap<String, String>();
		map.put("a", "1");
		map.put("b", "2");
		assertEquals("OK", client.hmset("h2", map, 60));
		assertEquals(map, client.hgetAll("h2"));
		assertTrue(client.containsKey("h2", "a"));
		assertEquals(1L, client.hdel("h2", "a"));
		assertFalse(client.containsKey("h2", "a"));
		assertTrue(client.containsKey("h1"));
		assertEquals(1L, client.del("h1"));
		assertFalse(client.containsKey("h1"));
	}

	@Test
	public void dropsConnectionWhoseCommandTimedOut() throws Exception {
		// testOnBorrow stays off, so no PING on borrow hides a connection that was handed back.
		CcpRedisConfig config = new CcpRedisConfig();
		config.setMaxAction(8);
		config.setMaxIdle(4);
		config.setRedisServerIp("127.0.0.1");
		config.setRedisServerPort(port);
		CcpRedisClient unchecked = new CcpRedisHelper(config, config).getCcpRedisClient();
		unchecked.set("first", "1", 60);
		unchecked.set("second", "2", 60);
		try (Socket admin = new Socket("127.0.0.1", port)) {
			// CLIENT PAUSE 2500 stalls the server's clients for 2.5 s, and reading one byte waits
			// for the reply, so the pause is in effect before the next command.
			admin.getOutputStream().write("CLIENT PAUSE 2500\r\n".getBytes(StandardCharsets.US_ASCII));
			admin.getInputStream().read();
		}
		// Reading second back as 2 checks that the connection whose get timed out did not go back
		// to the pool, where its late reply for first could be read instead.
		assertEquals(CcpErrorCode.ERROR_REDIS_OPERATE_FAIL,
				assertThrows(CcpException.class, () -> unchecked.get("first")).getErrorCode());
		Thread.sleep(1000);
		assertEquals("2", unchecked.get("second"));
	}

	@Test
	public void refusesMissingPoolOrKey() {
		// A client made with the no-arg constructor has no pool, so both set and get are refused
		// with a pool error; a null key on the working client is a param error instead.
		CcpRedisClient noPool = new CcpRedisClient();
		assertEquals(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL,
				assertThrows(CcpException.class, () -> noPool.set("k", "v", 0)).getErrorCode());
		assertEquals(CcpErrorCode.ERROR_REDIS_POOL_ILLEGAL,
				assertThrows(CcpException.class, () -> noPool.get("k")).getErrorCode());
		assertEquals(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL,
				assertThrows(CcpException.class, () -> client.get(null)).getErrorCode());
		assertEquals(CcpErrorCode.ERROR_REDIS_PARAM_ILLEGAL,
				assertThrows(CcpException.class, () -> client.set(null, "v", 0)).getErrorCode());
	}

	@Test
	public void mainWritesTestKeyWithTenSecondExpiry() {
		// The test passes host and port through system properties before calling main, then uses a
		// plain Jedis connection to check that test1 holds the expected value with a TTL above 0
		// and at most 10 s.
		System.setProperty("redis.host", "127.0.0.1");
		System.setProperty("redis.port", String.valueOf(port));
		CcpRedisClient.main(new String[0]);
		Jedis jedis = new Jedis("127.0.0.1", port);
		assertEquals("eeeeeeeeeeee", jedis.get("test1"));
		long ttl = jedis.ttl("test1");
		assertTrue(ttl > 0 && ttl <= 10);
		jedis.disconnect();
	}

	@Test
	public void loadThreadsWriteThenReadBack() throws Exception {
		// TestRedis with 7 and 0 on the write pool is expected to store 200 keys memkey_7_i, each
		// with value aaaaaa followed by the key. The run with 1 on the read pool prints values,
		// which are captured to confirm that no error+ marker appears.
		TestRedis writer = new TestRedis(7, 0, client.getWriteRedisPool());
		writer.start();
		writer.join(30000);
		for (int i = 0; i < 200; i++) {
			assertEquals("aaaaaamemkey_7_" + i, client.get("memkey_7_" + i));
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new TestRedis(7, 1, client.getReadRedisPool()).run();
		} finally {
			// Restoring System.out in finally keeps the capture from swallowing later output, even
			// when the run throws.
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").contains("aaaaaamemkey_7_4"));
		assertFalse(printed.toString("UTF-8").contains("error+"));
	}
}
