package com.renronia.adview;

/**
 * Class with different constants used by SDK
 */

public class Constants {

    /**
     * AdView SDK version
     */
    public static final String SDK_VERSION = "2.7";

    /**
     * Default color: white as RGB, no alpha bits
     */
    public static final int DEFAULT_COLOR = 0xFFFFFF;

}
