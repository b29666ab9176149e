package com.renronia.adview;

public class Constants {
	public static final String SDK_VERSION = "2.9";

	/**
	 * Only the low 24 bits are set; the top byte is zero.
	 */
	public static final int DEFAULT_COLOR = 0xffffff;
}
