/*
 * Unchecked base exception of this package; both the configuration and the invocation exception
 * extend it, so one catch clause covers both, and each constructor just delegates to
 * RuntimeException.
 */
package com.hp.sw.bto.ast.generichandlers;

public class GenericHandlerRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 7231136386426500465L;

	public GenericHandlerRuntimeException() {
		super();
	}
	
	public GenericHandlerRuntimeException(String message) {
		super(message);
	}

	public GenericHandlerRuntimeException(Throwable cause) {
		super(cause);
	}

	public GenericHandlerRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
