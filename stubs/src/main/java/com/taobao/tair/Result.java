/*
 * Stand-in for the Tair client: this project's replacement, not Tair's own client. See README.md.
 */
package com.taobao.tair;

/**
 * A call's result code with the value that it gave, null on a failure.
 */
public class Result<T> {

	private final ResultCode rc;

	private final T value;

	public Result(ResultCode rc, T value) {
		this.rc = rc;
		this.value = value;
	}

	public boolean isSuccess() {
		return rc.isSuccess();
	}

	public T getValue() {
		return value;
	}

	public ResultCode getRc() {
		return rc;
	}

	@Override
	public String toString() {
		return "Result [rc=" + rc + ", value=" + value + "]";
	}
}
