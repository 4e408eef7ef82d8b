/*
 * Keeps one memcached client per named data source, built from a JSON array of data source configs
 * read from a configkeeper entry. initConfig loads the configs, and createCacheClient later builds
 * a client for a name on first request. When the entry changes, the listener gives a client to
 * each new name and rebuilds, on a background thread, the client of each name whose config
 * differs. dsCfgMap and dsMap are shared by all of these paths. setDsCfgDataId and setDsCfgGroup
 * must be called before initConfig.
 */
package com.bravotor.platform.common.memcached;

import com.alibaba.fastjson.JSON;
import com.google.code.yanf4j.core.impl.StandardSocketOption;
import com.bravotor.configkeeper.client.ConfigListener;
import com.bravotor.configkeeper.client.ConfigkeeperClients;
import com.bravotor.configkeeper.client.internal.impl.DefaultConfigManager;
import com.bravotor.configkeeper.client.internal.impl.SubscriberFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.rubyeye.xmemcached.CommandFactory;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.impl.ArrayMemcachedSessionLocator;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMemcachedDataSourceManager {
	/**
	 * Used by checkCfg when compressionThreshold is missing or not positive.
	 */
	public static final int DEFAULT_COMPRESSION_THRESHOLD = 16384; // default is 16(k)*1024
	private static final long DEFAULT_CONNECT_TIMEOUT = 1000 * 60L; // default is 1 minutes
	private static final long DEFAULT_OP_TIMEOUT = 5000L; // default is 5 seconds

	private static Logger LOG = LoggerFactory.getLogger(XMemcachedDataSourceManager.class);

	/**
	 * Replaced as a whole rather than edited, and volatile, so a reader such as createCacheClient
	 * sees either the whole old map or the whole new one.
	 */
	private volatile Map<String, XMemcachedDataSourceConfig> dsCfgMap = new ConcurrentHashMap<String, XMemcachedDataSourceConfig>();
	/**
	 * Wrappers keyed by dsName; a name later dropped from the config keeps its entry, because
	 * refreshConfig only walks the new map.
	 */
	private Map<String, XMemcachedCacheClientImpl> dsMap = new ConcurrentHashMap<String, XMemcachedCacheClientImpl>();

	/**
	 * Pairs initConfig with shutdown: each compareAndSet lets only the first of repeated calls
	 * through until the other method flips it back.
	 */
	private AtomicBoolean isInited = new AtomicBoolean();

	private String dsCfgDataId;

	private String dsCfgGroup;

	public void initConfig() {
		if (!isInited.compareAndSet(false, true)) {
			return;
		}

		// The listener re-runs refreshConfig with isReConfig true each time the entry under
		// dsCfgDataId and dsCfgGroup changes.
		DefaultConfigManager cfgMgr = ConfigkeeperClients.createSafeConfigManager(dsCfgDataId, dsCfgGroup,
				new ConfigListener[] { new ConfigListener() {
					@Override
					public void receiveConfig(String content) {
						LOG.info(dsCfgDataId + " has been changed: " + content);
						refreshConfig(content, true);
					}

					public Executor getExecutor() {
						return null;
					};

				} });

		// The first load only stores configs and builds no client, so clients for the initial
		// names appear lazily in createCacheClient.
		refreshConfig(cfgMgr.getConfigure(), false);
	}

	public void shutdown() {
		if (!isInited.compareAndSet(true, false)) {
			return;
		}

		// Errors from one client are logged and the loop goes on, so each remaining client still
		// gets its shutdown call.
		if (dsMap != null && !dsMap.isEmpty()) {
			if (LOG.isInfoEnabled()) {
				LOG.info("begin close XMemcachedCacheClientImpl...");
			}

			for (XMemcachedCacheClientImpl client : dsMap.values()) {
				if (client != null) {
					try {
						client.shutdown();
					} catch (Exception ex) {
						LOG.error("MemcachedClient shutdown cause error: ", ex);
					}

				}
			}
			dsMap.clear();
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("begin close configKeeper subscriber...");
		}
		// Called after the clients are closed, once per successful shutdown.
		SubscriberFactory.getSingletonSubscriberRegistry().shutdown();
	}

	private void refreshConfig(String content, boolean isReConfig) {
		// A blank update is ignored, leaving the current configs and clients in place.
		if (StringUtils.isBlank(content)) {
			return;
		}
		try {
			if (isReConfig) {
				// Parsing, checks included, runs before any client is touched, so a bad config
				// array changes nothing.
				Map<String, XMemcachedDataSourceConfig> newConfigMap = parseConfig(content);
				for (Map.Entry<String, XMemcachedDataSourceConfig> entry : newConfigMap.entrySet()) {
					String dsName = entry.getKey();
					XMemcachedDataSourceConfig newDsCfg = entry.getValue();
					XMemcachedDataSourceConfig oldDsCfg = dsCfgMap.get(dsName);
					XMemcachedCacheClientImpl oldDs = dsMap.get(dsName);

					if (newDsCfg != null) {
						// new other dataSourceConfig
						if (oldDs == null) {
							// one mcClient for one dsCfg
							MemcachedClient primitiveClient = buildMemcachedClient(newDsCfg);
							// A name with no client yet gets one now, even if nothing has asked
							// for it through createCacheClient.
							XMemcachedCacheClientImpl cacheClient = new XMemcachedCacheClientImpl();
							cacheClient.setPrimitiveClient(primitiveClient);
							dsMap.put(dsName, cacheClient);

							continue;
						}

						// compare config
						if (!newDsCfg.equals(oldDsCfg)) {
							// reload oldClient
							reloadXMemcachedDataSource(oldDs, newDsCfg);
							// The rebuild runs on its own thread, so the current client keeps
							// serving until the swap.
							continue;
						}
					}
				}
				// guarantee thread safe
				dsCfgMap = newConfigMap;
			} else {
				// First load: configs only, since dsMap is still empty here.
				dsCfgMap = parseConfig(content);
			}

		} catch (Exception ex) {
			LOG.error("refreshConfig cause error :  ", ex);
		}
	}

	private Map<String, XMemcachedDataSourceConfig> parseConfig(String configContent) {
		List<XMemcachedDataSourceConfig> cfgs = null;
		if (configContent != null) {
			try {
				// Malformed JSON is thrown on, so refreshConfig keeps the current configs.
				cfgs = JSON.parseArray(configContent, XMemcachedDataSourceConfig.class);
			} catch (Exception ex) {
				throw new IllegalArgumentException("configContent is invalid!", ex);
			}
		}

		// A null or empty array gives an empty map; when two entries share a dsName the later one
		// wins.
		Map<String, XMemcachedDataSourceConfig> newDataSourceConfigMap = new HashMap<String, XMemcachedDataSourceConfig>();
		if (cfgs != null && !cfgs.isEmpty()) {
			for (XMemcachedDataSourceConfig dsConfig : cfgs) {
				checkCfg(dsConfig);
				newDataSourceConfigMap.put(dsConfig.getDsName(), dsConfig);
			}
		}
		return newDataSourceConfigMap;
	}

	/**
	 * Rejects configs without servers or dsName and fills every other missing setting with a
	 * default by changing cfg in place.
	 */
	private void checkCfg(XMemcachedDataSourceConfig cfg) {
		List<String> servers = cfg.getServers();
		if (servers == null || servers.isEmpty()) {// dsName, servers needed
			throw new IllegalArgumentException("servers is empty!");
		}

		if (cfg.getDsName() == null) {
			throw new IllegalArgumentException("dsName is empty!");
		}

		if (cfg.getConnectionPoolSize() == null || cfg.getConnectionPoolSize() <= 0) {
			cfg.setConnectionPoolSize(MemcachedClient.DEFAULT_CONNECTION_POOL_SIZE);
		}

		if (cfg.getCompressionThreshold() == null || cfg.getCompressionThreshold() <= 0) {
			cfg.setCompressionThreshold(DEFAULT_COMPRESSION_THRESHOLD);
		}

		if (cfg.getConnectTimeout() == null || cfg.getConnectTimeout() <= 0) {
			cfg.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
		}

		if (cfg.getOpTimeout() == null || cfg.getOpTimeout() <= 0) {
			cfg.setOpTimeout(DEFAULT_OP_TIMEOUT);
		}

		Map<InetSocketAddress, InetSocketAddress> addressMap = getAddressMap(cfg);
		List<Integer> weights = cfg.getWeights();
		// Fewer weights than resolved addresses is rejected, for example three servers with two
		// weights; extra weights pass.
		if (addressMap != null && addressMap.size() > 0 && weights != null && weights.size() < addressMap.size()) {
			throw new IllegalArgumentException("Weight list's size is less than server list's size");
		}

		// Only blank or missing names are replaced; a non-blank value is kept exactly as given,
		// padding included.
		String sessionLocator = StringUtils.trimToNull(cfg.getSessionLocator());
		if (sessionLocator == null) {
			cfg.setSessionLocator(ArrayMemcachedSessionLocator.class.getName());
		}

		String commandFactory = StringUtils.trimToNull(cfg.getCommandFactory());
		if (commandFactory == null) {
			cfg.setCommandFactory(BinaryCommandFactory.class.getName());
		}

		String transcoder = StringUtils.trimToNull(cfg.getTranscoder());
		if (transcoder == null) {
			cfg.setTranscoder(SerializingTranscoder.class.getName());
		}

		Boolean failureMode = cfg.getFailureMode();
		if (failureMode == null) {
			cfg.setFailureMode(false);
		}
	}

	/**
	 * Synchronized so two threads asking for the same unbuilt name do not each build a client; an
	 * unknown name, including any name before initConfig has loaded configs, throws.
	 */
	public synchronized XMemcachedCacheClientImpl createCacheClient(String dsName) throws Exception {
		XMemcachedCacheClientImpl xMemcachedCacheClientImpl = dsMap.get(dsName);
		if (xMemcachedCacheClientImpl != null) {
			return xMemcachedCacheClientImpl;
		} else {
			XMemcachedDataSourceConfig dataSourceConfig = dsCfgMap.get(dsName);
			if (dataSourceConfig == null) {
				throw new IllegalArgumentException("could not find XMemcachedDataSourceConfig, dsName: " + dsName);
			}
			// one mcClient for one dsCfg
			MemcachedClient primitiveClient = buildMemcachedClient(dataSourceConfig);
			// create XMemcachedCacheClientImpl
			XMemcachedCacheClientImpl cacheClient = new XMemcachedCacheClientImpl(primitiveClient);
			dsMap.put(dsName, cacheClient);
			return cacheClient;
		}
	}

	@SuppressWarnings("deprecation")
	private MemcachedClient buildMemcachedClient(XMemcachedDataSourceConfig dsCfg) {
		// The config has passed checkCfg, so servers is non-empty and every setting read below is
		// non-null.
		Map<InetSocketAddress, InetSocketAddress> addressMap = getAddressMap(dsCfg);
		MemcachedClientBuilder builder = null;
		List<Integer> weights = dsCfg.getWeights();
		int[] weightsArray = null;
		if (weights != null && !weights.isEmpty()) {
			weightsArray = new int[weights.size()];
			for (int i = 0; i < weightsArray.length; i++) {
				weightsArray[i] = weights.get(i);
			}
		}
		// Without weights the unweighted builder constructor is used.
		if (weightsArray == null) {
			builder = new XMemcachedClientBuilder(addressMap);
		} else {
			builder = new XMemcachedClientBuilder(addressMap, weightsArray);
		}

		// set success failureMode, default is false
		builder.setFailureMode(dsCfg.getFailureMode());

		// init sessionLocator, commandFactory, transcoder...
		ClassLoader classLoader = XMemcachedDataSourceManager.class.getClassLoader();
		MemcachedSessionLocator sessionLocator = null;
		CommandFactory commandFactory = null;
		Transcoder transcoder = null;
		try {
			// default constructor
			sessionLocator = (MemcachedSessionLocator) classLoader.loadClass(dsCfg.getSessionLocator()).newInstance();
			commandFactory = (CommandFactory) classLoader.loadClass(dsCfg.getCommandFactory()).newInstance();
			transcoder = (Transcoder) classLoader.loadClass(dsCfg.getTranscoder()).newInstance();
		} catch (Exception ex) {
			throw new RuntimeException("loadClass XMemcachedCache config class cause error: ", ex);
		}

		builder.setSessionLocator(sessionLocator);
		builder.setCommandFactory(commandFactory);
		builder.setTranscoder(transcoder);

		builder.setConnectionPoolSize(dsCfg.getConnectionPoolSize());
		builder.setConnectTimeout(dsCfg.getConnectTimeout());
		// Fixed buffers of 32 KB to receive and 16 KB to send; TCP_NODELAY false leaves Nagle's
		// algorithm on.
		builder.setSocketOption(StandardSocketOption.SO_RCVBUF, 32 * 1024);
		builder.setSocketOption(StandardSocketOption.SO_SNDBUF, 16 * 1024);
		builder.setSocketOption(StandardSocketOption.TCP_NODELAY, false);

		try {
			MemcachedClient memcachedClient = builder.build();
			// The threshold and operation timeout are applied to the built client, not through the
			// builder.
			memcachedClient.getTranscoder().setCompressionThreshold(dsCfg.getCompressionThreshold());
			memcachedClient.setOpTimeout(dsCfg.getOpTimeout());
			return memcachedClient;
		} catch (Exception ex) {
			throw new RuntimeException("build XMemcachedCacheClient cause error: ", ex);
		}
	}

	/**
	 * Joins the servers with spaces and drops the trailing space, for example ["a:11211",
	 * "b:11211"] becomes "a:11211 b:11211" for AddrUtil; servers must be non-empty, as checkCfg
	 * ensures, or deleteCharAt gets index -1.
	 */
	private Map<InetSocketAddress, InetSocketAddress> getAddressMap(XMemcachedDataSourceConfig dsCfg) {
		StringBuilder servers = new StringBuilder();
		for (String server : dsCfg.getServers()) {
			servers.append(server).append(" ");
		}
		servers.deleteCharAt(servers.length() - 1);
		return AddrUtil.getAddressMap(servers.toString());
	}

	/**
	 * reload new dataSource
	 * 
	 * @param oldMemcachedClient
	 * @param dsCfg
	 */
	private void reloadXMemcachedDataSource(final XMemcachedCacheClientImpl oldMemcachedClient,
			final XMemcachedDataSourceConfig dsCfg) {
		new Thread() {
			public void run() {
				Thread.currentThread().setName("ReloadXMemcachedDataSourceConfig_Thread--" + dsCfg.getDsName());
				boolean isReloadSucess = false;
				// Locking the wrapper makes two reloads of the same data source run one after the
				// other.
				synchronized (oldMemcachedClient) {
					MemcachedClient newMemcachedClient;
					// The old client is captured before the swap so it can be shut down once the
					// new one is in place.
					MemcachedClient primitiveClient = oldMemcachedClient.getPrimitiveClient();
					// Up to 30 attempts, sleeping i*100 ms after each failure: 100 ms, then 200
					// ms, up to 3000 ms, 46.5 seconds in all if every attempt fails.
					for (int i = 1; i <= 30; i++) {
						try {
							newMemcachedClient = buildMemcachedClient(dsCfg);
							if (newMemcachedClient != null) {
								isReloadSucess = true;
								oldMemcachedClient.setPrimitiveClient(newMemcachedClient);
								break;
							}
						} catch (Exception ex) {
							LOG.error("Reload XMemcachedDataSource cause error, " + "XMemcachedDataSourceConfig: "
									+ dsCfg, ex);
						}
						try {
							Thread.sleep(i * 100);
						} catch (InterruptedException ex) {
							LOG.error("Thread sleep cause error: ", ex);
							// An interrupt ends the retries, and the failure branch below runs
							// unless an attempt already succeeded.
							break;
						}
						if (LOG.isInfoEnabled()) {
							LOG.info(String.format("Retry Times: %d , begin to reload Datasource, "
									+ " XMemcachedDataSourceConfig: %s ", i, dsCfg));
						}
					}
					if (isReloadSucess) {
						if (LOG.isInfoEnabled()) {
							LOG.info("Reload XMemcachedDataSource Success , " + " XMemcachedDataSourceConfig: " + dsCfg);
							LOG.info("begin to shutdown old XMemcachedDataSource , " + " XMemcachedDataSourceConfig: ");
						}
						try {
							// The old client is closed only after the wrapper points at the new
							// one.
							primitiveClient.shutdown();
						} catch (Exception ex) {
							LOG.error("primitive memcachedClient shutdown cause error: ", ex);
						}
					} else {
						// On failure the wrapper keeps its old client and old settings, while
						// dsCfgMap will already hold the new config.
						LOG.error(
								"---->Reload XMemcachedDataSource Failure!!!!!!!!!!, " + "please restart server, "
										+ " XMemcachedDataSourceConfig: " + dsCfg);
					}
				}
			}
		}.start();
	}

	/**
	 * Read by initConfig and by the listener's log line.
	 */
	public void setDsCfgDataId(String dsCfgDataId) {
		this.dsCfgDataId = dsCfgDataId;
	}

	/**
	 * Read by initConfig when it creates the config manager.
	 */
	public void setDsCfgGroup(String dsCfgGroup) {
		this.dsCfgGroup = dsCfgGroup;
	}

}
