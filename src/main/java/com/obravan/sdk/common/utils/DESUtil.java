/*
 * Turns an API reply's data field back into text. It Base64-decodes the field, decrypts it with
 * DES in ECB mode with PKCS5 padding under a fixed key, and decodes the bytes as UTF-8. Any
 * failure is logged and gives null.
 */
package com.obravan.sdk.common.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Decodes the API replies' data: Base64, then DES with the key shared with the API server.
 */
public class DESUtil {

    private static final String TAG = "ENJOY_GAME";
    private static final String DES_KEY = "Ob4Vn7Gm";
    private static final DESUtil sInstance = new DESUtil();

    public static DESUtil getInstance() {
        return sInstance;
    }

    public String getDesAndBase64String(String data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // A new Cipher per call keeps concurrent callers from sharing cipher state; DESKeySpec
            // takes the first 8 bytes of the UTF-8 key.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "DESUtil decode Error => " + e, e);
            return null;
        }
    }
}
