/*
 * Walks through the four managers one after another, each set up the same way: data id and group
 * are set, initConfig reads that entry, and a client is taken by its dsName. A SQL pool creates a
 * table, inserts two rows and reads them back in id order. A Redis pool, a memcached client and a
 * Tair client each store one value and read it back. Every manager is shut down only at the end,
 * after all of its clients have been used.
 */
package com.bravotor.platform.common;

import com.bravotor.platform.common.datasource.DruidDataSourceManager;
import com.bravotor.platform.common.memcached.XMemcachedCacheClientImpl;
import com.bravotor.platform.common.memcached.XMemcachedDataSourceManager;
import com.bravotor.platform.common.redis.RedisDataSourceManager;
import com.bravotor.platform.common.tair.TairCacheClientImpl;
import com.bravotor.platform.common.tair.TairDataSourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import redis.clients.jedis.Jedis;

/**
 * Takes one client from each manager, with the settings of group "example" under the folder that
 * the system property configkeeper.dir names (src/example/configkeeper), and uses it once.
 */
public class Example {

	private static final String GROUP = "example";

	public static void main(String[] args) throws Exception {
		// Both setters must run before initConfig, which reads the entry they name;
		// createDataSource then looks up dsName "example" within that entry.
		DruidDataSourceManager druid = new DruidDataSourceManager();
		druid.setDsCfgDataId("druid");
		druid.setDsCfgGroup(GROUP);
		druid.initConfig();
		DataSource dataSource = druid.createDataSource("example");
		try (Connection connection = dataSource.getConnection()) {
			connection.createStatement().execute("CREATE TABLE city (id INT PRIMARY KEY, name VARCHAR(32))");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO city (id, name) VALUES (?, ?)");
			String[] names = { "Hangzhou", "Beijing" };
			for (int i = 0; i < names.length; i++) {
				insert.setInt(1, i + 1);
				insert.setString(2, names[i]);
				insert.executeUpdate();
			}
			ResultSet rows = connection.createStatement().executeQuery("SELECT id, name FROM city ORDER BY id");
			while (rows.next()) {
				System.out.println("druid: city " + rows.getInt(1) + " = " + rows.getString(2));
			}
		}

		RedisDataSourceManager redis = new RedisDataSourceManager();
		redis.setDsCfgDataId("redis");
		redis.setDsCfgGroup(GROUP);
		redis.initConfig();
		// try-with-resources hands the Jedis back to its pool when the block ends.
		try (Jedis jedis = redis.createJedisPool("example").getResource()) {
			jedis.set("example:greeting", "hello from redis");
			System.out.println("redis: " + jedis.get("example:greeting"));
		}

		XMemcachedDataSourceManager memcached = new XMemcachedDataSourceManager();
		memcached.setDsCfgDataId("memcached");
		memcached.setDsCfgGroup(GROUP);
		memcached.initConfig();
		XMemcachedCacheClientImpl memcachedClient = memcached.createCacheClient("example");
		memcachedClient.set("example:greeting", "hello from memcached", 60);
		System.out.println("memcached: " + memcachedClient.get("example:greeting"));
		// Delta 1 with initial value 1: the memcached manager test shows that a missing key yields
		// the initial value, so a fresh server prints 1, and a second run within the 60 expiry
		// prints 2.
		System.out.println("memcached: visits = " + memcachedClient.incr("example:visits", 1, 1, 60));

		TairDataSourceManager tair = new TairDataSourceManager();
		tair.setDsCfgDataId("tair");
		tair.setDsCfgGroup(GROUP);
		tair.initConfig();
		TairCacheClientImpl tairClient = tair.createCachedClient("example");
		tairClient.set("example:greeting", "hello from tair", 60);
		System.out.println("tair: " + tairClient.get("example:greeting"));

		druid.shutdown();
		redis.shutdown();
		memcached.shutdown();
		tair.shutdown();
	}
}
