/*
 * Unchecked exception that keeps a wrapped throwable's message and returns that throwable from
 * getCause, otherwise null.
 */
package com.quarera.ezpcc;

public final class EzpccException extends RuntimeException {

	private Throwable cause;

	public EzpccException(String msg) {
		super(msg);
	}

	public EzpccException(Throwable t) {
		super(t.getMessage());
		this.cause = t;
	}

	@Override
	public final Throwable getCause() {
		return cause;
	}

}
