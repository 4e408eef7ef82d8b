/*
 * Keeps a set of Druid connection pools in step with a JSON array of pool settings fetched from a
 * configkeeper data id and group. initConfig subscribes once and loads the first settings into
 * dataSourceConfigMap without building any pool, and createDataSource later builds a pool from
 * those settings and records it in dataSourceMap. Each pushed update is parsed in full before
 * anything changes: names with no pool get a fresh one, and pools whose settings differ are
 * restarted on a background thread. The setters must run before initConfig, which reads the data
 * id and group.
 */
package com.bravotor.platform.common.datasource;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravotor.configkeeper.client.ConfigListener;
import com.bravotor.configkeeper.client.ConfigkeeperClients;
import com.bravotor.configkeeper.client.internal.impl.DefaultConfigManager;
import com.bravotor.configkeeper.client.internal.impl.SubscriberFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DruidDataSourceManager {

	private static final Logger LOG = LoggerFactory.getLogger(DruidDataSourceManager.class);

	/**
	 * Swapped for a whole new map on each refresh instead of edited in place; volatile so
	 * createDataSource on other threads sees the latest map.
	 */
	private volatile Map<String, DruidDataSourceConfig> dataSourceConfigMap = new ConcurrentHashMap<String, DruidDataSourceConfig>();
	/**
	 * Pools by name, filled by createDataSource and by pushed updates that bring a new name; a
	 * name dropped from the settings keeps its pool here.
	 */
	private Map<String, DruidDataSource> dataSourceMap = new ConcurrentHashMap<String, DruidDataSource>();
	

	/**
	 * Guards initConfig and shutdown so subscribing and unsubscribing each happen once per cycle.
	 */
	private AtomicBoolean isInited = new AtomicBoolean();

	private String dsCfgDataId;
	private String dsCfgGroup;
	
	public void initConfig() {
		// Only the first caller after construction or after shutdown gets past this; later calls
		// return at once.
		if(!isInited.compareAndSet(false, true)){
			return;
		}
		// Pushed changes go through refreshConfig with isReConfig true, which can build or restart
		// pools.
		DefaultConfigManager cfgMgr = ConfigkeeperClients.createSafeConfigManager(dsCfgDataId, dsCfgGroup, new ConfigListener[]{new ConfigListener() {
			@Override
			public void receiveConfig(String content) {
				LOG.info(dsCfgDataId + " has been changed");
				refreshConfig(content, true);
			}

			public Executor getExecutor() {
				return null;
			}
		}});
		// The initial load only records settings; no pool is built until createDataSource is
		// called.
		refreshConfig(cfgMgr.getConfigure(), false);
	}
	

	public void shutdown() {
		// Resetting the flag lets a later initConfig subscribe again.
		if(isInited.compareAndSet(true, false)){
			SubscriberFactory.getSingletonSubscriberRegistry().shutdown();
		}
	}
	
	/**
	 * Blank content is ignored, and any failure is logged and swallowed, so a bad update leaves
	 * the previous settings map in place.
	 */
	private void refreshConfig(String content, boolean isReConfig) {
		if (StringUtils.isBlank(content)) {
			return;
		}
		try {
			if(isReConfig){
				// Parsing first means one invalid entry rejects the whole update before any pool
				// is touched.
				Map<String, DruidDataSourceConfig> newConfigMap = parseConfig(content);
				for (Map.Entry<String, DruidDataSourceConfig> entry : newConfigMap.entrySet()) {
					String dsName = entry.getKey();
					DruidDataSourceConfig newDsCfg = entry.getValue();
					DruidDataSourceConfig oldDsCfg = dataSourceConfigMap.get(dsName);
					DruidDataSource oldDs = dataSourceMap.get(dsName);
					if(newDsCfg != null){
						// A pool built for a new name is configured but not initialised here.
						if(oldDs == null){
							// 出现在新增加的数据源
							dataSourceMap.put(dsName, doCreateDataSource(null, newDsCfg));
						}else {
							// 出现在旧的数据源
							if(!newDsCfg.equals(oldDsCfg)){
								// 配置值发生变化，重新加载数据源
								reloadDataSource(oldDs, newDsCfg);
							}
						}
					}
				}
				// 更新数据源配置信息
				dataSourceConfigMap = newConfigMap;
			}else {
				// First load stores settings only.
				dataSourceConfigMap = parseConfig(content);
			}
		} catch (Exception ex) {
			LOG.error("refreshConfig cause error :  ", ex);
		}
	}
	
	private Map<String, DruidDataSourceConfig> parseConfig(String configContent) {
		//解析配置,字段非法时抛异常
		List<JSONObject> jsonArrays = null;
		if (configContent != null) {
			try {
				// A JSON syntax error is thrown on, so the whole update is dropped like an invalid
				// entry.
				jsonArrays = JSON.parseArray(configContent, JSONObject.class);
			} catch (Exception ex) {
				throw new IllegalArgumentException("configContent is invalid!", ex);
			}
		}
		Map<String, DruidDataSourceConfig> newDataSourceConfigMap = new HashMap<String, DruidDataSourceConfig>();
		if (jsonArrays != null && !jsonArrays.isEmpty()) {
			for (JSONObject jsonObj : jsonArrays) {
				DruidDataSourceConfig dsConfig = buildDsConfig(jsonObj);
				// If two entries share a dsName the later one wins, since each is put by name;
				// null content yields an empty map.
				newDataSourceConfigMap.put(dsConfig.getDsName(), dsConfig);
			}
		}
		return newDataSourceConfigMap;
	}

	/**
	 * A missing or blank dsName, url, username or password throws, which aborts the whole parse;
	 * numeric settings are clamped rather than rejected.
	 */
	private DruidDataSourceConfig buildDsConfig(JSONObject jsonObj) {
		String dsName = jsonObj.getString("dsName");
		String url = jsonObj.getString("url"); 
		String username = jsonObj.getString("username");
		String password = jsonObj.getString("password");
		// getIntValue gives 0 for a missing key, so an absent size falls into the non-positive
		// defaults below.
		int initialSize = jsonObj.getIntValue("initialSize");
		int minIdle = jsonObj.getIntValue("minIdle");
		int maxActive = jsonObj.getIntValue("maxActive");
		Long maxWait = jsonObj.getLong("maxWait");
		Long timeBetweenEvictionRunsMillis = jsonObj.getLong("timeBetweenEvictionRunsMillis");
		Long minEvictableIdleTimeMillis = jsonObj.getLong("minEvictableIdleTimeMillis");
		String validationQuery = jsonObj.getString("validationQuery");
		Boolean testWhileIdle = jsonObj.getBoolean("testWhileIdle");
		Boolean testOnBorrow = jsonObj.getBoolean("testOnBorrow");
		Boolean testOnReturn = jsonObj.getBoolean("testOnReturn");
		String filters = jsonObj.getString("filters");
		String connectionProperties = jsonObj.getString("connectionProperties");
		
		dsName = StringUtils.trimToNull(dsName);
		if (dsName == null) {
			throw new IllegalArgumentException("dsName is invalid!");
		}
		url = StringUtils.trimToNull(url);
		if (url == null) {
			throw new IllegalArgumentException("jdbc jdbcUrl is invalid!");
		}
		username = StringUtils.trimToNull(username);
		if (username == null) {
			throw new IllegalArgumentException("jdbc username is invalid!");
		}
		password = StringUtils.trimToNull(password);
		if (password == null) {
			throw new IllegalArgumentException("jdbc password is invalid!");
		}
		
		// 应用非法值初始化
		if (initialSize <= 0) {
			initialSize = 1;
		}
		// initialSize ends up in 1..500, for example 0 becomes 1 and 800 becomes 500.
		if (initialSize > 500) {
			initialSize = 500;
		}
		if (minIdle <= 0) {
			minIdle = 0;
		}
		if (minIdle > 500) {
			minIdle = 500;
		}
		// A missing or non-positive maxActive takes Druid's default size, and anything above 500
		// is cut to 500.
		if (maxActive <= 0) {
			maxActive = DruidDataSource.DEFAULT_MAX_ACTIVE_SIZE;
		}
		if (maxActive > 500) {
			maxActive = 500;
		}
		// Missing or non-positive waits become -1; after this maxWait is never null, so the cap
		// below can unbox it, for example 90000 becomes 60000.
		if (maxWait == null || maxWait <= 0) {
			maxWait = -1L;
		}
		if (maxWait > 60 * 1000) {
			maxWait = 60 * 1000L;
		}
		// Eviction timings are only defaulted when absent; values that are given, even zero or
		// negative, pass through unchanged.
		if(timeBetweenEvictionRunsMillis == null){
			timeBetweenEvictionRunsMillis = DruidDataSource.DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS;
		}
		if(minEvictableIdleTimeMillis == null){
			minEvictableIdleTimeMillis = 30 * 1000L;
		}
		if(testWhileIdle == null){
			testWhileIdle = true;
		}
		if(testOnBorrow == null){
			testOnBorrow = false;
		}
		if(testOnReturn == null){
			testOnReturn = false;
		}
		
		DruidDataSourceConfig result = new DruidDataSourceConfig();
		result.setDsName(dsName);
		result.setUrl(url);
		result.setUsername(username);
		result.setPassword(password);
		result.setInitialSize(initialSize);
		result.setMinIdle(minIdle);
		result.setMaxActive(maxActive);
		result.setMaxWait(maxWait);
		// validationQuery, filters and connectionProperties are passed through unchecked and may
		// be null.
		result.setValidationQuery(validationQuery);
		result.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		result.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		result.setTestWhileIdle(testWhileIdle);
		result.setTestOnBorrow(testOnBorrow);
		result.setTestOnReturn(testOnReturn);
		result.setFilters(filters);
		result.setConnectionProperties(connectionProperties);
		return result;
	}
	
	/**
	 * Runs on a new thread so the config listener returns at once; locking the pool object makes
	 * two reloads of the same pool run one after the other.
	 */
	private void reloadDataSource(final DruidDataSource dataSource, final DruidDataSourceConfig dataSourceConfig) {
		new Thread(){
			public void run(){
				Thread.currentThread().setName("ReloadDataSource_Thread--" + dataSourceConfig.getDsName());
				boolean isReloadSucess = false;
				synchronized(dataSource){
					// Up to 100 attempts, sleeping i*100 ms after failure i: 100 ms, 200 ms and so
					// on up to 10 s, about 505 s in all if every attempt fails, with the lock held
					// throughout.
					for(int i = 1; i <= 100; i ++){
						try {
							dataSource.restart();
							// Reapplies settings to the same object, so proxy filters set when the
							// pool was created are kept.
							doCreateDataSource(dataSource, dataSourceConfig);
							dataSource.init();
							isReloadSucess = true;
							break;
						} catch (Exception e) {
							LOG.error("reloadDatasource cause error, dataSourceConfig: " + dataSourceConfig, e);
							try {
								Thread.sleep(i * 100);
							} catch (InterruptedException e1) {
								LOG.error("Thread sleep cause error: ", e1);
								// An interrupt ends retrying, and the reload is then logged as
								// failed.
								break;
							}
							if(LOG.isInfoEnabled()){
								LOG.info(String.format("Retry Times: %d , begin to reload Datasource,  dataSourceConfig: %s ", i, dataSourceConfig));
							}
						}
					}
					if(isReloadSucess){
						if(LOG.isInfoEnabled()){
							LOG.info("Reload Datasource Success ,  dataSourceConfig: " + dataSourceConfig);
						}
					}else {
						LOG.error("---->Reload Datasource Failure!!!!!!!!!!, please restart server,  dataSourceConfig: " + dataSourceConfig);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Requires initConfig to have loaded settings, and an unknown name throws. The new pool
	 * replaces any earlier one under this name in dataSourceMap, so later pushed changes restart
	 * this instance.
	 */
	public DataSource createDataSource (String dsName) throws Exception {
		if(dataSourceConfigMap == null){
			return null;
		}
		DruidDataSourceConfig dataSourceConfig = this.dataSourceConfigMap.get(dsName);
		if(dataSourceConfig == null ){
			throw new IllegalArgumentException("could not find dataSourceConfig, dsName: " + dsName);
		}
		DruidDataSource dataSource = doCreateDataSource(null, dataSourceConfig);
		dataSourceMap.put(dsName, dataSource);
		return dataSource;
	}
	

	/**
	 * Same as the single-argument form, but the given filter is installed as a proxy filter on the
	 * new pool.
	 */
	public DataSource createDataSource (String dsName, Filter filter) throws Exception {
		if(dataSourceConfigMap == null){
			return null;
		}
		DruidDataSourceConfig dataSourceConfig = this.dataSourceConfigMap.get(dsName);
		if(dataSourceConfig == null ){
			throw new IllegalArgumentException("could not find dataSourceConfig, dsName: " + dsName);
		}
		DruidDataSource dataSource = doCreateDataSource(null, dataSourceConfig, filter);
		dataSourceMap.put(dsName, dataSource);
		return dataSource;
	}
	
	/**
	 * With ds null a new pool is made and given the proxy filters; with an existing pool only the
	 * settings are copied over. init is not called here.
	 */
	private DruidDataSource doCreateDataSource(DruidDataSource ds, DruidDataSourceConfig dsCfg, Filter... statFilter) throws Exception {
		if(ds == null){
			ds = new DruidDataSource(); 
			if(statFilter != null && statFilter.length > 0){
				ds.setProxyFilters(Arrays.asList(statFilter));
			}
		}
		ds.setName(dsCfg.getDsName());
		ds.setUrl(dsCfg.getUrl());
		ds.setUsername(dsCfg.getUsername());
		ds.setPassword(dsCfg.getPassword());
		ds.setInitialSize(dsCfg.getInitialSize());
		ds.setMinIdle(dsCfg.getMinIdle());
		ds.setMaxActive(dsCfg.getMaxActive());
		ds.setMaxWait(dsCfg.getMaxWait());
		ds.setTimeBetweenEvictionRunsMillis(dsCfg.getTimeBetweenEvictionRunsMillis());
		ds.setMinEvictableIdleTimeMillis(dsCfg.getMinEvictableIdleTimeMillis());
		ds.setTestOnBorrow(dsCfg.isTestOnBorrow());
		ds.setTestOnReturn(dsCfg.isTestOnReturn());
		ds.setTestWhileIdle(dsCfg.isTestWhileIdle());
		ds.setValidationQuery(dsCfg.getValidationQuery());
		ds.setFilters(dsCfg.getFilters());
		ds.setConnectionProperties(dsCfg.getConnectionProperties());
		
		return ds;
	}
	
	/**
	 * @param dsCfgDataId the dsCfgDataId to set
	 */
	public void setDsCfgDataId(String dsCfgDataId) {
		// Must be set before initConfig, which reads it when subscribing.
		this.dsCfgDataId = dsCfgDataId;
	}
	
	/**
	 * @param dsCfgGroup the dsCfgGroup to set
	 */
	public void setDsCfgGroup(String dsCfgGroup) {
		// Must also be set before initConfig, paired with the data id.
		this.dsCfgGroup = dsCfgGroup;
	}
}
