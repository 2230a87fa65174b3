/*
 * Replacement for a MongoDB server, for tests and local runs; it is not MongoDB. Storage and
 * queries are done by mongo-java-server's MemoryBackend. This class adds only what the 2.x driver
 * sends and that backend lacks: aggregate without a cursor option (answered with "result"), the
 * group command (reduce and finalize run in Nashorn), SCRAM-SHA-1 sign-in (saslStart and
 * saslContinue) against the users that it is given, and the legacy OP_KILL_CURSORS message that
 * the driver sends when it closes a cursor early (after a limit), which the backend's wire decoder
 * refuses by closing the connection.
 */
package com.talletro.common.stubs;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.codehaus.jackson.map.ObjectMapper;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

public class CcpMongodbServerStub extends MemoryBackend {

	private static final int ITERATIONS = 4096;
	private static final String GROUP_JS = "function ccpAdd(groups, key, doc, initial) {"
			+ " var g = groups[key]; if (!g) { g = JSON.parse(key); var i = JSON.parse(initial);"
			+ " for (var p in i) g[p] = i[p]; groups[key] = g; } reduce(JSON.parse(doc), g); }"
			+ " function ccpFinish(groups) { var out = []; for (var k in groups) { var g = groups[k];"
			+ " if (finalize) { var r = finalize(g); if (r !== undefined) g = r; } out.push(g); }"
			+ " return JSON.stringify(out); }";

	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger conversationIds = new AtomicInteger();
	/** user name to password */
	private final Map<String, String> users = new HashMap<String, String>();
	/** open sign-in conversations by ID */
	private final Map<Integer, Conversation> conversations = new ConcurrentHashMap<Integer, Conversation>();

	/** One SCRAM-SHA-1 sign-in between its saslStart and its last saslContinue. */
	private static class Conversation {
		private final byte[] saltedPassword;
		/** client-first-bare and server-first, the start of the auth message */
		private final String authMessageStart;
		private final String nonce;
		/** set once the client's proof has been checked */
		private boolean proven;

		Conversation(byte[] saltedPassword, String authMessageStart, String nonce) {
			this.saltedPassword = saltedPassword;
			this.authMessageStart = authMessageStart;
			this.nonce = nonce;
		}
	}

	/**
	 * @param userPasswords users that may sign in, each as user:password
	 */
	public CcpMongodbServerStub(String... userPasswords) {
		for (String pair : userPasswords) {
			users.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
		}
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		if (channel != null && channel.pipeline().get(KillCursorsDecoder.class) == null) {
			channel.pipeline().addFirst(new KillCursorsDecoder());
		}
		try {
			if (command.equals("aggregate") && !query.containsKey("cursor")) {
				Document withCursor = query.clone();
				withCursor.put("cursor", new Document());
				Document cursor = (Document) super.handleCommand(channel, databaseName, command, withCursor).get("cursor");
				return new Document("result", cursor.get("firstBatch")).append("ok", 1);
			} else if (command.equals("group")) {
				return group(databaseName, (Document) query.get("group"));
			} else if (command.equals("saslStart")) {
				return saslStart(new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8));
			} else if (command.equals("saslContinue")) {
				return saslContinue((Integer) query.get("conversationId"),
						new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	/**
	 * Selects with cond, groups on the key fields, runs $reduce against a copy of initial for each
	 * document, then finalize on each group.
	 */
	private Document group(String databaseName, Document args) throws Exception {
		ScriptEngine js = new ScriptEngineManager().getEngineByName("nashorn");
		js.eval("var reduce = " + code(args.get("$reduce")) + "; var finalize = "
				+ (args.get("finalize") == null ? "null" : code(args.get("finalize"))) + "; " + GROUP_JS);
		Object groups = js.eval("({})");
		String initial = mapper.writeValueAsString(convert(args.get("initial"), false));
		Document cond = args.get("cond") == null ? new Document() : (Document) args.get("cond");
		Document keyFields = (Document) args.get("key");
		MongoCollection<?> collection = resolveDatabase(databaseName).resolveCollection((String) args.get("ns"), false);
		int count = 0;
		for (Document doc : collection == null ? Collections.<Document>emptyList() : collection.handleQuery(cond)) {
			Map<String, Object> key = new LinkedHashMap<String, Object>();
			for (String field : keyFields.keySet()) {
				key.put(field, convert(doc.get(field), false));
			}
			((Invocable) js).invokeFunction("ccpAdd", groups, mapper.writeValueAsString(key),
					mapper.writeValueAsString(convert(doc, false)), initial);
			count++;
		}
		List<?> retval = (List<?>) convert(mapper.readValue((String) ((Invocable) js).invokeFunction("ccpFinish", groups), List.class), true);
		return new Document("retval", retval).append("count", count).append("keys", retval.size()).append("ok", 1);
	}

	/**
	 * Splits the stream into wire messages, closes the cursors of each OP_KILL_CURSORS (2007) and
	 * hands every other message on unchanged.
	 */
	private class KillCursorsDecoder extends ByteToMessageDecoder {
		@Override
		protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
			if (in.readableBytes() < 4 || in.readableBytes() < in.getIntLE(in.readerIndex())) {
				return;
			}
			ByteBuf message = in.readRetainedSlice(in.getIntLE(in.readerIndex()));
			if (message.getIntLE(12) != 2007) {
				out.add(message);
				return;
			}
			List<Long> cursorIds = new ArrayList<Long>();
			for (int i = 0; i < message.getIntLE(20); i++) {
				cursorIds.add(message.getLongLE(24 + 8 * i));
			}
			message.release();
			closeCursors(cursorIds);
		}
	}

	private Document saslStart(String clientFirst) throws Exception {
		String clientFirstBare = clientFirst.substring(clientFirst.indexOf("n=", 1));
		String user = attribute(clientFirstBare, "n");
		if (!users.containsKey(user)) {
			return authenticationFailed();
		}
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		String nonce = attribute(clientFirstBare, "r") + Base64.getEncoder().encodeToString(salt);
		random.nextBytes(salt);
		String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		PBEKeySpec spec = new PBEKeySpec(hex(MessageDigest.getInstance("MD5").digest(
				(user + ":mongo:" + users.get(user)).getBytes(StandardCharsets.UTF_8))).toCharArray(), salt, ITERATIONS, 160);
		byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		int id = conversationIds.incrementAndGet();
		conversations.put(id, new Conversation(saltedPassword, clientFirstBare + "," + serverFirst, nonce));
		return reply(id, false, serverFirst);
	}

	private Document saslContinue(int id, String clientFinal) throws Exception {
		Conversation conversation = conversations.remove(id);
		if (conversation == null) {
			return authenticationFailed();
		}
		if (conversation.proven) {
			return reply(id, true, "");
		}
		String authMessage = conversation.authMessageStart + "," + clientFinal.substring(0, clientFinal.indexOf(",p="));
		byte[] clientKey = hmac(conversation.saltedPassword, "Client Key");
		byte[] clientSignature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
		byte[] proof = Base64.getDecoder().decode(attribute(clientFinal, "p"));
		for (int i = 0; i < clientKey.length; i++) {
			clientKey[i] ^= clientSignature[i];
		}
		if (!attribute(clientFinal, "r").equals(conversation.nonce) || !MessageDigest.isEqual(clientKey, proof)) {
			return authenticationFailed();
		}
		conversation.proven = true;
		conversations.put(id, conversation);
		return reply(id, false, "v=" + Base64.getEncoder().encodeToString(
				hmac(hmac(conversation.saltedPassword, "Server Key"), authMessage)));
	}

	private static Document reply(int id, boolean done, String payload) {
		return new Document("conversationId", id).append("done", done)
				.append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1);
	}

	private static Document authenticationFailed() {
		return new Document("ok", 0).append("code", 18).append("codeName", "AuthenticationFailed")
				.append("errmsg", "Authentication failed.");
	}

	private static String attribute(String message, String name) {
		for (String part : message.split(",")) {
			if (part.startsWith(name + "=")) {
				return part.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static byte[] hmac(byte[] key, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}

	private static String code(Object function) {
		return function instanceof BsonJavaScript ? ((BsonJavaScript) function).getCode() : String.valueOf(function);
	}

	/**
	 * A BSON value as plain maps, lists, strings, numbers and booleans, for JSON; or, with toBson,
	 * parsed JSON as documents and lists, for a reply.
	 */
	private static Object convert(Object value, boolean toBson) {
		if (value instanceof Map) {
			Map<String, Object> map = toBson ? new Document() : new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(entry.getKey()), convert(entry.getValue(), toBson));
			}
			return map;
		} else if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				list.add(convert(item, toBson));
			}
			return list;
		}
		return toBson || value == null || value instanceof Number || value instanceof Boolean ? value : String.valueOf(value);
	}

	/**
	 * Starts the replacement on 127.0.0.1.
	 * @param args port (27017 if absent), then user:password pairs
	 */
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		String[] userPasswords = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
		new MongoServer(new CcpMongodbServerStub(userPasswords)).bind(new InetSocketAddress("127.0.0.1", port));
		System.out.println("MongoDB replacement listening on 127.0.0.1:" + port);
	}
}
