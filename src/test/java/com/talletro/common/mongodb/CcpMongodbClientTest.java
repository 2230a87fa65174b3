/*
 * Tests the singleton CcpMongodbClient against a MongoServer bound to a free port and backed by
 * CcpMongodbServerStub; all tests in the class share this server. Setup checks how start validates
 * its parameters, then starts the client on database ccptest while the server fails one dbStats
 * call. The tests then cover authorization, row insertion with time stamps, inserts, updates and
 * deletes, and queries with projection, sort, paging, pattern matching, counts, distinct and $in.
 * They also cover group with reduce and finalize, aggregation, map conversion and the gateway-id
 * index rule.
 */
package com.talletro.common.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;
import com.talletro.common.stubs.CcpMongodbServerStub;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class CcpMongodbClientTest {

	/**
	 * getInstance returns one shared client, so the start call in setup configures it for every
	 * test; each test uses its own collection names so their data never overlap.
	 */
	private static final CcpMongodbClient client = CcpMongodbClient.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		final AtomicBoolean statsFailed = new AtomicBoolean();
		// The first stats call of the monitor thread fails, so it fetches the database again.
		MongoServer server = new MongoServer(new CcpMongodbServerStub("ccp:secret") {
			@Override
			public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
				// compareAndSet lets only the first dbStats call into this branch; every later one
				// goes to the stub as usual.
				if (command.equalsIgnoreCase("dbStats") && statsFailed.compareAndSet(false, true)) {
					return new Document("ok", 0).append("errmsg", "stats failed");
				}
				return super.handleCommand(channel, databaseName, command, query);
			}
		});
		int port = server.bind().getPort();
		// One host with no ports, and two empty arrays, are both refused as illegal params.
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL,
				() -> client.start(new String[] { "127.0.0.1" }, new String[0], "ccptest"));
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL, () -> client.start(new String[0], new String[0], "ccptest"));
		client.start("127.0.0.1", port, "ccptest");
		// Waits up to about five seconds for the failing stats call, then half a second more so
		// the client can finish handling it.
		for (int i = 0; i < 50 && !statsFailed.get(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
	}

	private static void assertCode(CcpErrorCode code, ThrowingRunnable call) {
		assertEquals(code, assertThrows(CcpException.class, call).getErrorCode());
	}

	private static BasicDBObject doc(String key, Object value) {
		return new BasicDBObject(key, value);
	}

	@Test
	public void keepsDatabaseGivenToStartAfterFailedStats() {
		assertEquals("ccptest", client.getDBCollection("any").getDB().getName());
	}

	@Test
	public void verifiesUserAndPassword() {
		assertFalse(client.verifyAuthorization("ccp", "wrong"));
		assertFalse(client.verifyAuthorization("nobody", "secret"));
		assertTrue(client.verifyAuthorization("ccp", "secret"));
	}

	@Test
	public void addRowKeepsNumericTimeOrStampsNow() throws CcpException {
		long before = System.currentTimeMillis();
		// A numeric time string is stored as the Long 123, and a row without time gets the current
		// millis. A row whose time is not a number is not stored, and a null collection stores
		// nothing, so only rows a and b remain in rows.
		client.addRow(client.getDBCollection("rows"), "{\"id\":\"a\",\"time\":\"123\"}");
		client.addRow(client.getDBCollection("rows"), "{\"id\":\"b\"}");
		client.addRow(client.getDBCollection("rows"), "{\"id\":\"c\",\"time\":\"soon\"}");
		client.addRow(null, "{\"id\":\"d\"}");
		assertEquals(123L, client.queryForOne("rows", doc("id", "a"), new BasicDBObject()).get("time"));
		assertTrue((Long) client.queryForOne("rows", doc("id", "b"), new BasicDBObject()).get("time") >= before);
		assertNull(client.queryForOne("rows", doc("id", "c"), new BasicDBObject()));
		assertEquals(2, client.queryForAll("rows").size());
	}

	@Test
	public void insertsDeletesAndUpdates() throws CcpException {
		client.insertDocument("items", doc("name", "one").append("n", 1));
		client.batchInsertDocument("items", Arrays.asList(doc("name", "two").append("n", 2), doc("name", "three").append("n", 2)));
		// With multi set to true, the $set reaches both n=2 documents. Without upsert, an update
		// that matches nothing returns false; with upsert, it inserts name four with n set to 4.
		assertTrue(client.updateDocument("items", doc("n", 2), "$set", doc("tag", "x"), false, true));
		assertEquals(2, client.queryForCount("items", doc("tag", "x")));
		assertFalse(client.updateDocument("items", doc("name", "four"), "$set", doc("n", 4), false, false));
		assertTrue(client.updateDocument("items", doc("name", "four"), "$set", doc("n", 4), true, false));
		assertEquals(4, client.queryForOne("items", doc("name", "four"), doc("n", 1)).get("n"));
		assertTrue(client.deleteDocument("items", doc("name", "one")));
		// Deleting again finds nothing and returns false; one, two and three plus the upserted
		// four, minus one, leaves three documents.
		assertFalse(client.deleteDocument("items", doc("name", "one")));
		assertEquals(3, client.queryForAll("items").size());

		// An empty document, an empty list, an empty delete query and an empty operator are
		// refused as illegal params, while an unknown operator is reported as an operate failure.
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL, () -> client.insertDocument("items", new BasicDBObject()));
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL,
				() -> client.batchInsertDocument("items", Collections.<DBObject>emptyList()));
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL, () -> client.deleteDocument("items", new BasicDBObject()));
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL,
				() -> client.updateDocument("items", doc("n", 2), "", doc("n", 3), false, false));
		assertCode(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL,
				() -> client.updateDocument("items", doc("n", 2), "$nothing", doc("n", 3), false, false));
	}

	@Test
	public void queriesFilterProjectSortPageAndMatch() throws CcpException {
		for (int i = 1; i <= 5; i++) {
			// Worked data: user1 to user5 get age i % 3, which gives 1, 2, 0, 1, 2; users 1 and 2
			// get city 北京 and the other three get 上海.
			client.insertDocument("people", doc("name", "user" + i).append("age", i % 3).append("city", i < 3 ? "北京" : "上海"));
		}
		List<DBObject> all = client.queryForAll("people", new BasicDBObject(), doc("name", 1).append("_id", 0),
				doc("age", -1).append("name", 1));
		// Sorting by age descending, then by name, gives age 2 (user2, user5), then age 1 (user1,
		// user4), then age 0 (user3); the projection name:1 with _id:0 leaves only the name key.
		assertEquals(Arrays.asList("user2", "user5", "user1", "user4", "user3"), names(all));
		assertEquals(Collections.singleton("name"), all.get(0).keySet());
		assertEquals(Arrays.asList("user1", "user4"), names(client.queryForAll("people", doc("age", 1), new BasicDBObject(),
				doc("name", 1))));
		// The trailing 1 and 2 skip one row and take two, so user2 is dropped and user5, user1
		// remain; skipping 3 of 5 rows below leaves 2, under the limit of 10.
		assertEquals(Arrays.asList("user5", "user1"),
				names(client.queryForAll("people", new BasicDBObject(), new BasicDBObject(), doc("age", -1), 1, 2)));
		assertEquals(2, client.queryForAll("people", new BasicDBObject(), new BasicDBObject(), 3, 10).size());
		assertEquals(2, client.queryForAll("people", doc("city", "北京")).size());
		assertEquals(5, client.queryForAll("people", new BasicDBObject(), doc("age", 1)).size());
		// queryForLike matches the value as a pattern: er4 matches only user4, and ^user with age
		// 1 matches user1 and user4, where name descending puts user4 first.
		assertEquals(Arrays.asList("user4"), names(client.queryForLike("people", doc("name", "er4"), new BasicDBObject(),
				new BasicDBObject(), new BasicDBObject())));
		assertEquals(Arrays.asList("user4"), names(client.queryForLike("people", doc("name", "^user"), doc("age", 1),
				new BasicDBObject(), doc("name", -1)).subList(0, 1)));
		assertEquals(3, client.queryForCount("people", doc("city", "上海")));
		// $gte 0 matches every age, so distinct returns both cities; a set is used because their
		// order is not relied on.
		assertEquals(new HashSet<Object>(Arrays.asList("北京", "上海")),
				new HashSet<Object>(client.queryForDistinct("people", "city", doc("age", doc("$gte", 0)))));
		BasicDBList in = new BasicDBList();
		in.addAll(Arrays.asList("user1", "user3", "nobody"));
		assertEquals(2, client.queryForIn("people", "name", in).size());

		// A null projection, an empty collection name, an empty count query, an empty $in list and
		// an empty like query are all refused as illegal params.
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL, () -> client.queryForOne("people", new BasicDBObject(), null));
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL, () -> client.queryForAll("", new BasicDBObject()));
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL, () -> client.queryForCount("people", new BasicDBObject()));
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL, () -> client.queryForIn("people", "name", new BasicDBList()));
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL, () -> client.queryForLike("people", new BasicDBObject(),
				new BasicDBObject(), new BasicDBObject(), new BasicDBObject()));
	}

	private static List<Object> names(List<DBObject> list) {
		Object[] names = new Object[list.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = list.get(i).get("name");
		}
		return Arrays.asList(names);
	}

	@Test
	public void groupsWithReduceAndFinalizeAndAggregates() throws CcpException {
		for (String[] row : new String[][] { { "a", "1" }, { "a", "2" }, { "b", "5" }, { "c", "9" } }) {
			client.insertDocument("sales", doc("shop", row[0]).append("amount", Integer.valueOf(row[1])));
		}
		// Only rows below 9 are grouped by shop. Shop a sums 1+2=3 over n=2, and finalize sets avg
		// to 1.5; shop b has 5 over 1, which gives avg 5. Shop c, at 9, is filtered out.
		DBObject group = client.queryForGroup("sales", "shop", doc("amount", doc("$lt", 9)), doc("total", 0).append("n", 0),
				"function(doc, out) { out.total += doc.amount; out.n++; }", "function(out) { out.avg = out.total / out.n; }");
		assertEquals("[ { \"shop\" : \"a\" , \"total\" : 3 , \"n\" : 2 , \"avg\" : 1.5} ,"
				+ " { \"shop\" : \"b\" , \"total\" : 5 , \"n\" : 1 , \"avg\" : 5}]", group.toString());

		// The $match drops a's row with amount 1, so the $group gives the sums a=2, b=5 and c=9,
		// which the TreeMap prints in key order.
		Iterable<DBObject> result = client.queryForAggregate("sales", doc("$match", doc("amount", doc("$gt", 1))),
				doc("$group", doc("_id", "$shop").append("sum", doc("$sum", "$amount")))).results();
		Map<Object, Object> sums = new java.util.HashMap<Object, Object>();
		for (DBObject row : result) {
			sums.put(row.get("_id"), row.get("sum"));
		}
		assertEquals("{a=2, b=5, c=9}", new java.util.TreeMap<Object, Object>(sums).toString());
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL, () -> client.queryForGroup("", "shop", null, null, "", null));
		assertCode(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL, () -> client.queryForAggregate(null, null, null));
	}

	@Test
	public void convertsMapsAndDocuments() throws CcpException {
		DBObject dbObject = client.mapToDBObject(Collections.singletonMap("k", "值"));
		assertEquals("值", dbObject.get("k"));
		assertEquals(Collections.singletonMap("k", "值"), client.dbOjectToMap(dbObject));
		assertEquals(Arrays.asList(Collections.singletonMap("k", "值")), client.listDBObjectToMap(Arrays.asList(dbObject)));
	}

	@Test
	public void collectionIndexFromGatewayId() {
		assertEquals("7", CcpMongodbClient.getCollectionIndex("7ABC"));
		assertEquals("1", CcpMongodbClient.getCollectionIndex("A123"));
		assertEquals("6", CcpMongodbClient.getCollectionIndex("Z"));
		assertEquals("8", CcpMongodbClient.getCollectionIndex("a1"));
		// Empty and null ids must not throw; like the lowercase a1, they give 8.
		assertEquals("8", CcpMongodbClient.getCollectionIndex(""));
		assertEquals("8", CcpMongodbClient.getCollectionIndex(null));
	}
}
