/*
 * Adapts a Tair DefaultTairManager to the CacheClient interface and binds each CacheClient call to
 * the namespace held by this instance. Every CacheClient method forwards to the manager and either
 * returns the value or throws CacheException carrying the result code text. The remaining public
 * methods pass their arguments straight through, take their own namespace, and return the raw
 * ResultCode or Result. The namespace and manager must be set through the constructor or the
 * setters before any call; shutdown closes the manager.
 */
package com.bravotor.platform.common.tair;

import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.TairManager;
import com.taobao.tair.impl.DefaultTairManager;
import com.bravotor.platform.common.CacheClient;
import com.bravotor.platform.common.CacheException;
import com.bravotor.platform.common.VersionedData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TairCacheClientImpl implements CacheClient {

	/**
	 * Used only by the CacheClient methods; the pass-through methods below ignore it.
	 */
	private int namespace;
	
	private DefaultTairManager primitiveClient;
	
	/**
	 * Leaves primitiveClient null until setPrimitiveClient is called, so any cache call before
	 * that fails.
	 */
	public TairCacheClientImpl() {
		
	}
	
	public TairCacheClientImpl(int namespace,DefaultTairManager primitiveClient) {
		this.namespace = namespace;
		this.primitiveClient = primitiveClient;
	}
	
	public int getNamespace() {
		return namespace;
	}

	public void setNamespace(int namespace) {
		this.namespace = namespace;
	}

	public void setPrimitiveClient(DefaultTairManager primitiveClient) {
		this.primitiveClient = primitiveClient;
	}

	@Override
	public TairManager getPrimitiveClient() {
		return this.primitiveClient;
	}

	@Override
	public void shutdown() {
		if(this.primitiveClient != null) {
			this.primitiveClient.close();
		}
	}

	@Override
	public long incr(String key, int expireTime) throws CacheException {
		// Uses a fixed delta of 1 and initial value 0 with the caller's expire time; the Integer
		// result is widened to long.
		Result<Integer> rc = primitiveClient.incr(namespace, key, 1, 0, expireTime);
		if(rc.isSuccess()) {
			return rc.getValue();
		} 
		throw new CacheException("TairCacheClient cause error: " + rc.getRc().toString());
	}

	@Override
	public long incr(String key, int delta, int initValue, int expireTime) throws CacheException {
		Result<Integer> rc = primitiveClient.incr(namespace, key, delta, initValue, expireTime);
		if(rc.isSuccess()) {
			return rc.getValue();
		} 
		throw new CacheException("TairCacheClient cause error: " + rc.getRc().toString());
	}

	@Override
	public long decr(String key) throws CacheException {
		// Unlike the incr shortcut, this passes 0 as the expire time instead of taking one from
		// the caller.
		Result<Integer> rc = primitiveClient.decr(namespace, key, 1, 0, 0);
		if(rc.isSuccess()) {
			return rc.getValue();
		} 
		throw new CacheException("TairCacheClient cause error: " + rc.getRc().toString());
	}

	@Override
	public long decr(String key, int delta, int initValue, int expireTime) throws CacheException {
		Result<Integer> rc = primitiveClient.decr(namespace, key, delta, initValue, expireTime);
		if(rc.isSuccess()) {
			return rc.getValue();
		} 
		throw new CacheException("TairCacheClient cause error: " + rc.getRc().toString());
	}

	@Override
	public boolean expire(String key, int expiretime) throws CacheException {
		// Never returns false: a failed code throws instead, and delete, cas and set follow the
		// same rule.
		ResultCode rc = primitiveClient.expire(namespace, key, expiretime);
		if(rc.isSuccess()) {
			return true;
		} 
		throw new CacheException("TairCacheClient cause error: " + rc.toString());
	}

	@Override
	public boolean delete(String key) throws CacheException {
		ResultCode rc = primitiveClient.delete(namespace, key);
		if(rc.isSuccess()) {
			return true;
		} 
		throw new CacheException("TairCacheClient cause error: " + rc.toString());
	}

	@Override
	public boolean cas(String key, Object value, long version, int expireTime) throws CacheException {
		// Checked before the cast, so a non-serializable value surfaces as CacheException rather
		// than ClassCastException.
		if(!(value instanceof Serializable)) {
			throw new CacheException("TairCacheClient cause error: value could not Serializable");
		}
		// The long version is narrowed to int, so values outside int range wrap; for example 2^32
		// + 5 becomes 5.
		ResultCode rc = primitiveClient.put(namespace, key, (Serializable)value, (int)version, expireTime);
		if(rc.isSuccess()) {
			return true;
		} 
		throw new CacheException("TairCacheClient cause error: " + rc.toString());
	}

	@Override
	public <T> T get(String key) throws CacheException {
		Result<DataEntry> rc = primitiveClient.get(namespace, key);
		if(rc.isSuccess()) {
			DataEntry dataEntry = rc.getValue();
			// The cast is unchecked, so a wrong T shows up as ClassCastException at the caller. A
			// successful lookup with no entry returns null.
			return dataEntry != null? (T)dataEntry.getValue() : null;
		}
		throw new CacheException("TairCacheClient cause error: " + rc.toString());
	}

	@Override
	public <T> VersionedData<T> getValueAndVersion(String key) throws CacheException {
		Result<DataEntry> rc = primitiveClient.get(namespace, key);
		if(rc.isSuccess()) {
			DataEntry dataEntry = rc.getValue();
			// A missing entry returns null itself, not a VersionedData holding a null value.
			return dataEntry != null? new VersionedData<T>((T)dataEntry.getValue(), dataEntry.getVersion()) : null;
		}
		throw new CacheException("TairCacheClient cause error: " + rc.toString());
	}

	@Override
	public <T> List<T> mget(List<String> keys) throws CacheException {
		Result<List<DataEntry>> rc = primitiveClient.mget(namespace, keys);
		if(rc.isSuccess()) {
			List<T> result = new ArrayList<T>();
			List<DataEntry> value = rc.getValue();
			// The result has one element per entry in the manager's list, in the same order, with
			// null standing for a null entry.
			for(DataEntry dataEntry : value) {
				result.add(dataEntry != null ? (T)dataEntry.getValue() : null);
			}
			return result;
		}
		throw new CacheException("TairCacheClient cause error: " + rc.toString());
	}

	@Override
	public boolean set(String key, Object value, int expireTime)
			throws CacheException {
		if(!(value instanceof Serializable)) {
			throw new CacheException("TairCacheClient cause error: value could not Serializable");
		}
		// Version 0 is passed here, unlike cas, which passes the caller's version.
		ResultCode rc = primitiveClient.put(namespace, key, (Serializable)value, 0 ,expireTime);
		if(rc.isSuccess()) {
			return true;
		}
		throw new CacheException("TairCacheClient cause error: " + rc.toString());
	}
	
	
	
	/**
	 * This and the following pass-throughs return or apply the manager's outcome unchanged and
	 * throw no CacheException.
	 */
	public void destroyLocalCache(int namespace) {
		primitiveClient.destroyLocalCache(namespace);
	}

	public void destroyAllLocalCache() {
		primitiveClient.destroyAllLocalCache();
	}

	public ResultCode invalid(int namespace, Serializable key) {
		return primitiveClient.invalid(namespace, key);
	}

	public ResultCode minvalid(int namespace, List<? extends Object> keys) {
		return primitiveClient.minvalid(namespace, keys);
	}

	public ResultCode mdelete(int namespace, List<? extends Object> keys) {
		return primitiveClient.mdelete(namespace, keys);
	}

	public Result<List<DataEntry>> delRange(int namespace, Serializable prefix, Serializable startsKey, Serializable endsKey, int offset, int limit, boolean reverse) {
		return primitiveClient.delRange(namespace, prefix, startsKey, endsKey, offset, limit, reverse);
	}

	public Result<List<Object>> mlock(int namespace, List<? extends Object> keys) {
		return primitiveClient.mlock(namespace, keys);
	}

	public Result<List<Object>> mlock(int namespace, List<? extends Object> keys, Map<Object, ResultCode> failKeysMap) {
		return primitiveClient.mlock(namespace, keys, failKeysMap);
	}

	public ResultCode addItems(int namespace, Serializable key, List<? extends Object> items, int maxCount, int version, int expireTime) {
		return primitiveClient.addItems(namespace, key, items, maxCount, version, expireTime);
	}

	public ResultCode flushMmt(String group, String dataServer, int namespace) {
		return primitiveClient.flushMmt(group, dataServer, namespace);
	}

	public ResultCode switchNamespace(int namespace, int dumpNamespace) {
		return primitiveClient.switchNamespace(namespace, dumpNamespace);
	}
}
