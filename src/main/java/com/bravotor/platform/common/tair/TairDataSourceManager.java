/*
 * Loads a Tair data-source configuration from a configuration service, then validates it and fills
 * in defaults. It hands out one cache client per namespace, and all of these clients share one
 * DefaultTairManager. initConfig must run first: it fetches the current JSON and registers a
 * listener that sends each pushed change through refreshConfig. createCachedClient builds the
 * shared manager lazily and caches clients by numeric namespace id. When a pushed config differs
 * from the stored one, a background thread builds a new manager, swaps it into the field and every
 * cached client, and then closes the old one.
 */
package com.bravotor.platform.common.tair;

import com.alibaba.fastjson.JSON;
import com.taobao.tair.impl.DefaultTairManager;
import com.bravotor.configkeeper.client.ConfigListener;
import com.bravotor.configkeeper.client.ConfigkeeperClients;
import com.bravotor.configkeeper.client.internal.impl.DefaultConfigManager;
import com.bravotor.configkeeper.client.internal.impl.SubscriberFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *tair缓存客户端管理器
 */
public class TairDataSourceManager {

    /**
     * 缺省数据压缩阈值--8K
     */
    public static final int DEFAULT_COMPRESSION_THRESHOLD = 1024 * 8;

    /**
     * Applied by checkCfg when the config gives no timeout, or a timeout of zero or less.
     */
    private static final int DEFAULT_TIMEOUT = 2000;

    /**
     * Fallback for maxWaitThread under the same rule as the timeout.
     */
    private static final int DEFAULT_MAX_WAIT_THREAD = 100;

    private static Logger LOG = LoggerFactory.getLogger(TairDataSourceManager.class);

    /**
     * Last parsed config; listener threads write it while callers of createCachedClient read it.
     */
    private volatile TairDataSourceConfig tairDataSourceConfig;

    /**
     * Null until the first createCachedClient or a reconfig that finds no stored config; shutdown
     * sets it back to null.
     */
    private volatile DefaultTairManager defaultTairManager;

    /**
     * 缓存各命名空间对应的 客户端实例: key : namespace(命名空间id)
     *                              value : tair缓存客户端实例
     */
    private volatile ConcurrentHashMap<Integer, TairCacheClientImpl> tairCacheClientMap = new ConcurrentHashMap<Integer, TairCacheClientImpl>();

    /**
     * initConfig flips this from false to true and shutdown flips it back, so a repeated call of
     * either does nothing and init can run again after shutdown.
     */
    private AtomicBoolean isInited = new AtomicBoolean();

    /**
     * Both subscription keys must be set through the setters before initConfig, because it and the
     * listener read them.
     */
    private String dsCfgDataId;

    private String dsCfgGroup;

    /**
     * 服务器启动时，加载数据源配置并订阅配置变更
     */
    public void initConfig() {
        // compareAndSet lets only one of several concurrent callers go on.
        if (!isInited.compareAndSet(false, true)) {
            return;
        }

        //首次获取配置
        DefaultConfigManager cfgMgr = ConfigkeeperClients.createSafeConfigManager(dsCfgDataId, dsCfgGroup,
                new ConfigListener[]{new ConfigListener() {
                    @Override
                    public void receiveConfig(String content) {
                        LOG.info(dsCfgDataId + " has been changed: " + content);
                        // Pushed content is flagged as a reconfig, so a changed config rebuilds
                        // the live manager instead of only being stored.
                        refreshConfig(content, true);
                    }

                    @Override
                    public Executor getExecutor() {
                        return null;
                    }
                }});

        // The first load only stores the parsed config; no manager exists until createCachedClient
        // asks for one.
        refreshConfig(cfgMgr.getConfigure(), false);
    }

    /**
     * 服务器shutdown时调用
     */
    public void shutdown() {
        // Returns at once if initConfig never ran or shutdown already ran.
        if (!isInited.compareAndSet(true, false)) {
            return;
        }
        if (defaultTairManager != null) {
            try {
                if (LOG.isInfoEnabled()) {
                    LOG.info("begin close DefaultTairManager...");
                }
                defaultTairManager.close();
            } catch (Exception ex) {
                LOG.error("DefaultTairManager shutdown cause error: ", ex);
            }
            // Clearing both means a later createCachedClient builds a fresh manager and fresh
            // clients.
            defaultTairManager = null;
            tairCacheClientMap.clear();
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("begin close configKeeper subscriber...");
        }
        // Shuts down the singleton subscriber registry, not just this manager's subscription.
        SubscriberFactory.getSingletonSubscriberRegistry().shutdown();
    }

    //刷新本地的TairDataSourceConfig配置
    private void refreshConfig(String content, boolean isReConfig) {
        // Blank content leaves the stored config and the manager untouched.
        if (StringUtils.isBlank(content)) {
            return;
        }
        try {
            if (isReConfig) {
                TairDataSourceConfig newConfig = parseConfig(content);
                // If no manager exists yet, only the config is stored and the manager is built
                // lazily later from it.
                if (defaultTairManager != null && newConfig != null) {
                    if (tairDataSourceConfig != null) {
                        if (!tairDataSourceConfig.equals(newConfig)) {
                            //如果配置有变化，重新“加载TairDataSource对象”：即DefaultTairManager
                            reloadTairDataSource(defaultTairManager, newConfig);
                        }
                    } else {
                        //本地尚无配置时，直接按新配置创建DefaultTairManager
                        this.defaultTairManager = buildDefaultTairManager(newConfig);
                    }
                }
                // Stored as soon as the reload thread is started, before that thread has finished
                // swapping managers.
                tairDataSourceConfig = newConfig;
            } else {
                tairDataSourceConfig = parseConfig(content);
            }
        } catch (Exception ex) {
            // Validation errors thrown by checkCfg end here and are only logged, and the
            // assignment above is skipped.
            LOG.error("refreshConfig cause error :  ", ex);
        }

    }

    private TairDataSourceConfig parseConfig(String configContent) {
        TairDataSourceConfig cfg = null;
        if (configContent != null) {
            try {
                cfg = JSON.parseObject(configContent, TairDataSourceConfig.class);
            } catch (Exception ex) {
                LOG.error("refreshConfig cause error :  ", ex);
            }
        }
        // checkCfg validates and also fills defaults in place; for example, a JSON timeout of 0
        // comes back as 2000.
        checkCfg(cfg);
        return cfg;
    }

    private void checkCfg(TairDataSourceConfig cfg) {
        List<String> servers = cfg.getConfigServerList();
        if (servers == null || servers.isEmpty()) {
            throw new IllegalArgumentException("servers is empty!");
        }
        if (cfg.getNamespaceMap() == null) {
            throw new IllegalArgumentException("namespaceMap is empty!");
        }

        // trimToNull turns a whitespace-only name into null, so it is rejected like a missing one.
        String groupName = StringUtils.trimToNull(cfg.getGroupName());
        if (groupName == null) {
            throw new IllegalArgumentException("groupName is empty!");
        }

        if (cfg.getTimeout() == null || cfg.getTimeout().intValue() <= 0) {
            cfg.setTimeout(DEFAULT_TIMEOUT);
        }

        // For example, a threshold of -1 becomes 8192.
        if (cfg.getCompressionThreshold() == null || cfg.getCompressionThreshold().intValue() <= 0) {
            cfg.setCompressionThreshold(DEFAULT_COMPRESSION_THRESHOLD);
        }

        if (cfg.getMaxWaitThread() == null || cfg.getMaxWaitThread().intValue() <= 0) {
            cfg.setMaxWaitThread(DEFAULT_MAX_WAIT_THREAD);
        }
    }


    /**
     * Synchronized so that concurrent calls for one namespace get the same client and build at
     * most one manager; the reload thread locks the map, not this object.
     */
    public synchronized TairCacheClientImpl createCachedClient(String namespaceName) throws Exception {

        if (tairDataSourceConfig == null) {
            throw new IllegalArgumentException("tairDataSourceConfig ");
        }

        Map<String, Integer> namespaceMap = tairDataSourceConfig.getNamespaceMap();
        Integer namespace = null;
        if (namespaceMap != null) {
            namespace = namespaceMap.get(namespaceName);
        }

        // An unknown name, or a config with no namespace map, raises IllegalArgumentException
        // instead of returning null.
        if (namespace == null) {
            throw new IllegalArgumentException("could not find namespace by name:" + namespaceName);
        }

        // Keyed by numeric id, so two names mapped to the same id share one client.
        TairCacheClientImpl tairCacheClientImpl = tairCacheClientMap.get(namespace);
        if (tairCacheClientImpl != null) {
            return tairCacheClientImpl;
        }

        if (defaultTairManager == null) {
            this.defaultTairManager = buildDefaultTairManager(tairDataSourceConfig);
        }

        // The client starts with the current manager; a later reload replaces it through
        // setPrimitiveClient.
        tairCacheClientImpl = new TairCacheClientImpl(namespace, defaultTairManager);
        tairCacheClientMap.put(namespace, tairCacheClientImpl);
        return tairCacheClientImpl;
    }

    private DefaultTairManager buildDefaultTairManager(TairDataSourceConfig dsCfg) {
        DefaultTairManager tairManager = new DefaultTairManager();
        tairManager.setConfigServerList(dsCfg.getConfigServerList());
        tairManager.setGroupName(dsCfg.getGroupName());
        tairManager.setTimeout(dsCfg.getTimeout());
        tairManager.setCompressionThreshold(dsCfg.getCompressionThreshold());
        tairManager.setMaxWaitThread(dsCfg.getMaxWaitThread());
        // init runs on the calling thread; an exception here reaches createCachedClient, or during
        // reload causes a retry.
        tairManager.init();
        return tairManager;
    }

    private void reloadTairDataSource(final DefaultTairManager oldDefaultTairManager, final TairDataSourceConfig newDsCfg) {
        // A new thread per change lets the listener callback return without waiting through
        // retries.
        new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("ReloadTairDataSourceConfig_Thread");
                boolean isReloadSucess = false;
                // Holding the map's lock makes concurrent reloads run one after another.
                synchronized (tairCacheClientMap) {
                    int i = 1;
                    // Up to 30 attempts; failure i sleeps i*100 ms, so 30 failures wait
                    // 100+200+…+3000 = 46,500 ms in total.
                    while (i <= 30) {
                        try {
                            DefaultTairManager newDefaultTairManager = buildDefaultTairManager(newDsCfg);
                            // The field is switched before the loop, so clients created during the
                            // loop already get the new manager.
                            defaultTairManager = newDefaultTairManager;
                            for (Map.Entry<Integer, TairCacheClientImpl> entry : tairCacheClientMap.entrySet()) {
                                entry.getValue().setPrimitiveClient(newDefaultTairManager);
                            }
                            isReloadSucess = true;
                            break;
                        } catch (Exception e) {
                            LOG.error("Reload TairDataSource cause error, TairDataSourceConfig: " + newDsCfg, e);
                            try {
                                Thread.sleep(i * 100);
                            } catch (InterruptedException e1) {
                                LOG.error("Thread sleep cause error: ", e1);
                                // An interrupt ends retrying with isReloadSucess still false.
                                break;
                            }
                            if (LOG.isInfoEnabled()) {
                                LOG.info(String.format("Retry Times: %d , begin to reload Datasource,  TairDataSourceConfig: %s ", i, newDsCfg));
                            }
                        }
                        i++;
                    }

                    if (isReloadSucess) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Reload TairDataSource Success , TairDataSourceConfig: " + newDsCfg);
                            LOG.info("begin to shutdown old TairDataSource ,  TairDataSourceConfig: ");
                        }
                        try {
                            // The old manager is closed only after every cached client points to
                            // its replacement.
                            oldDefaultTairManager.close();
                        } catch (Exception e) {
                            LOG.error("DefaultTairManager shutdown cause error: ", e);
                        }
                    } else {
                        // After a failure, the old manager stays open and is still used by every
                        // client.
                        LOG.error("---->Reload TairDataSource Failure!!!!!!!!!!, please restart server,  TairDataSourceConfig: " + newDsCfg);
                    }

                }
            }
        }.start();
    }

    /**
     * Must be called before initConfig.
     */
    public void setDsCfgDataId(String dsCfgDataId) {
        this.dsCfgDataId = dsCfgDataId;
    }

    public void setDsCfgGroup(String dsCfgGroup) {
        this.dsCfgGroup = dsCfgGroup;
    }
}
