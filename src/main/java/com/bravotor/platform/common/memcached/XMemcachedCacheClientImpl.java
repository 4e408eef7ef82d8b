/*
 * Adapts one XMemcached MemcachedClient to the CacheClient interface by forwarding each call to
 * the primitiveClient field. Any exception from the library becomes a CacheException that keeps
 * the original as its cause and repeats its message after a fixed prefix. The interface methods
 * reorder or fill in arguments for the library, such as putting expiry before value or supplying
 * the client's own operation timeout. The extra public overloads pass their arguments straight
 * through. The field must be set by constructor or setter before any operation, and shutdown ends
 * the client's use.
 */
package com.bravotor.platform.common.memcached;

import com.bravotor.platform.common.CacheClient;
import com.bravotor.platform.common.CacheException;
import com.bravotor.platform.common.VersionedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.rubyeye.xmemcached.CASOperation;
import net.rubyeye.xmemcached.Counter;
import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.transcoders.Transcoder;

public class XMemcachedCacheClientImpl implements CacheClient {

    /**
     * Every method reads this reference at call time, so replacing it through the setter redirects
     * later calls. After the no-argument constructor it stays null until set. A call made before
     * then throws a NullPointerException, which most methods wrap as a CacheException, shutdown
     * wraps as a RuntimeException, and getCounter lets through as is.
     */
    private MemcachedClient primitiveClient;

    public XMemcachedCacheClientImpl() {
    }

    public XMemcachedCacheClientImpl(MemcachedClient primitiveClient) {
        this.primitiveClient = primitiveClient;
    }

    @Override
    public MemcachedClient getPrimitiveClient() {
        return primitiveClient;
    }

    public void setPrimitiveClient(MemcachedClient primitiveClient) {
        this.primitiveClient = primitiveClient;
    }

    @Override
    public boolean set(String key, Object value, int expireTime)
            throws CacheException {
        try {
            // The interface takes the value before the expiry, but the library expects the expiry
            // second, so the arguments are reordered here.
            return primitiveClient.set(key, expireTime, value);
        } catch (Exception e) {
            // The message appends the cause's message, which may be null and then reads as "...:
            // null", so the attached cause is what identifies the failure.
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }


    /**
     * The value is not checked against T, so a type mismatch is not caught here. It surfaces as
     * a ClassCastException at the caller's assignment.
     */
    @Override
    public <T> T get(String key) throws CacheException {
        try {
            return primitiveClient.get(key);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }

    }

    @Override
    public long incr(String key, int expireTime) throws CacheException {
        try {
            // Delegates to the four-argument overload with delta 1 and initial value 0. That
            // overload already wraps failures in CacheException, so this catch wraps them again
            // and the caller sees a CacheException whose cause is another CacheException.
            return incr(key, 1, 0, expireTime);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public long incr(String key, int delta, int initValue, int expireTime)
            throws CacheException {
        try {
            // The timeout comes from the client's configured operation timeout, and the int
            // arguments widen to the library's long parameters. For example, incr("hits", 5, 10,
            // 60) asks for an increment of 5, with 10 as the initial value and 60 as the expiry.
            return primitiveClient.incr(key, delta, initValue,
                    primitiveClient.getOpTimeout(), expireTime);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }

    }

    @Override
    public long decr(String key) throws CacheException {
        try {
            // Unlike incr(key, expireTime), this form passes only a delta of 1, with no initial
            // value or expiry, so the library's defaults apply to those.
            return primitiveClient.decr(key, 1L);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public long decr(String key, int delta, int initValue, int expireTime)
            throws CacheException {
        try {
            // Mirrors the int incr overload: the client's own operation timeout is filled in and
            // the expiry goes last.
            return primitiveClient.decr(key, delta, initValue,
                    primitiveClient.getOpTimeout(), expireTime);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public boolean expire(String key, int expiretime) throws CacheException {
        try {
            // The interface calls this expire, but it maps to memcached's touch, which resets the
            // expiry of an existing key without rewriting its value.
            return primitiveClient.touch(key, expiretime);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public boolean delete(String key) throws CacheException {
        try {
            return primitiveClient.delete(key);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public boolean cas(String key, Object value, long version, int expireTime) throws CacheException {
        try {
            // The interface order is value, version, expiry, while the library wants expiry,
            // value, token. The version is the CAS token from an earlier getValueAndVersion or
            // gets.
            return primitiveClient.cas(key, expireTime, value, version);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public <T> VersionedData<T> getValueAndVersion(String key) throws CacheException {
        try {
            GetsResponse<T> retVal = primitiveClient.gets(key);
            // A null response is returned as null rather than an empty VersionedData, so callers
            // must check it before reading the version.
            if (retVal == null) {
                return null;
            }
            // The token stored here is what cas(key, value, version, expireTime) expects as its
            // version argument.
            return new VersionedData<T>(retVal.getValue(), retVal.getCas());
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public <T> List<T> mget(List<String> keys) throws CacheException {
        try {
            // Starts as the shared immutable empty list, so when the library returns no map the
            // caller gets an empty list it cannot add to.
            List<T> results = Collections.emptyList();
            Map<String, T> map = primitiveClient.get(keys);
            if (map != null) {
                results = new ArrayList<T>();
                // Walks the requested keys rather than the map, so results line up with keys by
                // index. A key missing from the map leaves null in its slot; for example, keys [a,
                // b, a] with map {a=1} give [1, null, 1].
                for (String k : keys) {
                    results.add(map.get(k));
                }
            }
            return results;
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public void shutdown() {
        // This method declares no checked exception, so failures are wrapped in an unchecked
        // RuntimeException instead of CacheException.
        try {
            primitiveClient.shutdown();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Performs the same store as the interface set, but takes the arguments in the library's
     * order, with expiry before value.
     */
    public boolean set(String key, int exp, Object value) throws CacheException {
        try {
            return primitiveClient.set(key, exp, value);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public boolean set(String key, int exp, Object value, long timeout) throws CacheException {
        try {
            // The timeout applies to this one call in place of the client's default operation
            // timeout.
            return primitiveClient.set(key, exp, value, timeout);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public <T> T get(String key, long timeout) throws CacheException {
        try {
            return primitiveClient.get(key, timeout);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public <T> Map<String, T> get(Collection<String> keyCollections, long timeout)
            throws CacheException {
        try {
            // Unlike mget, this returns the library's map as is, with no key ordering and no null
            // slots added.
            return primitiveClient.get(keyCollections, timeout);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public <T> GetsResponse<T> gets(String key) throws CacheException {
        try {
            // Returns the raw GetsResponse, which can be passed to the cas overloads that accept
            // one.
            return primitiveClient.gets(key);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public boolean add(String key, int exp, Object value) throws CacheException {
        try {
            // Follows memcached add semantics: the value is stored only if the key is absent, and
            // false means the key already existed.
            return primitiveClient.add(key, exp, value);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public Counter getCounter(String key) {
        // Not inside a try block, so a runtime failure from the library reaches the caller
        // unwrapped.
        return primitiveClient.getCounter(key);
    }

    public boolean add(String key, int exp, Object value, long timeout) throws CacheException {
        try {
            return primitiveClient.add(key, exp, value, timeout);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public boolean replace(String key, int exp, Object value) throws CacheException {
        try {
            // The counterpart of add: the value is stored only if the key already exists.
            return primitiveClient.replace(key, exp, value);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public boolean replace(String key, int exp, Object value, long timeout)
            throws CacheException {
        try {
            return primitiveClient.replace(key, exp, value, timeout);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public boolean append(String key, Object value) throws CacheException {
        try {
            return primitiveClient.append(key, value);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public boolean cas(String key, int exp, Object value, long cas)
            throws CacheException {
        try {
            // Performs the same call as the interface cas, with arguments in the library's order
            // of expiry, value, then token.
            return primitiveClient.cas(key, exp, value, cas);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public boolean cas(String key, int exp, Object value, long timeout, long cas)
            throws CacheException {
        try {
            return primitiveClient.cas(key, exp, value, timeout, cas);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public <T> boolean cas(String key, int exp, CASOperation<T> operation,
                           Transcoder<T> transcoder) throws CacheException {
        try {
            // Here the library itself reads the current value and token, passes the value to
            // operation to compute the replacement, and writes the result with cas.
            return primitiveClient.cas(key, exp, operation, transcoder);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Uses the value and token already held in getsResponse instead of fetching them again.
     */
    public <T> boolean cas(String key, int exp, GetsResponse<T> getsResponse,
                           CASOperation<T> operation) throws CacheException {
        try {
            return primitiveClient.cas(key, exp, getsResponse, operation);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public <T> boolean cas(String key, GetsResponse<T> getsResponse,
                           CASOperation<T> operation) throws CacheException {
        try {
            return primitiveClient.cas(key, getsResponse, operation);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public <T> boolean cas(String key, int exp, CASOperation<T> operation)
            throws CacheException {
        try {
            // Without a GetsResponse, the library fetches the current value and token itself
            // before applying operation.
            return primitiveClient.cas(key, exp, operation);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public <T> boolean cas(String key, CASOperation<T> operation)
            throws CacheException {
        try {
            return primitiveClient.cas(key, operation);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public void deleteWithNoReply(String key) throws CacheException {
        try {
            // No reply is awaited, so a missing key or a server-side refusal is never reported;
            // only errors raised while sending reach the catch.
            primitiveClient.deleteWithNoReply(key);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public boolean delete(String key, long opTimeout) throws CacheException {
        try {
            return primitiveClient.delete(key, opTimeout);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public boolean delete(String key, long cas, long opTimeout) throws CacheException {
        try {
            // The delete takes effect only while the stored CAS token still equals cas.
            return primitiveClient.delete(key, cas, opTimeout);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public long incr(String key, long delta, long initValue, long timeout,
                     int exp) throws CacheException {
        try {
            // Unlike the int overload, this lets the caller choose the timeout instead of using
            // the client's default.
            return primitiveClient.incr(key, delta, initValue, timeout, exp);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public boolean touch(String key, int exp, long opTimeout) throws CacheException {
        try {
            // Performs the same touch as expire, but with a per-call timeout.
            return primitiveClient.touch(key, exp, opTimeout);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }

    public long decr(String key, long delta, long initValue, long timeout,
                     int exp) throws CacheException {
        try {
            return primitiveClient.decr(key, delta, initValue, timeout, exp);
        } catch (Exception e) {
            throw new CacheException("XMemcachedCacheClient cause error: "
                    + e.getMessage(), e);
        }
    }
}
