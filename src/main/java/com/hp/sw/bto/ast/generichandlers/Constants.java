/*
 * String keys shared by the package; HandlerInvoker reads PRINT_HANDLER_INVOCATION_TIME as a
 * system property name.
 */
package com.hp.sw.bto.ast.generichandlers;

public interface Constants {

	//Additional properties keys
	public static final String CHAIN_ID = "chainId";
	public static final String PRINT_HANDLER_INVOCATION_TIME = "printHandlerInvocationTime";
	public static final String HEADER_COOKIE = "Cookie";
}
