package com.bravotor.platform.common.redis;

import static com.bravotor.platform.common.ConfigkeeperFolder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravotor.platform.common.ConfigkeeperFolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

public class RedisDataSourceManagerTest {

	private final List<RedisDataSourceManager> managers = new ArrayList<RedisDataSourceManager>();

	private RedisDataSourceManager start(String dataId, String content) throws Exception {
		ConfigkeeperFolder.write(dataId, content);
		RedisDataSourceManager manager = new RedisDataSourceManager();
		manager.setDsCfgDataId(dataId);
		manager.setDsCfgGroup(ConfigkeeperFolder.GROUP);
		manager.initConfig();
		managers.add(manager);
		return manager;
	}

	@After
	public void shutdown() {
		for (RedisDataSourceManager manager : managers) {
			manager.shutdown();
		}
	}

	@Test
	public void createJedisPoolServesAndNamesByHostAndPort() throws Exception {
		RedisDataSourceManager manager = start("redis-create", "[{dsName:'named',host:'127.0.0.1',port:6379},{host:'127.0.0.1'}]");
		JedisPool pool = manager.createJedisPool("named");
		assertSame(pool, manager.getJedisPool("named"));
		String key = "redis-create-" + System.nanoTime();
		try (Jedis jedis = pool.getResource()) {
			jedis.set(key, "value");
			assertEquals("value", jedis.get(key));
			jedis.del(key);
		}
		try (Jedis jedis = manager.createJedisPool("127.0.0.1:6379").getResource()) {
			assertEquals("PONG", jedis.ping());
		}

		RedisDataSourceManager noHost = start("redis-nohost", "[{dsName:'valid',host:'127.0.0.1'},{dsName:'hostless'}]");
		try {
			noHost.createJedisPool("valid");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void pushReinitialisesThePoolInPlaceUnderTheNewLimit() throws Exception {
		RedisDataSourceManager manager = start("redis-push", "[{dsName:'pushed',host:'127.0.0.1',maxWaitMillis:200}]");
		final JedisPool pool = manager.createJedisPool("pushed");
		// Before the push, the pool lends out two connections at once.
		try (Jedis first = pool.getResource(); Jedis second = pool.getResource()) {
			assertEquals("PONG", second.ping());
		}

		ConfigkeeperFolder.write("redis-push", "[{dsName:'pushed',host:'127.0.0.1',maxWaitMillis:200,maxTotal:1}]");
		// Holds once the first borrow succeeds and the second fails after maxWaitMillis 200,
		// meaning maxTotal 1 is live; while the old limit still holds, the second borrow works and
		// the check returns false.
		await(() -> {
			try (Jedis first = pool.getResource()) {
				try (Jedis second = pool.getResource()) {
					return false;
				} catch (JedisException exhausted) {
					return "PONG".equals(first.ping());
				}
			}
		});
		assertSame(pool, manager.getJedisPool("pushed"));

		// Content that is not a JSON array keeps the settings already in place.
		ConfigkeeperFolder.write("redis-push", "{dsName:'pushed',host:'127.0.0.1'}");
		// After the one-second pause, 'pushed' must still resolve, which shows that the non-array
		// content was ignored.
		Thread.sleep(1000);
		manager.createJedisPool("pushed");
	}

	@Test
	public void shutdownDestroysThePools() throws Exception {
		RedisDataSourceManager manager = start("redis-shutdown", "[{dsName:'closing',host:'127.0.0.1'}]");
		JedisPool pool = manager.createJedisPool("closing");
		manager.shutdown();
		// The pool handed out earlier is the one that gets closed, so callers still holding it
		// also see it closed.
		assertTrue(pool.isClosed());
	}
}
