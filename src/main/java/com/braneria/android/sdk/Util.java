package com.braneria.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the SDK's property store: the one store that the page script writes through
 * {@link BridgeLib#setProperty(String, String)}.
 */
public final class Util {

    /**
     * Name of the SharedPreferences file that holds the properties.
     */
    static final String PROPERTIES = "com.braneria.android.sdk.properties";

    private Util() {
    }

    /**
     * MODE_PRIVATE keeps the file to this application; every caller reaches the same store by this
     * one name.
     */
    static SharedPreferences getProperties(final Context aContext) {
        return aContext.getSharedPreferences(PROPERTIES, Context.MODE_PRIVATE);
    }

    /**
     * Reads a property, such as "bannerAdTag" or "menuDelayTime".
     *
     * @param aContext  Any context of the application.
     * @param aName     The property's name.
     * @param aDefault  The value returned when the property is not set.
     * @return The stored value, or aDefault.
     */
    public static String getProperty(final Context aContext, final String aName, final String aDefault) {
        // The value stored under the name must be a string, or the read throws ClassCastException;
        // setProperty only stores strings.
        return getProperties(aContext).getString(aName, aDefault);
    }
}
