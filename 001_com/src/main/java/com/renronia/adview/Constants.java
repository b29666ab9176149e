package com.renronia.adview;

/**
 * Holds the version string reported for this SDK build.
 */
public class Constants {
	public static final String SDK_VERSION = "2.0.0";
}
