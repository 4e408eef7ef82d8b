package com.bravotor.platform.common.memcached;

import static com.bravotor.platform.common.ConfigkeeperFolder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravotor.platform.common.ConfigkeeperFolder;
import com.bravotor.platform.common.VersionedData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.utils.Protocol;

import org.junit.After;
import org.junit.Test;

public class XMemcachedDataSourceManagerTest {

	private static final String SERVER = "servers:['127.0.0.1:11211']";

	private final List<XMemcachedDataSourceManager> managers = new ArrayList<XMemcachedDataSourceManager>();

	private XMemcachedDataSourceManager start(String dataId, String content) throws Exception {
		ConfigkeeperFolder.write(dataId, content);
		XMemcachedDataSourceManager manager = new XMemcachedDataSourceManager();
		manager.setDsCfgDataId(dataId);
		manager.setDsCfgGroup(ConfigkeeperFolder.GROUP);
		manager.initConfig();
		managers.add(manager);
		return manager;
	}

	@After
	public void shutdown() {
		for (XMemcachedDataSourceManager manager : managers) {
			manager.shutdown();
		}
	}

	@Test
	public void cacheClientCallsReachMemcached() throws Exception {
		XMemcachedCacheClientImpl client = start("mc-calls", "[{dsName:'calls'," + SERVER + "}]").createCacheClient("calls");
		// nanoTime makes the keys unique to each run, so values left on the shared server by an
		// earlier run can't satisfy the assertions.
		String key = "mc-calls-" + System.nanoTime() + "-";
		assertTrue(client.set(key + "a", "first", 0));
		assertEquals("first", client.get(key + "a"));
		assertEquals(Arrays.asList("first", null), client.mget(Arrays.asList(key + "a", key + "missing")));

		// Delta 5, initial value 10: the missing key is created at 10, not 15; then 10+5 gives 15,
		// and a decr of 3 gives 12.
		assertEquals(10, client.incr(key + "n", 5, 10, 0));
		assertEquals(15, client.incr(key + "n", 5, 10, 0));
		assertEquals(12, client.decr(key + "n", 3, 0, 0));

		VersionedData<String> versioned = client.getValueAndVersion(key + "a");
		assertEquals("first", versioned.getValue());
		assertTrue(client.cas(key + "a", "second", versioned.getVersion(), 0));
		// The first cas used up the version, so reusing it returns false instead of throwing.
		assertFalse(client.cas(key + "a", "stale", versioned.getVersion(), 0));
		assertEquals("second", client.get(key + "a"));

		assertTrue(client.delete(key + "n"));
		assertNull(client.get(key + "n"));
		// The 2500 ms sleep is more than double the 1-second expiry.
		assertTrue(client.expire(key + "a", 1));
		Thread.sleep(2500);
		assertNull(client.get(key + "a"));
	}

	@Test
	public void checkCfgFillsDefaultsAndShortWeightsDropTheContent() throws Exception {
		MemcachedClient primitive = start("mc-defaults", "[{dsName:'defaults'," + SERVER + "}]").createCacheClient("defaults").getPrimitiveClient();
		assertEquals(5000, primitive.getOpTimeout());
		assertEquals(60000, primitive.getConnectTimeout());
		assertEquals(Protocol.Binary, primitive.getProtocol());
		assertTrue(primitive.getTranscoder() instanceof SerializingTranscoder);
		assertFalse(primitive.isFailureMode());

		// Two servers but only one weight: the mismatch drops the whole list, so even 'valid'
		// throws.
		XMemcachedDataSourceManager weighted = start("mc-weights",
				"[{dsName:'valid'," + SERVER + "},{dsName:'weighted',servers:['127.0.0.1:11211','127.0.0.1:11212'],weights:[1]}]");
		try {
			weighted.createCacheClient("valid");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void pushAddsNamesAndRebuildsOnlyChangedClients() throws Exception {
		final XMemcachedDataSourceManager manager = start("mc-push", "[{dsName:'kept'," + SERVER + "},{dsName:'unbuilt'," + SERVER + "}]");
		final XMemcachedCacheClientImpl kept = manager.createCacheClient("kept");
		MemcachedClient first = kept.getPrimitiveClient();

		// Malformed content keeps the settings already in place.
		ConfigkeeperFolder.write("mc-push", "[{dsName:'kept'");
		// The one-second sleep gives the watcher time to read the malformed write; 'unbuilt' still
		// works afterwards, built from the old list.
		Thread.sleep(1000);
		assertTrue(manager.createCacheClient("unbuilt").set("mc-push-unbuilt", "value", 0));

		ConfigkeeperFolder.write("mc-push", "[{dsName:'kept'," + SERVER + "},{dsName:'added'," + SERVER + "}]");
		await(() -> manager.createCacheClient("added").set("mc-push-added", 0, "value"));
		Thread.sleep(1000);
		// kept's settings did not change in that push, so its MemcachedClient is the same object
		// after 'added' appears.
		assertSame(first, kept.getPrimitiveClient());

		ConfigkeeperFolder.write("mc-push", "[{dsName:'kept',opTimeout:3000," + SERVER + "},{dsName:'added'," + SERVER + "}]");
		await(() -> kept.getPrimitiveClient().getOpTimeout() == 3000);
		// Changing opTimeout makes the same wrapper point at a new MemcachedClient; the old one is
		// shut down, and the last await waits for that.
		assertNotSame(first, kept.getPrimitiveClient());
		assertTrue(kept.set("mc-push-kept", "value", 0));
		await(() -> first.isShutdown());
	}

	@Test
	public void initConfigAfterShutdownBuildsNewClients() throws Exception {
		XMemcachedDataSourceManager manager = start("mc-restart", "[{dsName:'restart'," + SERVER + "}]");
		manager.createCacheClient("restart");
		manager.shutdown();
		manager.initConfig();
		assertTrue(manager.createCacheClient("restart").set("mc-restart", "value", 0));
	}
}
