/*
 * Holds one compile-time flag, ADMOB_ENABLED, which is set to true.
 */
package com.lantania.resizemypic.utils;

public class Constants  {
	public static final	boolean ADMOB_ENABLED = true;
}
