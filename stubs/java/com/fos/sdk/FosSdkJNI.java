/*
 * Stand-in for the native IP camera SDK (a JNI library that no package registry serves). This app
 * only sets its log level at start, so the stand-in keeps the level and does nothing else.
 */
package com.fos.sdk;

public class FosSdkJNI {

	private static int logLevel;

	public static void SetLogLevel(int level) {
		logLevel = level;
	}
}
