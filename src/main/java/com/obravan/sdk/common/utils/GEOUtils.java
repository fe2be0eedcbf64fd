package com.obravan.sdk.common.utils;

import android.content.Context;

public class GEOUtils {

    /**
     * This SDK looks up no location, so there is never a latest one.
     */
    public static GEOInfo getLatestLocation(Context context) {
        return null;
    }
}
