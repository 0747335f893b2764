/*
 * An unchecked exception that carries a JbsfError built from a code string, plus a numeric error
 * number that the HTTP handler turns into the response status. Constructors that take no number
 * use 580. Those that take no code use InternalError, or derive the code from the cause's class
 * name. A mutable retry flag, false by default, tells the handler whether to add an error-scope
 * header to the response.
 */
package com.wellaza.jbsf.errors;

public class JbsfException extends RuntimeException {

	private final JbsfError error;
	private final int errorNumber;
	/**
	 * Not final, so it can be changed after construction through setShouldRetry.
	 */
	private boolean shouldRetry = false;

	/**
	 * The 5XX errors are used to indicate that the error happened on the server
	 * side.
	 */
	public static final int SERVER_ERROR_NUMBER = 580;
	/**
	 * The 4XX errors indicate a problem with the request or its input.
	 */
	public static final int INPUT_ERROR_NUMBER = 480;

	/** the error is that the password is not provided */
	public static final int PASSWORD_ERROR_NUMBER = 408;
	/** the error is that the file was not found */
	public static final int NOT_FOUND_ERROR_NUMBER = 404;

	/** The server has encountered an unknown problem. */
	public static final String SERVER_ERROR_CODE = "InternalError";
	/** There is a problem with the input passed in the request. */
	public static final String INVALID_INPUT_ERROR_CODE = "InvalidInput";

	public static final String MISSING_INPUT_ERROR_CODE = "MissingInput";
	public static final String MISSING_PASSWORD_ERROR_CODE = "MissingPassword";
	public static final String FILE_NOT_FOUND_ERROR_CODE = "FileNotFound";

	/**
	 * Suffix removed from a cause's simple class name to build an error code.
	 */
	private static String EXCEPTION = "Exception";

	private static final long serialVersionUID = -5660344327654303791L;

	public JbsfException(String code, int number, Throwable cause, String message) {
		super(message, cause);
		this.error = new JbsfError(code);
		this.errorNumber = number;
	}

	/**
	 * No message and no cause; reports code InternalError with number 580.
	 */
	public JbsfException() {
		error = new JbsfError(SERVER_ERROR_CODE);
		errorNumber = SERVER_ERROR_NUMBER;
	}

	/**
	 * The cause must be non-null because its class is read. IOException yields code "IO". A class
	 * not ending in "Exception", such as AssertionError, keeps InternalError.
	 */
	public JbsfException(Throwable cause) {
		super(cause);
		String className = cause.getClass().getSimpleName();
		String code = SERVER_ERROR_CODE;
		if (className.endsWith(EXCEPTION)) {
			// For "NullPointerException" (length 20), this cuts off the last 9 characters and
			// leaves "NullPointer".
			code = className.substring(0, className.length() - EXCEPTION.length());	
		}
		error = new JbsfError(code);
		errorNumber = SERVER_ERROR_NUMBER;		
	}

	public JbsfException(String code) {
		super();
		this.error = new JbsfError(code);
		this.errorNumber = SERVER_ERROR_NUMBER;
	}

	public JbsfException(String code, String message) {
		super(message);
		this.error = new JbsfError(code);
		this.errorNumber = SERVER_ERROR_NUMBER;
	}

	/**
	 * No message and no cause, unlike the overload below.
	 */
	public JbsfException(String code, int number) {
		this.error = new JbsfError(code);
		this.errorNumber = number;
	}

    public JbsfException(String code, int number, String message) {
        super(message);
        this.error = new JbsfError(code);
        this.errorNumber = number;
    }

	public int getErrorNumber() {
		return errorNumber;
	}

	public JbsfError getJbsfError() {
		return error;
	}

	public boolean shouldRetry() {
		return shouldRetry;
	}

	public void setShouldRetry(boolean shouldRetry) {
		this.shouldRetry = shouldRetry;
	}
	
	/**
	 * Pairs code MissingPassword with number 408.
	 */
	public static JbsfException missingPassword() {
		return new JbsfException(MISSING_PASSWORD_ERROR_CODE, PASSWORD_ERROR_NUMBER);
	}
}
