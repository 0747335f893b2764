/*
 * Holds the error code of a failed request and, optionally, details of where the fault is. The
 * code is fixed when the object is built. Only this package can attach details afterwards, and
 * their expected map is filled one entry at a time.
 */
package com.wellaza.jbsf.errors;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body of an error response: the error code and, when known, where the fault is.
 */
public class JbsfError {

	private final String errorCode;
	/**
	 * Not final, so it can be set after construction through the package-private setter.
	 */
	private ErrorDetails errorDetails;

	public JbsfError(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Null unless the error was raised by a JbsfErrorDetailsException.
	 */
	public ErrorDetails getErrorDetails() {
		return errorDetails;
	}

	void setErrorDetails(ErrorDetails errorDetails) {
		this.errorDetails = errorDetails;
	}

	/**
	 * Where the fault is ("body", "config", "headers" or "querystring"), which parameter, and what
	 * was expected of it.
	 */
	public static class ErrorDetails {

		private final String in;
		private final String at;
		/**
		 * Stays null until the first setExpectedEntry call, so getExpected returns null when
		 * nothing was expected.
		 */
		private Map<String, String> expected;

		public ErrorDetails(String in, String at) {
			this.in = in;
			this.at = at;
		}

		public String getIn() {
			return in;
		}

		public String getAt() {
			return at;
		}

		public Map<String, String> getExpected() {
			return expected;
		}

		public void setExpectedEntry(String key, String value) {
			if (expected == null) {
				// LinkedHashMap keeps the entries in insertion order; putting a key again replaces
				// its value but keeps its position.
				expected = new LinkedHashMap<String, String>();
			}
			expected.put(key, value);
		}
	}
}
