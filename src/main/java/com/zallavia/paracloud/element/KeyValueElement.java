/*
 * Serializable pair of a string key and a string value, both null until set, with no Mongo mapping
 * annotations.
 */
package com.zallavia.paracloud.element;

import java.io.Serializable;

public class KeyValueElement implements Serializable {

	private String key;

	private String value;

	private static final long serialVersionUID = 1L;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
