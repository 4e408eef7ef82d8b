/*
 * Holds the settings of one Tair data source as a serializable value object: config server
 * addresses, group, tuning numbers, and a map from names to namespace numbers. Its fields are
 * boxed types, so a missing setting stays null rather than becoming zero. equals, hashCode and
 * toString all read the same six fields.
 */
package com.bravotor.platform.common.tair;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TairDataSourceConfig implements Serializable {

	/**
	 * A fixed id keeps serialized instances readable after recompiling, as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 5866770280148876893L;
	
	private List<String> configServerList;
	private String groupName;
	private Integer compressionThreshold;
	private Integer maxWaitThread;
	private Integer timeout;
	/**
	 * Maps a name to the Integer namespace number used for cache calls.
	 */
	private Map<String, Integer> namespaceMap;


	public List<String> getConfigServerList() {
		return configServerList;
	}

	public void setConfigServerList(List<String> configServerList) {
		this.configServerList = configServerList;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Integer getCompressionThreshold() {
		return compressionThreshold;
	}

	public void setCompressionThreshold(Integer compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}

	public Integer getMaxWaitThread() {
		return maxWaitThread;
	}

	public void setMaxWaitThread(Integer maxWaitThread) {
		this.maxWaitThread = maxWaitThread;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public Map<String, Integer> getNamespaceMap() {
		return namespaceMap;
	}

	public void setNamespaceMap(Map<String, Integer> namespaceMap) {
		this.namespaceMap = namespaceMap;
	}

	/**
	 * Compares every field, so refreshConfig reloads only when a setting differs.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof also lets a subclass instance compare equal when its fields match.
		if (!(obj instanceof TairDataSourceConfig)) {
			return false;
		}
		TairDataSourceConfig other = (TairDataSourceConfig) obj;
		// Objects.equals treats two nulls as equal. The server list is compared in order, so the
		// same servers listed in a different order count as different.
		return Objects.equals(configServerList, other.configServerList) && Objects.equals(groupName, other.groupName)
				&& Objects.equals(compressionThreshold, other.compressionThreshold)
				&& Objects.equals(maxWaitThread, other.maxWaitThread) && Objects.equals(timeout, other.timeout)
				&& Objects.equals(namespaceMap, other.namespaceMap);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal configs give equal hashes and
		// work as map keys.
		return Objects.hash(configServerList, groupName, compressionThreshold, maxWaitThread, timeout, namespaceMap);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TairDataSourceConfig [");
		// Null fields are left out. For example, with only groupName "g" and timeout 3000 set, the
		// result is "TairDataSourceConfig [groupName=g, timeout=3000, ]", with a trailing
		// separator after the last field.
		if (configServerList != null) {
			builder.append("configServerList=").append(configServerList).append(", ");
		}
		if (groupName != null) {
			builder.append("groupName=").append(groupName).append(", ");
		}
		if (compressionThreshold != null) {
			builder.append("compressionThreshold=").append(compressionThreshold).append(", ");
		}
		if (maxWaitThread != null) {
			builder.append("maxWaitThread=").append(maxWaitThread).append(", ");
		}
		if (timeout != null) {
			builder.append("timeout=").append(timeout).append(", ");
		}
		if (namespaceMap != null) {
			builder.append("namespaceMap=").append(namespaceMap);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
