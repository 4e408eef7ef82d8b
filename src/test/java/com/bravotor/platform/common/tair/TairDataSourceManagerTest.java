/*
 * Tests the Tair manager against a configServerList of localhost:5198. Unlike the other managers,
 * its entry is one JSON object, whose namespaceMap maps client names to namespace numbers. The
 * cases cover each cache call, names that share a namespace sharing a client, the rules for a
 * missing groupName and for defaults, and reloads that move existing clients to a new TairManager.
 */
package com.bravotor.platform.common.tair;

import static com.bravotor.platform.common.ConfigkeeperFolder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravotor.platform.common.CacheException;
import com.bravotor.platform.common.ConfigkeeperFolder;
import com.bravotor.platform.common.VersionedData;
import com.taobao.tair.TairManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class TairDataSourceManagerTest {

	private final List<TairDataSourceManager> managers = new ArrayList<TairDataSourceManager>();

	private TairDataSourceManager start(String dataId, String content) throws Exception {
		ConfigkeeperFolder.write(dataId, content);
		TairDataSourceManager manager = new TairDataSourceManager();
		manager.setDsCfgDataId(dataId);
		manager.setDsCfgGroup(ConfigkeeperFolder.GROUP);
		manager.initConfig();
		managers.add(manager);
		return manager;
	}

	/**
	 * For example, config("calls", ",namespaceMap:{calls:1}") gives
	 * {configServerList:['localhost:5198'],groupName:'calls',namespaceMap:{calls:1}}.
	 */
	private static String config(String group, String more) {
		return "{configServerList:['localhost:5198'],groupName:'" + group + "'" + more + "}";
	}

	@After
	public void shutdown() {
		for (TairDataSourceManager manager : managers) {
			manager.shutdown();
		}
	}

	@Test
	public void cacheClientCallsKeepValuesAndVersions() throws Exception {
		TairCacheClientImpl client = start("tair-calls", config("calls", ",namespaceMap:{calls:1}")).createCachedClient("calls");
		assertTrue(client.set("a", "first", 0));
		assertEquals("first", client.get("a"));
		VersionedData<String> versioned = client.getValueAndVersion("a");
		assertEquals("first", versioned.getValue());
		assertTrue(client.cas("a", "second", versioned.getVersion(), 0));
		try {
			// Unlike the memcached wrapper, which returns false, this wrapper throws
			// CacheException on a stale version.
			client.cas("a", "stale", versioned.getVersion(), 0);
			fail();
		} catch (CacheException expected) {
		}
		assertEquals("second", client.get("a"));
		assertEquals(Arrays.asList("second", null), client.mget(Arrays.asList("a", "missing")));

		// Traced: incr("n", 0) creates n at 1, a delta of 5 gives 6, and decr gives 5. For m, a
		// delta of 2 on initial value 10 gives 12, so here the delta is added to a missing key's
		// initial value; then 12−5 gives 7.
		assertEquals(1, client.incr("n", 0));
		assertEquals(6, client.incr("n", 5, 0, 0));
		assertEquals(5, client.decr("n"));
		assertEquals(12, client.incr("m", 2, 10, 0));
		assertEquals(7, client.decr("m", 5, 0, 0));

		assertTrue(client.delete("n"));
		assertNull(client.get("n"));
		assertTrue(client.expire("a", 1));
		Thread.sleep(1100);
		assertNull(client.get("a"));
		try {
			// A plain Object isn't Serializable, and set rejects it with CacheException.
			client.set("object", new Object(), 0);
			fail();
		} catch (CacheException expected) {
		}
	}

	@Test
	public void namespacesAndCheckCfgRules() throws Exception {
		TairDataSourceManager manager = start("tair-names", config("names", ",namespaceMap:{a:1,b:1,c:2}"));
		TairCacheClientImpl a = manager.createCachedClient("a");
		// a and b share namespace 1, so the same client object comes back, while c's namespace 2
		// gets its own client.
		assertSame(a, manager.createCachedClient("b"));
		assertNotSame(a, manager.createCachedClient("c"));
		try {
			manager.createCachedClient("unknown");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			start("tair-nogroup", "{configServerList:['localhost:5198'],namespaceMap:{a:1}}").createCachedClient("a");
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// The same config with its defaults spelled out is equal to it, so nothing is reloaded.
		TairManager used = a.getPrimitiveClient();
		// The one-second sleep gives the watcher time to act, and finding the same TairManager
		// afterwards shows that no reload happened.
		ConfigkeeperFolder.write("tair-names",
				config("names", ",namespaceMap:{a:1,b:1,c:2},timeout:2000,compressionThreshold:8192,maxWaitThread:100"));
		Thread.sleep(1000);
		assertSame(used, a.getPrimitiveClient());
	}

	@Test
	public void pushMovesClientsToTheNewManagerWithTheirData() throws Exception {
		TairDataSourceManager manager = start("tair-push", config("push", ",namespaceMap:{a:1}"));
		final TairCacheClientImpl a = manager.createCachedClient("a");
		a.set("key", "value", 0);
		final TairManager old = a.getPrimitiveClient();

		ConfigkeeperFolder.write("tair-push", config("push", ",namespaceMap:{a:1,b:2},timeout:500"));
		// The push adds namespace 2 and changes the timeout. a keeps its wrapper but gets a new
		// TairManager, and the value set earlier still reads back from the server.
		await(() -> a.getPrimitiveClient() != old);
		assertEquals("value", a.get("key"));
		TairCacheClientImpl b = manager.createCachedClient("b");
		assertSame(a.getPrimitiveClient(), b.getPrimitiveClient());
		assertTrue(b.set("key", "other", 0));

		manager.shutdown();
		// After shutdown, a call on an existing wrapper throws CacheException; initConfig then
		// lets new clients be built.
		try {
			a.get("key");
			fail();
		} catch (CacheException expected) {
		}
		manager.initConfig();
		assertTrue(manager.createCachedClient("a").set("key", "again", 0));

		// A push before any client is built is kept for the first one.
		final TairDataSourceManager early = start("tair-early", config("early", ",namespaceMap:{a:1}"));
		ConfigkeeperFolder.write("tair-early", config("early", ",namespaceMap:{b:2}"));
		await(() -> early.createCachedClient("b") != null);
	}
}
