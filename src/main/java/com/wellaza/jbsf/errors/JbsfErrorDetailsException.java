/*
 * Builds a JbsfException, then attaches an ErrorDetails with the given place and parameter to its
 * JbsfError, so the error body reports them.
 */
package com.wellaza.jbsf.errors;

/**
 * A JbsfException that also tells where the fault is (body, config, headers or querystring) and
 * which parameter it concerns.
 */
public class JbsfErrorDetailsException extends JbsfException {

	private static final long serialVersionUID = 4273630521372104521L;

	public JbsfErrorDetailsException(String code, int number, String in, String at) {
		super(code, number);
		getJbsfError().setErrorDetails(new JbsfError.ErrorDetails(in, at));
	}

	public JbsfErrorDetailsException(String code, int number, String in, String at, Throwable cause) {
		// cause must not be null, because its message is read and passed on as this exception's
		// message.
		super(code, number, cause, cause.getMessage());
		getJbsfError().setErrorDetails(new JbsfError.ErrorDetails(in, at));
	}
}
