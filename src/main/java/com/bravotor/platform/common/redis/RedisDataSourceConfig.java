/*
 * Holds the settings of one Redis pool as a plain bean with no checks or defaults. equals and
 * hashCode cover all nine fields, the password included.
 */
package com.bravotor.platform.common.redis;

import java.io.Serializable;
import java.util.Objects;

/**
 * Serializable settings bean for one Redis pool, filled by RedisDataSourceManager.buildDsConfig.
 * equals compares every field, so a pool is reloaded only when a setting differs.
 */
public class RedisDataSourceConfig implements Serializable {

	private static final long serialVersionUID = 4412290346173505530L;

	private String dsName;
	private String password;
	private String host;
	private int port;
	private int timeout;
	private int maxTotal;
	private int maxIdle;
	private int minIdle;
	/**
	 * In the manager test this is how long a borrow blocks (200 there) before a second getResource
	 * on a pool of one connection fails.
	 */
	private long maxWaitMillis;

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getMaxTotal() {
		return maxTotal;
	}

	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public long getMaxWaitMillis() {
		return maxWaitMillis;
	}

	public void setMaxWaitMillis(long maxWaitMillis) {
		this.maxWaitMillis = maxWaitMillis;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RedisDataSourceConfig)) {
			return false;
		}
		RedisDataSourceConfig other = (RedisDataSourceConfig) obj;
		// Strings are compared null-safely and numbers with ==. For example, a maxTotal that goes
		// from unset to 1 makes the beans unequal, and that triggers the in-place
		// re-initialisation in the manager test.
		return Objects.equals(dsName, other.dsName) && Objects.equals(password, other.password)
				&& Objects.equals(host, other.host) && port == other.port && timeout == other.timeout
				&& maxTotal == other.maxTotal && maxIdle == other.maxIdle && minIdle == other.minIdle
				&& maxWaitMillis == other.maxWaitMillis;
	}

	@Override
	public int hashCode() {
		// Uses the same nine fields as equals, so equal beans hash alike.
		return Objects.hash(dsName, password, host, port, timeout, maxTotal, maxIdle, minIdle, maxWaitMillis);
	}

	/**
	 * The password is left out, since the reload logs this.
	 */
	@Override
	public String toString() {
		return "RedisDataSourceConfig [dsName=" + dsName + ", host=" + host + ", port=" + port + ", timeout="
				+ timeout + ", maxTotal=" + maxTotal + ", maxIdle=" + maxIdle + ", minIdle=" + minIdle
				+ ", maxWaitMillis=" + maxWaitMillis + "]";
	}
}
