package com.renronia.adview;

/**
 * Constants reside here
 * 
 */
public class Constants {
	public static final String SDK_VERSION = "2.1.1";

}
