/*
 * Holds the log tag and a debug flag as compile-time constants.
 */
package com.lorrodex.kgtalking;

public class Const
{
	public static final String TAG = "KGTalking";
	public static final boolean DEBUG = false;
	
}
