/*
 * A checked exception that carries a message and, when one is given, the cause of a failed cache
 * call.
 */
package com.bravotor.platform.common;

/**
 * 缓存操作异常: CacheClient的各操作(shutdown除外)出错时抛出
 */
public class CacheException extends Exception {

    private static final long serialVersionUID = -2469213840813532470L;

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
