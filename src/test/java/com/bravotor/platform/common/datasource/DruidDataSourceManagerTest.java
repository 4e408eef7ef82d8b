/*
 * Tests the Druid manager against H2 in-memory databases, one per dsName. Each test writes its
 * entry list through ConfigkeeperFolder and starts the shared manager field on it. JUnit builds a
 * new instance for each test, so each test owns one manager, which the @After method closes. The
 * cases cover the bounds applied to pool settings, the rejection of a whole list for one bad
 * entry, filters supplied by the caller, and reloads driven by rewriting the file.
 */
package com.bravotor.platform.common.datasource;

import static com.bravotor.platform.common.ConfigkeeperFolder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.druid.filter.FilterAdapter;
import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.bravotor.platform.common.ConfigkeeperFolder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;

public class DruidDataSourceManagerTest {

	private final DruidDataSourceManager manager = new DruidDataSourceManager();

	private void start(String dataId, String content) throws Exception {
		ConfigkeeperFolder.write(dataId, content);
		manager.setDsCfgDataId(dataId);
		manager.setDsCfgGroup(ConfigkeeperFolder.GROUP);
		manager.initConfig();
	}

	@After
	public void shutdown() {
		manager.shutdown();
	}

	private static int selectOne(DataSource ds) throws SQLException {
		try (Connection connection = ds.getConnection(); ResultSet rs = connection.createStatement().executeQuery("SELECT 1")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * For example, entry("low", ",initialSize:0") yields
	 * {dsName:'low',url:'jdbc:h2:mem:low',username:'sa',password:'pw',initialSize:0}; more must
	 * begin with a comma.
	 */
	private static String entry(String dsName, String more) {
		return "{dsName:'" + dsName + "',url:'jdbc:h2:mem:" + dsName + "',username:'sa',password:'pw'" + more + "}";
	}

	@Test
	public void createDataSourceRunsQueriesWithClampedSettings() throws Exception {
		start("druid-create", "[" + entry("low", ",initialSize:0,maxWait:90000,validationQuery:'SELECT 1'") + ","
				+ entry("high", ",initialSize:800,minIdle:600,maxActive:900,timeBetweenEvictionRunsMillis:5000,testWhileIdle:false") + "]");
		DruidDataSource low = (DruidDataSource) manager.createDataSource("low");
		assertEquals(1, selectOne(low));
		// Traced values: initialSize 0 rises to 1, and an unset maxActive becomes 8. maxWait 90000
		// falls to 60000. The unset eviction timings and testWhileIdle come out as 60000, 30000
		// and true.
		assertEquals(1, low.getInitialSize());
		assertEquals(0, low.getMinIdle());
		assertEquals(8, low.getMaxActive());
		assertEquals(60000, low.getMaxWait());
		assertEquals(60000, low.getTimeBetweenEvictionRunsMillis());
		assertEquals(30000, low.getMinEvictableIdleTimeMillis());
		assertTrue(low.isTestWhileIdle());
		assertFalse(low.isTestOnBorrow());

		DruidDataSource high = (DruidDataSource) manager.createDataSource("high");
		// Here initialSize 800, minIdle 600 and maxActive 900 are all lowered to 500, and an unset
		// maxWait stays -1. The explicit values within bounds, 5000 and false, pass through
		// unchanged.
		assertEquals(500, high.getInitialSize());
		assertEquals(500, high.getMinIdle());
		assertEquals(500, high.getMaxActive());
		assertEquals(-1, high.getMaxWait());
		assertEquals(5000, high.getTimeBetweenEvictionRunsMillis());
		assertFalse(high.isTestWhileIdle());
	}

	@Test
	public void blankPasswordDropsWholeContentAndUnknownNameThrows() throws Exception {
		// The blank ' ' password invalidates the whole list, so not even 'valid' is registered,
		// and every name in the loop must throw IllegalArgumentException.
		start("druid-invalid", "[" + entry("valid", "") + ",{dsName:'blank',url:'jdbc:h2:mem:blank',username:'sa',password:' '}]");
		for (String dsName : new String[] { "valid", "blank", "unknown" }) {
			try {
				manager.createDataSource(dsName);
				fail(dsName);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void createDataSourceAttachesTheCallersFilter() throws Exception {
		start("druid-filter", "[" + entry("filtered", "") + "]");
		final AtomicInteger connects = new AtomicInteger();
		DataSource ds = manager.createDataSource("filtered", new FilterAdapter() {
			@Override
			public ConnectionProxy connection_connect(FilterChain chain, Properties info) throws SQLException {
				connects.incrementAndGet();
				return super.connection_connect(chain, info);
			}
		});
		assertEquals(1, selectOne(ds));
		// The count only has to be positive, since the test does not fix how many connects the
		// pool makes.
		assertTrue(connects.get() > 0);
	}

	@Test
	public void pushReloadsThePoolInPlaceAndBuildsANewName() throws Exception {
		start("druid-push", "[" + entry("kept", ",maxActive:5") + "]");
		final DruidDataSource kept = (DruidDataSource) manager.createDataSource("kept");
		assertEquals(1, selectOne(kept));

		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped out while the reload runs so that its output can be searched for
		// 'pw'; the finally block restores it even when await fails.
		System.setErr(new PrintStream(log, true));
		try {
			ConfigkeeperFolder.write("druid-push", "[" + entry("kept", ",maxActive:7") + "," + entry("added", "") + "]");
			// Checking maxActive and isInited on the same object shows that the pool was
			// reconfigured in place and came back up, not replaced.
			await(() -> kept.getMaxActive() == 7 && kept.isInited());
		} finally {
			System.setErr(err);
		}
		assertFalse(log.toString(), log.toString().contains("'pw'"));
		assertEquals(1, selectOne(kept));
		await(() -> selectOne(manager.createDataSource("added")) == 1);

		// Malformed content keeps the settings already in place.
		ConfigkeeperFolder.write("druid-push", "[" + entry("kept", ""));
		Thread.sleep(1000);
		assertEquals(1, selectOne(manager.createDataSource("added")));
	}
}
