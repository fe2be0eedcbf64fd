/*
 * Location holder whose only exposed value is a city code.
 */
package com.obravan.sdk.common.utils;

public class GEOInfo {

    private int cityCode;

    public int getCityCode() {
        return cityCode;
    }
}
