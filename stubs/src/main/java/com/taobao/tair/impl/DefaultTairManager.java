/*
 * Stand-in for the Tair client: this project's replacement, not Tair's own client. See README.md.
 * There is no Tair server here: the data is kept in this JVM's memory, per group name.
 */
package com.taobao.tair.impl;

import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.TairManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Works on the data of its group, which outlives the manager as a server's would: a manager built
 * anew for the same group sees what the old one held. Until init() and after close() every call
 * answers CONNECTION_CLOSED.
 */
public class DefaultTairManager implements TairManager {

	/** group name, then namespace, then key; every access holds the lock of this map. */
	private static final Map<String, Map<Integer, Map<Object, Item>>> GROUPS = new HashMap<String, Map<Integer, Map<Object, Item>>>();

	private String groupName;

	private Map<Integer, Map<Object, Item>> groupData;

	/**
	 * There are no config servers to reach here, so this and the other connection settings below
	 * have no effect.
	 */
	public void setConfigServerList(List<String> configServerList) {
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setTimeout(int timeout) {
	}

	public void setCompressionThreshold(int compressionThreshold) {
	}

	public void setMaxWaitThread(int maxWaitThread) {
	}

	public void init() {
		synchronized (GROUPS) {
			Map<Integer, Map<Object, Item>> data = GROUPS.get(groupName);
			if (data == null) {
				data = new HashMap<Integer, Map<Object, Item>>();
				GROUPS.put(groupName, data);
			}
			groupData = data;
		}
	}

	public void close() {
		synchronized (GROUPS) {
			groupData = null;
		}
	}

	public ResultCode put(int namespace, final Serializable key, final Serializable value, final int version, final int expireTime) {
		return apply(namespace, ResultCode.CONNECTION_CLOSED, space -> store(space, key, value, version, expireTime));
	}

	/**
	 * A miss is a success with a null entry.
	 */
	public Result<DataEntry> get(int namespace, final Serializable key) {
		return apply(namespace, DefaultTairManager.<DataEntry>closed(), space -> new Result<DataEntry>(ResultCode.SUCCESS, entry(space.get(key))));
	}

	/**
	 * One slot a key, in the keys' order, null for a miss.
	 */
	public Result<List<DataEntry>> mget(int namespace, final List<? extends Object> keys) {
		return apply(namespace, DefaultTairManager.<List<DataEntry>>closed(), space -> {
			List<DataEntry> entries = new ArrayList<DataEntry>();
			for (Object key : keys) {
				entries.add(entry(space.get(key)));
			}
			return new Result<List<DataEntry>>(ResultCode.SUCCESS, entries);
		});
	}

	/**
	 * A missing key starts from defaultValue; the answer is the new count.
	 */
	public Result<Integer> incr(int namespace, Serializable key, int value, int defaultValue, int expireTime) {
		return count(namespace, key, value, defaultValue, expireTime);
	}

	public Result<Integer> decr(int namespace, Serializable key, int value, int defaultValue, int expireTime) {
		return count(namespace, key, -value, defaultValue, expireTime);
	}

	private Result<Integer> count(int namespace, final Serializable key, final int delta, final int defaultValue, final int expireTime) {
		return apply(namespace, DefaultTairManager.<Integer>closed(), space -> {
			Item item = space.get(key);
			if (item != null && !(item.value instanceof Integer)) {
				return new Result<Integer>(ResultCode.TYPE_ERROR, null);
			}
			int count = (item == null ? defaultValue : (Integer) item.value) + delta;
			ResultCode rc = store(space, key, count, 0, expireTime);
			return new Result<Integer>(rc, rc.isSuccess() ? count : null);
		});
	}

	/**
	 * Sets a stored entry to vanish expireTime seconds from now, or never for 0.
	 */
	public ResultCode expire(int namespace, final Serializable key, final int expireTime) {
		return apply(namespace, ResultCode.CONNECTION_CLOSED, space -> {
			Item item = space.get(key);
			if (item == null) {
				return ResultCode.DATA_NOT_EXISTS;
			}
			item.expireAt = expireAt(expireTime);
			return ResultCode.SUCCESS;
		});
	}

	/**
	 * Deleting a key that is not there succeeds: afterwards it is not there either way.
	 */
	public ResultCode delete(int namespace, final Serializable key) {
		return mdelete(namespace, Collections.singletonList(key));
	}

	public ResultCode invalid(int namespace, Serializable key) {
		return delete(namespace, key);
	}

	public ResultCode minvalid(int namespace, List<? extends Object> keys) {
		return mdelete(namespace, keys);
	}

	/**
	 * Deletes every key that is not locked; the answer is LOCKED when one was.
	 */
	public ResultCode mdelete(int namespace, final List<? extends Object> keys) {
		return apply(namespace, ResultCode.CONNECTION_CLOSED, space -> {
			ResultCode rc = ResultCode.SUCCESS;
			for (Object key : keys) {
				Item item = space.get(key);
				if (item != null && item.locked) {
					rc = ResultCode.LOCKED;
				} else {
					space.remove(key);
				}
			}
			return rc;
		});
	}

	/**
	 * Deletes the keys that start with prefix (as text) and whose rest lies between startsKey and
	 * endsKey, both included, a null bound being open. They are taken in the order of that rest,
	 * reversed when asked, from offset on and at most limit of them (all for limit &lt;= 0); the
	 * answer holds the deleted entries.
	 */
	public Result<List<DataEntry>> delRange(int namespace, final Serializable prefix, final Serializable startsKey, final Serializable endsKey,
			final int offset, final int limit, final boolean reverse) {
		return apply(namespace, DefaultTairManager.<List<DataEntry>>closed(), space -> {
			String head = String.valueOf(prefix);
			TreeMap<String, Object> range = new TreeMap<String, Object>();
			for (Object key : space.keySet()) {
				String text = String.valueOf(key);
				String rest = text.substring(Math.min(head.length(), text.length()));
				if (text.startsWith(head) && (startsKey == null || rest.compareTo(startsKey.toString()) >= 0)
						&& (endsKey == null || rest.compareTo(endsKey.toString()) <= 0)) {
					range.put(rest, key);
				}
			}
			List<Object> keys = new ArrayList<Object>(reverse ? range.descendingMap().values() : range.values());
			keys = keys.subList(Math.min(offset, keys.size()), limit <= 0 ? keys.size() : Math.min(offset + limit, keys.size()));
			List<DataEntry> deleted = new ArrayList<DataEntry>();
			for (Object key : keys) {
				if (!space.get(key).locked) {
					deleted.add(entry(space.remove(key)));
				}
			}
			return new Result<List<DataEntry>>(ResultCode.SUCCESS, deleted);
		});
	}

	public Result<List<Object>> mlock(int namespace, List<? extends Object> keys) {
		return mlock(namespace, keys, new HashMap<Object, ResultCode>());
	}

	/**
	 * Locks each stored, unlocked key; the others go into failKeysMap with their code. The answer
	 * lists the keys locked, and is a success when none failed.
	 */
	public Result<List<Object>> mlock(int namespace, final List<? extends Object> keys, final Map<Object, ResultCode> failKeysMap) {
		return apply(namespace, DefaultTairManager.<List<Object>>closed(), space -> {
			List<Object> locked = new ArrayList<Object>();
			ResultCode rc = ResultCode.SUCCESS;
			for (Object key : keys) {
				Item item = space.get(key);
				ResultCode failure = item == null ? ResultCode.DATA_NOT_EXISTS : item.locked ? ResultCode.LOCKED : null;
				if (failure == null) {
					item.locked = true;
					locked.add(key);
				} else {
					failKeysMap.put(key, failure);
					rc = failure;
				}
			}
			return new Result<List<Object>>(rc, locked);
		});
	}

	/**
	 * Appends items to the list stored under key, keeping the newest maxCount of them. version
	 * works as in put.
	 */
	public ResultCode addItems(int namespace, final Serializable key, final List<? extends Object> items, final int maxCount, final int version,
			final int expireTime) {
		return apply(namespace, ResultCode.CONNECTION_CLOSED, space -> {
			Item item = space.get(key);
			if (item != null && !(item.value instanceof ArrayList)) {
				return ResultCode.TYPE_ERROR;
			}
			ArrayList<Object> list = new ArrayList<Object>();
			if (item != null) {
				list.addAll((ArrayList<?>) item.value);
			}
			list.addAll(items);
			list.subList(0, Math.max(0, list.size() - maxCount)).clear();
			return store(space, key, list, version, expireTime);
		});
	}

	/**
	 * Exchanges the data of the two namespaces.
	 */
	public ResultCode switchNamespace(final int namespace, final int dumpNamespace) {
		return apply(namespace, ResultCode.CONNECTION_CLOSED, space -> {
			Map<Object, Item> current = new HashMap<Object, Item>(space);
			Map<Object, Item> dump = groupData.get(dumpNamespace);
			space.clear();
			if (dump != null) {
				space.putAll(dump);
			}
			groupData.put(dumpNamespace, current);
			return ResultCode.SUCCESS;
		});
	}

	/**
	 * The data is only ever in memory, so there is nothing to flush.
	 */
	public ResultCode flushMmt(String group, String dataServer, int namespace) {
		return apply(namespace, ResultCode.CONNECTION_CLOSED, space -> ResultCode.SUCCESS);
	}

	/**
	 * This manager keeps no local cache, so there is nothing to drop.
	 */
	public void destroyLocalCache(int namespace) {
	}

	public void destroyAllLocalCache() {
	}

	/**
	 * Runs operation on the namespace's live entries, or answers whenClosed.
	 */
	private <T> T apply(int namespace, T whenClosed, Function<Map<Object, Item>, T> operation) {
		synchronized (GROUPS) {
			Map<Integer, Map<Object, Item>> data = groupData;
			if (data == null) {
				return whenClosed;
			}
			Map<Object, Item> space = data.get(namespace);
			if (space == null) {
				space = new HashMap<Object, Item>();
				data.put(namespace, space);
			}
			long now = System.currentTimeMillis();
			space.values().removeIf(item -> item.expireAt != 0 && item.expireAt <= now);
			return operation.apply(space);
		}
	}

	/**
	 * Version 0 writes over whatever is stored; any other must equal the stored entry's. Each
	 * write bumps the version.
	 */
	private static ResultCode store(Map<Object, Item> space, Object key, Object value, int version, int expireTime) {
		Item old = space.get(key);
		if (old != null && old.locked) {
			return ResultCode.LOCKED;
		}
		int current = old == null ? 0 : old.version;
		if (version != 0 && version != current) {
			return ResultCode.VERSION_ERROR;
		}
		// The value object itself is stored, and get and mget later hand back that same object, so
		// changing it after put also changes what is stored here; the real Tair client instead
		// serializes the value when it writes it to the server.
		space.put(key, new Item(value, current + 1, expireAt(expireTime)));
		return ResultCode.SUCCESS;
	}

	private static long expireAt(int expireTime) {
		return expireTime > 0 ? System.currentTimeMillis() + expireTime * 1000L : 0;
	}

	private static DataEntry entry(Item item) {
		return item == null ? null : new DataEntry(item.value, item.version);
	}

	private static <T> Result<T> closed() {
		return new Result<T>(ResultCode.CONNECTION_CLOSED, null);
	}

	private static class Item {

		private final Object value;

		private final int version;

		/** When the entry vanishes, in epoch milliseconds; 0 for never. */
		private long expireAt;

		private boolean locked;

		Item(Object value, int version, long expireAt) {
			this.value = value;
			this.version = version;
			this.expireAt = expireAt;
		}
	}
}
