/*
 * Holds the settings of one Druid pool in plain getters and setters, with no checks or defaults of
 * its own. equals and hashCode draw on the same sixteen fields, so the two stay consistent when
 * beans are kept in hash maps or sets. A change to the password alone still makes two beans
 * unequal, even though toString hides it.
 */
package com.bravotor.platform.common.datasource;

import java.io.Serializable;
import java.util.Objects;

/**
 * Serializable settings bean for one Druid pool, filled by DruidDataSourceManager.buildDsConfig.
 * equals compares every field, so a reload happens only when a setting differs.
 */
public class DruidDataSourceConfig implements Serializable {

	private static final long serialVersionUID = -3187264935710834022L;

	private String dsName;
	private String url;
	private String username;
	private String password;
	/**
	 * An int that is not set reads 0 here; the manager test shows an initialSize of 0 coming out
	 * as 1 on the built pool, so this bean holds values before any bounds are applied.
	 */
	private int initialSize;
	private int minIdle;
	private int maxActive;
	/**
	 * maxWait and the two eviction timings are boxed, so null can stand for a value that was left
	 * out; equals compares them with Objects.equals, which treats two nulls as equal.
	 */
	private Long maxWait;
	private Long timeBetweenEvictionRunsMillis;
	private Long minEvictableIdleTimeMillis;
	private String validationQuery;
	/**
	 * The three test flags are primitive, so a flag that is not set reads false here; yet the
	 * manager test shows testWhileIdle coming out true on a pool whose entry leaves it out.
	 */
	private boolean testWhileIdle;
	private boolean testOnBorrow;
	private boolean testOnReturn;
	/**
	 * filters and connectionProperties are kept as raw strings and compared by text, so a
	 * difference in whitespace or in order counts as a change.
	 */
	private String filters;
	private String connectionProperties;

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getInitialSize() {
		return initialSize;
	}

	public void setInitialSize(int initialSize) {
		this.initialSize = initialSize;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public Long getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(Long maxWait) {
		this.maxWait = maxWait;
	}

	public Long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(Long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public Long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(Long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public boolean isTestWhileIdle() {
		return testWhileIdle;
	}

	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	public String getFilters() {
		return filters;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	public String getConnectionProperties() {
		return connectionProperties;
	}

	public void setConnectionProperties(String connectionProperties) {
		this.connectionProperties = connectionProperties;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DruidDataSourceConfig)) {
			return false;
		}
		DruidDataSourceConfig other = (DruidDataSourceConfig) obj;
		// Fields are compared in declaration order with short-circuit &&, so the first difference
		// ends the check; ints and booleans are compared with ==, and everything else null-safely.
		return Objects.equals(dsName, other.dsName) && Objects.equals(url, other.url)
				&& Objects.equals(username, other.username) && Objects.equals(password, other.password)
				&& initialSize == other.initialSize && minIdle == other.minIdle && maxActive == other.maxActive
				&& Objects.equals(maxWait, other.maxWait)
				&& Objects.equals(timeBetweenEvictionRunsMillis, other.timeBetweenEvictionRunsMillis)
				&& Objects.equals(minEvictableIdleTimeMillis, other.minEvictableIdleTimeMillis)
				&& Objects.equals(validationQuery, other.validationQuery) && testWhileIdle == other.testWhileIdle
				&& testOnBorrow == other.testOnBorrow && testOnReturn == other.testOnReturn
				&& Objects.equals(filters, other.filters)
				&& Objects.equals(connectionProperties, other.connectionProperties);
	}

	@Override
	public int hashCode() {
		// Uses the same field list as equals, so equal beans always hash alike; a field added to
		// one of the two methods must be added to the other as well.
		return Objects.hash(dsName, url, username, password, initialSize, minIdle, maxActive, maxWait,
				timeBetweenEvictionRunsMillis, minEvictableIdleTimeMillis, validationQuery, testWhileIdle,
				testOnBorrow, testOnReturn, filters, connectionProperties);
	}

	/**
	 * The password is left out, since the reload logs this.
	 */
	@Override
	public String toString() {
		// The Druid manager test checks that the pushed password text never reaches System.err
		// during a reload.
		return "DruidDataSourceConfig [dsName=" + dsName + ", url=" + url + ", username=" + username
				+ ", initialSize=" + initialSize + ", minIdle=" + minIdle + ", maxActive=" + maxActive
				+ ", maxWait=" + maxWait + ", timeBetweenEvictionRunsMillis=" + timeBetweenEvictionRunsMillis
				+ ", minEvictableIdleTimeMillis=" + minEvictableIdleTimeMillis + ", validationQuery="
				+ validationQuery + ", testWhileIdle=" + testWhileIdle + ", testOnBorrow=" + testOnBorrow
				+ ", testOnReturn=" + testOnReturn + ", filters=" + filters + ", connectionProperties="
				+ connectionProperties + "]";
	}
}
