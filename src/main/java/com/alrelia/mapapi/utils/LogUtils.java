/*
 * Sends debug and error messages to the Android log under one tag, and a null message is logged as
 * the text "null".
 */
package com.alrelia.mapapi.utils;

import android.util.Log;

public class LogUtils
{
	private static final String TAG = "mapapi";

	public static void d(String msg)
	{
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg)
	{
		Log.e(TAG, String.valueOf(msg));
	}
}
