/*
 * Stand-in for the Tair client: this project's replacement, not Tair's own client. See README.md.
 */
package com.taobao.tair;

/**
 * What a call came to. Only SUCCESS is a success.
 */
public class ResultCode {

	public static final ResultCode SUCCESS = new ResultCode("SUCCESS");

	/** The manager was never initialised, or is closed. */
	public static final ResultCode CONNECTION_CLOSED = new ResultCode("CONNECTION_CLOSED");

	public static final ResultCode DATA_NOT_EXISTS = new ResultCode("DATA_NOT_EXISTS");

	/** A write gave a version other than the stored entry's. */
	public static final ResultCode VERSION_ERROR = new ResultCode("VERSION_ERROR");

	/** The entry is locked, so it can't be written or deleted. */
	public static final ResultCode LOCKED = new ResultCode("LOCKED");

	/** The stored value is not a counter, or not a list of items. */
	public static final ResultCode TYPE_ERROR = new ResultCode("TYPE_ERROR");

	private final String name;

	private ResultCode(String name) {
		this.name = name;
	}

	public boolean isSuccess() {
		return this == SUCCESS;
	}

	@Override
	public String toString() {
		return name;
	}
}
