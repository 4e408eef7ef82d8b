package com.bravotor.platform.common;

import java.util.List;

/**
 * MC客户端
 */
public interface CacheClient {

    /**
     * 获取原生客户端
     *
     * @return
     */
    public Object getPrimitiveClient();

    /**
     * Unlike the other operations, this declares no CacheException, so callers can close the
     * client without handling a checked exception.
     */
    public void shutdown();

    /**
     * 自增长
     *
     * @param key
     * @param value
     * @return
     * @throws CacheException
     */
    public long incr(String key, int value) throws CacheException;

    /**
     * 自增长
     *
     * @param key
     * @param value
     * @param defaultValue
     * @param expire
     * @return
     * @throws CacheException
     */
    public long incr(String key, int value, int defaultValue, int expire) throws CacheException;

    /**
     * 自减小
     *
     * @param key
     * @return
     * @throws CacheException
     */
    public long decr(String key) throws CacheException;

    /**
     * 自减小
     *
     * @param key
     * @param value
     * @param defaultValue
     * @param expire
     * @return
     * @throws CacheException
     */
    public long decr(String key, int value, int defaultValue, int expire) throws CacheException;

    /**
     * 更新
     *
     * @param key
     * @param expire
     * @return
     * @throws CacheException
     */
    public boolean expire(String key, int expire) throws CacheException;

    /**
     * 删除
     *
     * @param key
     * @return
     * @throws CacheException
     */
    public boolean delete(String key) throws CacheException;

    /**
     * compare and set
     *
     * @param key
     * @param value
     * @param version
     * @param expire
     * @return
     */
    public boolean cas(String key, Object value, long version, int expire) throws CacheException;

    /**
     * 获取
     *
     * @param key
     * @param <T>
     * @return
     * @throws CacheException
     */
    public <T> T get(String key) throws CacheException;

    /**
     * 获取
     *
     * @param key
     * @param <T>
     * @return
     * @throws CacheException
     */
    public <T> VersionedData<T> getValueAndVersion(String key) throws CacheException;

    /**
     * 批量获取
     *
     * @param keys
     * @param <T>
     * @return
     * @throws CacheException
     */
    public <T> List<T> mget(List<String> keys) throws CacheException;

    /**
     * 添加
     *
     * @param key
     * @param value
     * @param expire
     * @return
     * @throws CacheException
     */
    public boolean set(String key, Object value, int expire) throws CacheException;
}
