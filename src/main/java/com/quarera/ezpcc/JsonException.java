/*
 * An unchecked exception that carries only a message.
 */
package com.quarera.ezpcc;

public class JsonException extends RuntimeException {

	public JsonException(String msg) {
		super(msg);
	}
}
