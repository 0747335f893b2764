/*
 * A bean whose single "data" member wraps any value in JSON output and is read back when a request
 * body is parsed.
 */
package com.wellaza.jbsf.http;

/**
 * This class wrap whatever data was passed to the server itself. Placing it
 * inside a "data" tag within the JSON.
 */
class DataWrapper {

	/**
	 * Null after the empty constructor, or when parsed JSON has no "data" member.
	 */
	private Object data;

	/**
	 * C'tor
	 * 
	 * @param obj
	 *            the object to wrap
	 */
	public DataWrapper(Object obj) {
		this.data = obj;
	}

	/**
	 * Empty C'tor, provided for GSON json serialization support.
	 */
	public DataWrapper() {
	}

	/**
	 * Simple accessor to get the content of the data field.
	 * 
	 * @return the content of the data field as an object.
	 */
	public Object getData() {
		return data;
	}
}
