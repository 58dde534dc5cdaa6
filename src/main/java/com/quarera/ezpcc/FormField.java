/*
 * Immutable name and value pair that FormHttpClient collects and sends as one form parameter.
 */
package com.quarera.ezpcc;

final class FormField {
	private String name;
	private String value;

	public FormField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}

}
