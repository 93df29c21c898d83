/*
 * Defines five result tags, "I_1" through "I_5", each formed from the prefix "I", an underscore
 * and an index.
 */
package com.netease.environment.config;

public class InterceptWordsReturn {
	private static final String CODE = "I";
	public static final String RETURN_1 = CODE + "_1";
	public static final String RETURN_2 = CODE + "_2";
	public static final String RETURN_3 = CODE + "_3";
	public static final String RETURN_4 = CODE + "_4";
	public static final String RETURN_5 = CODE + "_5";
	
}
