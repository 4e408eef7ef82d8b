/*
 * Keeps Redis connection pools keyed by data-source name, built from a JSON array that a
 * configkeeper subscription delivers. initConfig subscribes with the data id and group, which must
 * already be set, and loads the current content; every later push goes through refreshConfig.
 * refreshConfig parses the content into RedisDataSourceConfig objects, swaps in the new map, and
 * re-initializes an existing pool on a background thread when its settings changed.
 * createJedisPool builds pools from the current map and getJedisPool looks them up. shutdown
 * destroys every pool and stops the shared subscriber registry.
 */
package com.bravotor.platform.common.redis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravotor.configkeeper.client.ConfigListener;
import com.bravotor.configkeeper.client.ConfigkeeperClients;
import com.bravotor.configkeeper.client.internal.impl.DefaultConfigManager;
import com.bravotor.configkeeper.client.internal.impl.SubscriberFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class RedisDataSourceManager {

	private static Logger LOG = LoggerFactory.getLogger(RedisDataSourceManager.class);
	
	/**
	 * Replaced as a whole on each refresh rather than edited; volatile so createJedisPool sees the
	 * newest map reference.
	 */
	private volatile Map<String, RedisDataSourceConfig> jedisPoolConfigMap = new ConcurrentHashMap<String, RedisDataSourceConfig>();
	/**
	 * Filled only by createJedisPool; a reload re-initializes a pool object in place, so pool
	 * references already handed out stay valid.
	 */
	private Map<String, JedisPool> jedisPoolMap = new ConcurrentHashMap<String, JedisPool>();
	
	/**
	 * Pairs initConfig and shutdown: init proceeds only from false, shutdown only from true, so a
	 * second init before shutdown does nothing.
	 */
	private AtomicBoolean isInited = new AtomicBoolean();
	
	private String dsCfgDataId;
	private String dsCfgGroup;
	
	private static final long MAX_WAIT_MILLIS = 5000L;
	private static final int DEFAULT_MAX_TOTAL = 8;
	private static final int DEFAULT_TIMEOUT = 5000;

	public void initConfig() {
		if(!isInited.compareAndSet(false, true)) {
			return ;
		}
		DefaultConfigManager cfgMgr = ConfigkeeperClients.createSafeConfigManager(dsCfgDataId,dsCfgGroup, new ConfigListener[]{ new ConfigListener() {
			@Override
			public void receiveConfig(final String content) {
				LOG.info(dsCfgDataId + " has been changed");
				// true marks a pushed change, so existing pools are compared against their old
				// settings before the map is swapped.
				refreshConfig(content, true);
			}

			@Override
			public Executor getExecutor() {
				return null;
			}
		}});
		// The first load has no pools to compare, so it only installs the parsed map.
		refreshConfig(cfgMgr.getConfigure(),false);
	}
	
	public void shutdown() {
		if(!isInited.compareAndSet(true, false)) {
			return ;
		}
		//销毁
        if(jedisPoolMap != null && !jedisPoolMap.isEmpty()) {
        	for(JedisPool jedisPool : jedisPoolMap.values()) {
        		if(jedisPool != null) {
        			try {
						jedisPool.destroy();
					} catch (Exception e) {
						LOG.error("JedisPool destroy cause error: ", e);
					}
        		}
        	}
        	// Cleared after destroying, so getJedisPool returns null for every name afterward.
        	jedisPoolMap.clear();
        }
        
        if(LOG.isInfoEnabled()) {
        	LOG.info("begin close configKeeper subscriber...");
        }
        //此处必须关闭配置订阅
        SubscriberFactory.getSingletonSubscriberRegistry().shutdown();
	}
	
	private void refreshConfig(String content, boolean isReConfig) {
		// Blank content is ignored and the previous map stays in force.
		if(StringUtils.isBlank(content)) {
			return ;
		}
		try {
			if(isReConfig) {
				Map<String, RedisDataSourceConfig> newConfigMap = parseConfig(content);
				Set<Entry<String, RedisDataSourceConfig>> entrySet = newConfigMap.entrySet();
				for(Entry<String, RedisDataSourceConfig> entry : entrySet) {
					String dsName = entry.getKey();
					RedisDataSourceConfig newDsCfg = entry.getValue();
					// A name that is new, or that has no pool yet, is skipped here; its pool is
					// later built by createJedisPool from the new map. Names dropped from the
					// config keep their existing pools.
					RedisDataSourceConfig oldDsCfg = jedisPoolConfigMap.get(dsName);

					JedisPool oldDs = jedisPoolMap.get(dsName);
					if(oldDs != null && oldDsCfg != null && newDsCfg != null ) {
						//如果新老配置文件不一样，则重载数据源
						if(!newDsCfg.equals(oldDsCfg)) {
							//重载数据源，此处最好使用异步
							reloadJedisDataSource(oldDs, newDsCfg);
						}
					}
				}
				// Swapped only after parsing succeeds; the reload threads already hold newDsCfg
				// directly, so they do not read this map.
				jedisPoolConfigMap = newConfigMap;
			} else {
				jedisPoolConfigMap = parseConfig(content);
			}
		} catch (Exception e) {
			LOG.error("refreshConfig cause error :  ", e);
		}
	}
	
	private Map<String, RedisDataSourceConfig> parseConfig(String configContent) {
		List<JSONObject> jsonArrays = null;
		if(configContent != null) {
			try {
				// Malformed JSON is thrown on, so refreshConfig keeps the current config.
				jsonArrays = JSON.parseArray(configContent,JSONObject.class);
			} catch (Exception e) {
				throw new IllegalArgumentException("configContent is invalid!", e);
			}
		}
		// If two entries share a dsName, the later one wins through put.
		Map<String, RedisDataSourceConfig> newDataSourceConfigMap = new HashMap<String,RedisDataSourceConfig>();
		if(jsonArrays != null && !jsonArrays.isEmpty()) {
			for(JSONObject jsonObj : jsonArrays) {
				//解析每个配置
				RedisDataSourceConfig dsConfig = buildDsConfig(jsonObj);
				newDataSourceConfigMap.put(dsConfig.getDsName(),dsConfig);
			}
		}
		return newDataSourceConfigMap;
	}
	
	private RedisDataSourceConfig buildDsConfig(JSONObject jsonObj) {
		// Example: {"host":" h1 "} gives host "h1", port Protocol.DEFAULT_PORT, dsName "h1:" plus
		// that port, timeout 5000, maxTotal 8, maxIdle 8, minIdle 0, maxWaitMillis 5000, and a
		// null password.
		String dsName = jsonObj.getString("dsName");
		String password = jsonObj.getString("password");
		String host = jsonObj.getString("host");
		Integer port = jsonObj.getInteger("port");
		Integer timeout = jsonObj.getInteger("timeout");
		
		Integer maxTotal = jsonObj.getInteger("maxTotal");
		Integer maxIdle = jsonObj.getInteger("maxIdle");
		Integer minIdle = jsonObj.getInteger("minIdle");
		Long maxWaitMillis = jsonObj.getLong("maxWaitMillis");
		
		RedisDataSourceConfig dsCfg = new RedisDataSourceConfig();
		host = StringUtils.trimToNull(host);
		if(host == null) {
			throw new IllegalArgumentException("host is invalid!");
		}
		if(port == null) {
			port = Protocol.DEFAULT_PORT;
		}
		if(dsName == null) {
			dsName = host + ":" + port;
		}
		if(timeout == null) {
			timeout = DEFAULT_TIMEOUT;
		}
		// Zero or negative pool sizes fall back to defaults, and maxIdle also defaults to
		// DEFAULT_MAX_TOTAL; timeout and maxWaitMillis keep whatever value is given.
		if(maxTotal == null || maxTotal <= 0) {
			maxTotal = DEFAULT_MAX_TOTAL;
		}
		if(maxIdle == null || maxIdle <= 0) {
			maxIdle = DEFAULT_MAX_TOTAL;
		}
		if(minIdle == null || minIdle <= 0) {
			minIdle = 0;
		}
		if(maxWaitMillis == null) {
			maxWaitMillis = MAX_WAIT_MILLIS; 
		}
		dsCfg.setDsName(dsName);
		dsCfg.setPassword(password);
		dsCfg.setHost(host);
		dsCfg.setPort(port);
		dsCfg.setTimeout(timeout);
		dsCfg.setMaxTotal(maxTotal);
		dsCfg.setMaxIdle(maxIdle);
		dsCfg.setMinIdle(minIdle);
		dsCfg.setMaxWaitMillis(maxWaitMillis);
		return dsCfg;
	}
	
	/**
	 * Each call builds a new pool and stores it under dsName, replacing any earlier entry. It
	 * throws IllegalArgumentException when the name is not in the current config.
	 */
	public JedisPool createJedisPool(String dsName) throws Exception {
		if(jedisPoolConfigMap == null) {
			return null;
		}
		RedisDataSourceConfig dataSourceConfig = jedisPoolConfigMap.get(dsName);
		if(dataSourceConfig == null) {
			throw new IllegalArgumentException("could not find dataSourceConfig, dsName: " + dsName);
		}
		JedisPool dataSource = doCreateJedisPool(null,dataSourceConfig);
		jedisPoolMap.put(dsName, dataSource);
		return dataSource;
	}
	
	private JedisPool doCreateJedisPool(JedisPool jedisPool, final RedisDataSourceConfig dsCfg) {
		JedisPoolConfig poolConfig = new JedisPoolConfig();
		poolConfig.setMaxTotal(dsCfg.getMaxTotal());
		poolConfig.setMinIdle(dsCfg.getMinIdle());
		poolConfig.setMaxIdle(dsCfg.getMaxIdle());
		poolConfig.setMaxWaitMillis(dsCfg.getMaxWaitMillis());
        // A null pool means a fresh JedisPool; otherwise the given pool is re-initialized in place
        // with a RedisDataSourceFactory built from the same settings.
        if(jedisPool == null) {
        	jedisPool = new JedisPool(poolConfig,dsCfg.getHost(),dsCfg.getPort(),dsCfg.getTimeout(),dsCfg.getPassword());
        } else {
        	jedisPool.initPool(poolConfig, new RedisDataSourceFactory(dsCfg.getHost(),dsCfg.getPort(),dsCfg.getTimeout(),dsCfg.getPassword(),0,null));
        }
        return jedisPool;
	}

	/**
	 * Runs on a new thread and locks the old pool, so reloads of the same pool run one at a time.
	 * After each failed attempt it sleeps i*100 ms (100, 200, … 3000 ms), up to 30 attempts and
	 * about 46.5 s in all. An interrupt stops the retries and the reload is logged as failed.
	 */
	private void reloadJedisDataSource(final JedisPool oldJedisPool, final RedisDataSourceConfig jedisDataSourceConfig) {
		new Thread() {
			@Override
			public void run() {
				Thread.currentThread().setName("ReloadJedisDataSource_Thread--"+ jedisDataSourceConfig.getDsName());
				boolean isReloadSucess = false;
				synchronized (oldJedisPool) {
					for (int i = 1; i <= 30; i++) {
						try {
							JedisPool jedisPool = doCreateJedisPool(oldJedisPool,jedisDataSourceConfig);
							if(jedisPool != null){
								isReloadSucess = true;
								break;
							}
						} catch (Exception e) {
							LOG.error("Reload JedisDataSource cause error, jedisDataSourceConfig: " + jedisDataSourceConfig, e);
						}
						//睡眠一定的时间，再创建
						try {
							Thread.sleep(i * 100);
						} catch (InterruptedException e) {
							LOG.error("Thread sleep cause error: ", e);
							break;
						}
						if(LOG.isInfoEnabled()) {
							LOG.info(String.format("Retry Times: %d , begin to reload Datasource,  jedisDataSourceConfig: %s ", i, jedisDataSourceConfig));
						}
					}
					if(isReloadSucess) {
						if(LOG.isInfoEnabled()) {
							LOG.info("Reload JedisDataSource Success ,  jedisDataSourceConfig: " + jedisDataSourceConfig);
                        }
					} else {
						//异步重载失败，记录错误日志
						LOG.error("---->Reload JedisDataSource Failure!!!!!!!!!!, please restart server,  jedisDataSourceConfig: " + jedisDataSourceConfig);
					}
				}
			}
		}.start();
	}
	

	public String getDsCfgDataId() {
		return dsCfgDataId;
	}

	public void setDsCfgDataId(String dsCfgDataId) {
		this.dsCfgDataId = dsCfgDataId;
	}

	public String getDsCfgGroup() {
		return dsCfgGroup;
	}

	public void setDsCfgGroup(String dsCfgGroup) {
		this.dsCfgGroup = dsCfgGroup;
	}


	/**
	 * Returns null for a name whose pool was never created, or for any name after shutdown.
	 */
	public JedisPool getJedisPool(String dsName) {
		if(jedisPoolMap != null) {
			return jedisPoolMap.get(dsName);
		}
		return null;
	}
}
