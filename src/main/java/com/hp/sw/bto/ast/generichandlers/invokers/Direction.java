/*
 * Message direction; each chain runs only for messages of its own direction.
 */
package com.hp.sw.bto.ast.generichandlers.invokers;

public enum Direction {inbound, outbound}
