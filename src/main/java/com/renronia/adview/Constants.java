package com.renronia.adview;

/**
 * Class with different constants used by SDK
 */
public class Constants {
	/**
	 * AdView SDK version
	 */
	public static final String SDK_VERSION = "2.9";

	/**
	 * Default color: white as RGB, no alpha bits.
	 * Only the low 24 bits are set; the top byte is zero.
	 */
	public static final int DEFAULT_COLOR = 0xffffff;
}
