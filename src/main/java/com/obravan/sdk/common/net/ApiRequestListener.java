/*
 * Callback for an API request's result or error code, keyed by action.
 */
package com.obravan.sdk.common.net;

public interface ApiRequestListener {

    void onSuccess(int requestAction, Object result);

    void onError(int requestAction, int errorCode);
}
