package com.hp.sw.bto.ast.generichandlers.wrappers;

/**
 * Declares no members, so it carries no state or behaviour.
 */
class AbtsractHttpFilter$1 {}
