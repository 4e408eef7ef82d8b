/*
 * Builds, checks and tears down single Jedis connections for a commons-pool2 pool. makeObject
 * opens a socket and then applies the password, the database and the client name in that order,
 * closing the socket if any step fails. validateObject pings, activateObject restores the database
 * on each borrow, and destroyObject sends QUIT before disconnecting. All settings are final, so
 * new settings need a new factory.
 */
package com.bravotor.platform.common.redis;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

import redis.clients.jedis.Jedis;

/**
 * Makes the Jedis connections of a pool that RedisDataSourceManager re-initialises in place with
 * JedisPool.initPool.
 */
public class RedisDataSourceFactory implements PooledObjectFactory<Jedis> {

	private final String host;
	private final int port;
	private final int timeout;
	private final String password;
	private final int database;
	private final String clientName;

	/**
	 * @param password sent with AUTH when not null
	 * @param database selected when not 0
	 * @param clientName set on each connection when not null
	 */
	public RedisDataSourceFactory(String host, int port, int timeout, String password, int database, String clientName) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.password = password;
		this.database = database;
		this.clientName = clientName;
	}

	@Override
	public PooledObject<Jedis> makeObject() throws Exception {
		Jedis jedis = new Jedis(host, port, timeout);
		try {
			jedis.connect();
			if (password != null) {
				jedis.auth(password);
			}
			// A fresh Redis connection starts on database 0, so SELECT is sent only for another
			// index.
			if (database != 0) {
				jedis.select(database);
			}
			if (clientName != null) {
				jedis.clientSetname(clientName);
			}
		} catch (Exception e) {
			// Closing before rethrowing keeps a connection that failed AUTH or SELECT from
			// leaking, and the pool still sees the original exception.
			jedis.close();
			throw e;
		}
		return new DefaultPooledObject<Jedis>(jedis);
	}

	@Override
	public void destroyObject(PooledObject<Jedis> pooledJedis) throws Exception {
		Jedis jedis = pooledJedis.getObject();
		if (jedis.isConnected()) {
			try {
				jedis.quit();
			} catch (Exception e) {
				// A broken connection can't quit: it is disconnected all the same.
			}
			jedis.disconnect();
		}
	}

	@Override
	public boolean validateObject(PooledObject<Jedis> pooledJedis) {
		try {
			// Any reply other than PONG, or any exception, marks the connection invalid so that
			// the pool can drop it.
			return "PONG".equals(pooledJedis.getObject().ping());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Selects the pool's database again when the connection was left on another one.
	 */
	@Override
	public void activateObject(PooledObject<Jedis> pooledJedis) throws Exception {
		Jedis jedis = pooledJedis.getObject();
		if (jedis.getDB() != database) {
			jedis.select(database);
		}
	}

	@Override
	public void passivateObject(PooledObject<Jedis> pooledJedis) throws Exception {
	}
}
