/*
 * Maps each tracing header read from incoming requests to its exact wire name. The HTTP handler
 * looks these up to open the per-request log context.
 */
package com.wellaza.jbsf.http;

/**
 * Encapsulates the header names used in this app
 *
 */
public enum HttpHeaderName {

	/** The GID (Globally Unique ID) of the current task */
	WELLAZA_HEADER_GID("Wellaza-Gid"),
	/** The parent's name for this task */
	WELLAZA_HEADER_PNAME("Wellaza-Parent-Name"),
	/** The parent's process id for this task */
	WELLAZA_HEADER_PPID("Wellaza-Parent-Pid"),
	/** The parent's task id for this task */
	WELLAZA_HEADER_PTASKID("Wellaza-Parent-Taskid");
	
	String headerName;
	
	/**
	 * Returns a fresh array, so callers can change it without touching the enum's values.
	 */
	public static HttpHeaderName[] all() {
		return HttpHeaderName.values().clone();
	}
	
	/**
	 * Matches the constant name, such as WELLAZA_HEADER_GID, not the header text "Wellaza-Gid". An
	 * unknown name throws IllegalArgumentException and a null name throws NullPointerException.
	 */
	public static HttpHeaderName parse(String name) {
		return Enum.valueOf(HttpHeaderName.class, name);
	}
	
	HttpHeaderName(String header) {
		headerName = header;
	}
	
	/**
	 * Gets the exact header name to put on the header
	 * 
	 * @return the name of this header
	 */
	public String getHeaderName() {
		return headerName;
	}
}
