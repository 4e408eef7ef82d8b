/*
 * An immutable pair of a cached value and the version it was read at; the tests pass that version
 * to cas.
 */
package com.bravotor.platform.common;

/**
 * 带版本的缓存值: version 交给 cas 使用
 */
public class VersionedData<T> {

    private final T value;

    private final long version;

    public VersionedData(T value, long version) {
        this.value = value;
        this.version = version;
    }

    public T getValue() {
        return value;
    }

    public long getVersion() {
        return version;
    }
}
