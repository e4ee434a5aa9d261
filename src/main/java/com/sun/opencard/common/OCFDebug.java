package com.sun.opencard.common;

/**
 * Debug output of the Sun OpenCard drivers: printed to standard error
 * when the JVM runs with -Docf.debug=true.
 */
public class OCFDebug {

    /**
     * Read once at class load, so later changes to ocf.debug do not switch output.
     */
    private static final boolean debugging = Boolean.getBoolean("ocf.debug");

    public static void debugln(String message) {
	if (debugging) {
	    System.err.println(message);
	}
    }
}
