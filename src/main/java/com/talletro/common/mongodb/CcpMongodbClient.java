/*
 * Wraps the legacy MongoDB Java driver as one shared client. start builds a MongoClient over one
 * or more host/port pairs, picks a database, tunes pool options and launches a background thread
 * that logs database stats every five minutes and refetches the database handle after a failed
 * check. The client, database handle, database name and monitor thread are static, so every caller
 * and every instance share them, and start must run before any other method touches the database.
 * The CRUD and query methods check their arguments and throw ERROR_MONGODB_PARAM_ILLEGAL on bad
 * input, then look up the collection by name and turn driver failures into CcpException. Helpers
 * convert between string maps and DBObject and map a gateway ID to a collection index digit.
 */
package com.talletro.common.mongodb;

import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoOptions;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteResult;
import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;
import com.talletro.common.json.CcpJacksonkMapper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CcpMongodbClient {
	private static final Logger logger = LoggerFactory.getLogger(CcpMongodbClient.class);

	/**
	 * Replaced on every start; the monitor thread also uses it to refetch the database.
	 */
	private static MongoClient mongo;

	/**
	 * Set by start, cleared to null by test() when a stats call fails, and refilled by the monitor
	 * thread. While it is null, getDBCollection throws NullPointerException, which the data
	 * methods wrap as ERROR_MONGODB_OPERATE_FAIL.
	 */
	private static DB db;

	/**
	 * Kept so the monitor thread can reopen the same database after test() clears db.
	 */
	private static String databaseName;

	/**
	 * Set once on the first start and never reset, which is how startMongoDemons avoids starting a
	 * second thread.
	 */
	private static Thread monitor;

	/**
	 * Created eagerly at class load; because all state is static, this instance and any other
	 * constructed one act on the same connection.
	 */
	private static CcpMongodbClient instance = new CcpMongodbClient();

	public static CcpMongodbClient getInstance() {
		return instance;
	}

	public void start(String host, int port, String database) throws CcpException {

		try {
			// The int port is turned into a string so this can delegate to the array form; a
			// CcpException passes through unchanged and anything else becomes ERROR_CCP_INTERNAL.
			start(new String[] { host }, new String[] { String.valueOf(port) }, database);
		} catch (CcpException e) {
			throw e;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_CCP_INTERNAL, e);
		}
	}

	public void start(String[] host, String[] port, String database) throws CcpException {

		// Hosts and ports pair up by index, so both arrays must be non-empty and of equal length;
		// for example hosts {a, b} with ports {27017, 27018} give two seed addresses.
		if ((host.length == 0) || (port.length == 0) || (host.length != port.length)) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {

			List<ServerAddress> list = new ArrayList<ServerAddress>();
			for (int i = 0; i < host.length; i++) {
				// A port that is not a number makes parseInt throw NumberFormatException, which
				// neither catch below turns into CcpException.
				ServerAddress sAddr = new ServerAddress(host[i], Integer.parseInt(port[i]));
				list.add(sAddr);
			}
			// A client from an earlier start is closed, so its connections do not pile up.
			if (mongo != null) {
				mongo.close();
			}
			mongo = new MongoClient(list);
			// Reads prefer secondary members and fall back to the primary when no secondary is
			// available.
			mongo.setReadPreference(ReadPreference.secondaryPreferred());
			databaseName = database;
			db = mongo.getDB(database);

			// Options are set after the client and database are in place, and the monitor starts
			// last so its first check sees the new db.
			setMongoOptions();
			startMongoDemons();
		} catch (MongoException e) {
			logger.error("CcpMongodbClient", e);
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		} catch (UnknownHostException e) {
			logger.error("CcpMongodbClient", e);
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	public boolean verifyAuthorization(String username, String password) {
		// Requires a prior start so db is set; a null password throws NullPointerException before
		// any call reaches the server.
		return db.authenticate(username, password.toCharArray());
	}

	private void setMongoOptions() throws CcpException {

		try {

			// The options object is fetched from the live client and changed in place rather than
			// passed to the constructor.
			MongoOptions opt = mongo.getMongoOptions();

			// With 40 connections per host and a multiplier of 10, up to 400 threads may wait for
			// a pooled connection, each for at most maxWaitTime.
			opt.threadsAllowedToBlockForConnectionMultiplier = 10;
			opt.socketKeepAlive = true;
			opt.autoConnectRetry = true;
			opt.maxAutoConnectRetryTime = 10;

			opt.connectionsPerHost = 40;
			// Timeouts are in milliseconds: 20 s to connect, 60 s per socket read, and 12 s to
			// wait for a pooled connection.
			opt.connectTimeout = 20000;
			opt.socketTimeout = 60000;
			opt.maxWaitTime = 12000;

		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_SET_POOL_FAIL, e);
		}

	}

	// 开一个线程每隔5分钟测试一下连接
	private void startMongoDemons() {
		// One daemon thread serves every start, since it reads the static client and database, and
		// it does not keep the JVM alive.
		if (monitor != null) {
			return;
		}
		// The anonymous thread loops forever: it checks the connection, restores db if the check
		// cleared it, then sleeps five minutes.
		monitor = new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						test();
						if (db == null) {
							// After test() clears db on a failed stats call, the next round
							// fetches the database given to start again.
							db = mongo.getDB(databaseName);
						}
						// wait needs the thread's own monitor, so it locks this; 1000 * 60 * 5 is
						// 300000 ms, which is five minutes.
						synchronized (this) {
							wait(1000 * 60 * 5);
						}
					} catch (InterruptedException e) {
						// An interrupt only cuts one sleep short; the loop logs it and runs the
						// next check at once.
						logger.error(e.getMessage(), e);
					}
				}
			}
		};
		monitor.setDaemon(true);
		monitor.start();
	}

	// 测试方法
	private void test() {
		try {
			// getStats makes a round trip to the server, so a dead connection shows up here as an
			// exception.
			if (db != null) {
				logger.info(db.getStats().toString());
			} else {
				logger.info("db null");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			db = null; // 连接异常时把db设为null，守护线程下一轮会重新获取db

		}
	}

	/**
	 * Requires start to have set db; each data method below reaches its collection through this
	 * lookup.
	 */
	public DBCollection getDBCollection(String collectionName) {
		return db.getCollection(collectionName);
	}

	// 将JSON字符串转换为记录写入集合，缺少time字段时补当前时间
	public void addRow(DBCollection coll, String jsonStr) {
		// A null collection is ignored silently; JSON parse and insert errors are caught below and
		// only logged.
		if (coll == null) {
			return;
		}
		try {
			DBObject dbObject = mapToDBObject(CcpJacksonkMapper.convertStringToMap(jsonStr));

			// String.valueOf turns a missing field into the text null, so the containsField test
			// is what separates an absent time from a present one.
			String time = String.valueOf(dbObject.get("time"));

			// A present, non-empty time is stored as a Long, so "123" becomes 123. A value that is
			// not a number throws, and the row is logged and not inserted. An absent or empty time
			// gets the current epoch milliseconds.
			if (dbObject.containsField("time") && !time.equals("")) {
				dbObject.put("time", Long.valueOf(time));
			} else {
				dbObject.put("time", (new Date()).getTime());
			}
			coll.insert(dbObject);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * @description 插入记录
	 * @param collectionName
	 *            集合名称
	 * @param dbObject
	 *            待插入 记录
	 * @throws CcpException
	 */
	public void insertDocument(String collectionName, DBObject dbObject) throws CcpException {

		// Null or empty documents are rejected before the collection is looked up, so nothing is
		// sent to the server.
		if (StringUtils.isEmpty(collectionName) || dbObject == null || dbObject.keySet().isEmpty()) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			getDBCollection(collectionName).insert(dbObject);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	public void batchInsertDocument(String collectionName, List<DBObject> list) throws CcpException {
		// An empty list is rejected; the whole list goes to the driver in one insert call.
		if (StringUtils.isEmpty(collectionName) || list == null || list.isEmpty()) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			getDBCollection(collectionName).insert(list);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}

	}

	/**
	 * @description 删除记录
	 * @param collectionName
	 *            集合名称
	 * @param dbObject
	 *            待删除 记录
	 * @return
	 * @throws CcpException
	 */
	public boolean deleteDocument(String collectionName, DBObject dbObject) throws CcpException {

		// An empty filter is rejected, which keeps this method from removing every document in the
		// collection.
		if (StringUtils.isEmpty(collectionName) || dbObject == null || dbObject.keySet().isEmpty()) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			WriteResult writeResult = getDBCollection(collectionName).remove(dbObject);

			boolean result = false;
			// getN is the number of removed documents, so true means at least one document
			// matched.
			if (writeResult.getN() > 0) {
				result = true;
			}
			return result;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	/**
	 * @description 更新记录
	 * @param collectionName
	 *            集合名称
	 * @param query
	 *            更新条件
	 * @param modifier
	 *            更新方法 比如$set、$inc等
	 * @param updatedDocument
	 *            更新文档数据
	 * @param upsert
	 *            满足条件的记录不存在时，是否插入一条记录
	 * @param multi
	 *            是否修改匹配的多条记录
	 * @return
	 * @throws CcpException
	 */
	public boolean updateDocument(String collectionName, DBObject query, String modifier, DBObject updatedDocument,
			boolean upsert, boolean multi) throws CcpException {

		if (StringUtils.isEmpty(collectionName) || query == null || query.keySet().isEmpty()
				|| StringUtils.isEmpty(modifier) || updatedDocument == null || updatedDocument.keySet().isEmpty()) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			// The modifier wraps the new data, so modifier $set with {a: 1} sends {$set: {a: 1}}.
			// upsert inserts a document when nothing matches, and multi updates every match
			// instead of only the first.
			WriteResult writeResult = getDBCollection(collectionName).update(query,
					new BasicDBObject(modifier, updatedDocument), upsert, multi);

			boolean result = false;
			// True when the write result reports at least one affected document.
			if (writeResult.getN() > 0) {
				result = true;
			}
			return result;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	/**
	 * @description 查询记录
	 * @param collectionName
	 *            集合名称
	 * @param ref
	 *            参照文档
	 * @param keys
	 *            需要输出的字段
	 * @return
	 * @throws CcpException
	 */
	public DBObject queryForOne(String collectionName, DBObject ref, DBObject keys) throws CcpException {
		// The filter must be non-empty, but keys may be empty, which returns all fields; findOne
		// gives null when nothing matches.
		if (StringUtils.isEmpty(collectionName) || ref == null || ref.keySet().isEmpty() || keys == null) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			return getDBCollection(collectionName).findOne(ref, keys);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	/**
	 * @description 获取集合中所有记录
	 * @param collectionName
	 *            集合名称
	 * @return
	 * @throws CcpException
	 */
	public List<DBObject> queryForAll(String collectionName) throws CcpException {
		try {
			// An empty filter and an empty projection select every field of every document, with
			// no paging.
			return queryForAll(collectionName, new BasicDBObject(), new BasicDBObject(), null, 0, 0);
		} catch (CcpException e) {
			throw e;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_CCP_INTERNAL, e);
		}
	}

	/**
	 * @description 查询记录（按参照文档查询，输出全部字段）
	 * @param collectionName
	 *            集合名称
	 * @param ref
	 *            参照文档
	 * @return
	 * @throws CcpException
	 */
	public List<DBObject> queryForAll(String collectionName, DBObject ref) throws CcpException {
		try {
			return queryForAll(collectionName, ref, new BasicDBObject(), null, 0, 0);
		} catch (CcpException e) {
			throw e;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_CCP_INTERNAL, e);
		}
	}

	/**
	 * @description 查询记录（按参照文档查询，输出指定字段）
	 * @param collectionName
	 *            集合名称
	 * @param ref
	 *            参照文档
	 * @param keys
	 *            需要输出的字段
	 * @return
	 * @throws CcpException
	 */
	public List<DBObject> queryForAll(String collectionName, DBObject ref, DBObject keys) throws CcpException {
		try {
			return queryForAll(collectionName, ref, keys, null, 0, 0);
		} catch (CcpException e) {
			throw e;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_CCP_INTERNAL, e);
		}
	}

	/**
	 * @description 查询记录（按参照文档查询，输出指定字段，按orderBy指定字段排序）
	 * @param collectionName
	 *            集合名称
	 * @param ref
	 *            参照文档
	 * @param keys
	 *            需要输出的字段
	 * @param orderBy
	 *            排序参照文档
	 * @return
	 * @throws CcpException
	 */
	public List<DBObject> queryForAll(String collectionName, DBObject ref, DBObject keys, DBObject orderBy)
			throws CcpException {
		try {
			return queryForAll(collectionName, ref, keys, orderBy, 0, 0);
		} catch (CcpException e) {
			throw e;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_CCP_INTERNAL, e);
		}
	}

	/**
	 * 
	 * @description 查询记录[分页]（按参照文档查询，输出指定字段）
	 * @param collectionName
	 *            集合名称
	 * @param ref
	 *            参照文档
	 * @param keys
	 *            需要输出的字段
	 * @param skipNum
	 *            略过记录
	 * @param limitNum
	 *            取记录
	 * @return
	 * @throws CcpException
	 */
	public List<DBObject> queryForAll(String collectionName, DBObject ref, DBObject keys, int skipNum, int limitNum)
			throws CcpException {
		try {
			return queryForAll(collectionName, ref, keys, null, skipNum, limitNum);
		} catch (CcpException e) {
			throw e;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_CCP_INTERNAL, e);
		}
	}

	/**
	 * @description 查询记录[分页]（按参照文档查询，输出指定字段，按orderBy指定字段排序）
	 * @param collectionName
	 *            集合名称
	 * @param ref
	 *            参照文档
	 * @param keys
	 *            需要输出的字段
	 * @param orderBy
	 *            排序参照文档
	 * @param skipNum
	 *            略过记录
	 * @param limitNum
	 *            取记录
	 * @return
	 * @throws CcpException
	 */
	public List<DBObject> queryForAll(String collectionName, DBObject ref, DBObject keys, DBObject orderBy, int skipNum,
			int limitNum) throws CcpException {

		if (StringUtils.isEmpty(collectionName) || ref == null || keys == null) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			DBCursor dbCursor = null;
			// An empty sort document counts as no sort, so callers may pass either null or {}.
			if (orderBy == null || orderBy.keySet().isEmpty()) {
				// skip and limit page the result, so skipNum 20 with limitNum 10 returns the 21st
				// to 30th documents; limitNum 0 leaves the page unbounded.
				dbCursor = getDBCollection(collectionName).find(ref, keys).skip(skipNum).limit(limitNum);
			} else {
				dbCursor = getDBCollection(collectionName).find(ref, keys).sort(orderBy).skip(skipNum).limit(limitNum);
			}
			List<DBObject> resultList = new ArrayList<DBObject>();
			// All matching documents are read into memory before returning, so an unbounded query
			// loads the whole result set.
			while (dbCursor != null && dbCursor.hasNext()) {
				resultList.add(dbCursor.next());
			}
			return resultList;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	/**
	 * @description 查询记录[模糊查询]
	 * @param collectionName
	 *            集合名称
	 * @param fuzzyQuery
	 *            参照文档（带有模糊查询）
	 * @param query
	 *            参照文档（精确查询）
	 * @param keys
	 *            需要输出的字段
	 * @param orderBy
	 *            排序
	 * @return
	 * @throws CcpException
	 */
	public List<DBObject> queryForLike(String collectionName, DBObject fuzzyQuery, DBObject query, DBObject keys,
			DBObject orderBy) throws CcpException {

		// fuzzyQuery must hold at least one field, while query, keys and orderBy need only be
		// non-null and may be empty.
		if (StringUtils.isEmpty(collectionName) || fuzzyQuery == null || fuzzyQuery.keySet().isEmpty() || query == null
				|| keys == null || orderBy == null) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {

			DBObject ref = new BasicDBObject();

			Set<String> setFuzzyQuery = fuzzyQuery.keySet();
			Iterator<String> iter = setFuzzyQuery.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				// Each value is compiled as an unanchored regular expression, so it matches
				// anywhere in the field and its special characters keep their regex meaning; a bad
				// pattern surfaces as ERROR_CCP_INTERNAL.
				ref.put(key, Pattern.compile(String.valueOf(fuzzyQuery.get(key))));
			}
			// Exact conditions are copied after the fuzzy ones, so a key in both ends up with the
			// exact value; fuzzy {name: ab} and exact {type: 1} build {name: /ab/, type: 1}.
			if (query.keySet().size() > 0) {
				Set<String> setQuery = query.keySet();
				Iterator<String> iter1 = setQuery.iterator();
				while (iter1.hasNext()) {
					String key = iter1.next();
					ref.put(key, query.get(key));
				}
			}

			if (orderBy.keySet().isEmpty()) {
				orderBy = null;
			}

			// All matches are returned, with no paging.
			return queryForAll(collectionName, ref, keys, orderBy, 0, 0);
		} catch (CcpException e) {
			throw e;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_CCP_INTERNAL, e);
		}
	}

	/**
	 * @description 查询记录行数
	 * @param collectionName
	 *            集合名称
	 * @param query
	 *            查询条件
	 * @return
	 * @throws CcpException
	 */
	public long queryForCount(String collectionName, DBObject query) throws CcpException {
		// An empty condition is rejected, so this cannot count the whole collection.
		if (StringUtils.isEmpty(collectionName) || query == null || query.keySet().isEmpty()) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			return getDBCollection(collectionName).count(query);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	/**
	 * @description 查询记录并过滤重复记录
	 * @param collectionName
	 *            集合名称
	 * @param key
	 *            过滤字段
	 * @param query
	 *            查询条件
	 * @return
	 * @throws CcpException
	 */
	public List<Object> queryForDistinct(String collectionName, String key, DBObject query) throws CcpException {
		// Only the collection name and query are checked; key goes to the driver as given.
		if (StringUtils.isEmpty(collectionName) || query == null || query.keySet().isEmpty()) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			return getDBCollection(collectionName).distinct(key, query);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	/**
	 * @description 查询key值在某范围内的记录（返回所有字段）
	 * @param collectionName
	 *            集合名称
	 * @param str
	 *            查询字段
	 * @param basicDBList
	 *            范围列表
	 * @throws CcpException
	 */
	public List<DBObject> queryForIn(String collectionName, String str, BasicDBList basicDBList) throws CcpException {
		if (StringUtils.isEmpty(collectionName) || StringUtils.isEmpty(str) || basicDBList == null
				|| basicDBList.isEmpty()) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			// Builds {str: {$in: list}}, so field id with list [1, 2] matches documents whose id
			// is 1 or 2, returning all fields unpaged.
			return queryForAll(collectionName, new BasicDBObject(str, new BasicDBObject("$in", basicDBList)),
					new BasicDBObject(), null, 0, 0);
		} catch (CcpException e) {
			throw e;
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_CCP_INTERNAL, e);
		}
	}

	/**
	 * @description 分组查询
	 * @param collectionName
	 *            集合名称
	 * @param key
	 *            分组字段
	 * @param cond
	 *            查询条件
	 * @param initial
	 *            初始化
	 * @param reduce
	 *            方法
	 * @param finalize
	 *            返回方法
	 * @throws CcpException
	 */
	public DBObject queryForGroup(String collectionName, String key, DBObject cond, DBObject initial, String reduce,
			String finalize) throws CcpException {
		// Only the collection name is checked; the other arguments go to the driver as given.
		if (StringUtils.isEmpty(collectionName)) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			// The single grouping field is sent as the key document {key: true}.
			return getDBCollection(collectionName).group(new BasicDBObject(key, true), cond, initial, reduce, finalize);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	/**
	 * @description 聚合查询
	 * @param collectionName
	 *            集合名称
	 * @param match
	 *            聚合条件
	 * @param group
	 *            分组条件
	 * @return
	 * @throws CcpException
	 */
	public AggregationOutput queryForAggregate(String collectionName, DBObject match, DBObject group)
			throws CcpException {
		if (StringUtils.isEmpty(collectionName)) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_PARAM_ILLEGAL);
		}

		try {
			// match and group are passed as pipeline stages and run in that order.
			return getDBCollection(collectionName).aggregate(match, group);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	public DBObject mapToDBObject(Map<String, String> map) {
		DBObject dbObject = new BasicDBObject();
		// Values stay strings, so numeric fields such as time arrive as text until a caller
		// converts them.
		dbObject.putAll(map);
		return dbObject;
	}

	/**
	 * @description DBObject 转换成Map
	 * @param dbObject
	 * @return
	 * @throws CcpException
	 */
	public Map<String, String> dbOjectToMap(DBObject dbObject) throws CcpException {
		// Serializes the object to its string form and parses that text back into a map through
		// the shared JSON mapper.
		return CcpJacksonkMapper.convertStringToMap(String.valueOf(dbObject));
	}

	/**
	 * @description DBObject List 转换成Map List
	 * @param dbList
	 * @return
	 * @throws CcpException
	 */
	public List<Map<String, String>> listDBObjectToMap(List<DBObject> dbList) throws CcpException {
		try {
			List<Map<String, String>> listResult = new ArrayList<Map<String, String>>();
			// Input order is kept; the first conversion failure stops the loop and is rethrown as
			// ERROR_MONGODB_OPERATE_FAIL.
			for (int i = 0; i < dbList.size(); i++) {
				listResult.add(dbOjectToMap(dbList.get(i)));
			}
			return listResult;
		} catch (CcpException e) {
			throw new CcpException(CcpErrorCode.ERROR_MONGODB_OPERATE_FAIL, e);
		}
	}

	/**
	 * 根据网关ID首字符计算集合索引：0-9取其本身，A-Z取(字符-4)%10，其余为8
	 *
	 * @param gwID
	 * @return
	 */
	public static String getCollectionIndex(String gwID) {
		// The default covers null, empty, and any first character outside 0-9 and A-Z, lowercase
		// letters included.
		String collectionIndex = "8";
		if (null == gwID || gwID.length() <= 0) {
			return collectionIndex;
		}
		char firstCh = gwID.charAt(0);
		if (firstCh >= '0' && firstCh <= '9') {
			collectionIndex = String.valueOf(firstCh);
		} else if (firstCh >= 'A' && firstCh <= 'Z') {
			// Letters map by character code: A is 65, and 65 - 4 = 61, and 61 % 10 = 1; Z is 90,
			// which gives 86 % 10 = 6.
			firstCh -= 4;
			firstCh %= 10;
			// Adding 0 promotes the char to int, so the digit value is turned into text, not the
			// character with that code.
			collectionIndex = String.valueOf((firstCh + 0));
		}
		return collectionIndex;
	}

}
