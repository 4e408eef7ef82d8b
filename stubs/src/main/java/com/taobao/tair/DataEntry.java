/*
 * Stand-in for the Tair client: this project's replacement, not Tair's own client. See README.md.
 */
package com.taobao.tair;

/**
 * A stored value with the version that its last write gave it.
 */
public class DataEntry {

	private final Object value;

	private final int version;

	public DataEntry(Object value, int version) {
		this.value = value;
		this.version = version;
	}

	public Object getValue() {
		return value;
	}

	public int getVersion() {
		return version;
	}
}
