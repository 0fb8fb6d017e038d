/*
 * Engine kinds a chain can be limited to; ALL switches engine filtering off.
 */
package com.hp.sw.bto.ast.generichandlers;

public enum EngineType {
	SOAP,
	REST,
	ALL;
	
	public static EngineType valueOfIgnoreCase(String value) {
		return EngineType.valueOf(value.toUpperCase());
	}
}
