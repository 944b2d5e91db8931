// Stand-in for the network SDK's callback (not served).
package com.wellara.core.network.api;

import okhttp3.Headers;

public interface NetworkCallbackV3<T> {
    /**
     * Any HTTP answer, whatever its status code.
     */
    void onSuccess(String traceId, int statusCode, Headers headers, T body);

    /**
     * No HTTP answer: code is IKNetworkManager.ERROR_TIMEOUT or ERROR_IO.
     */
    void onFailure(int code, String msg, Throwable cause);
}
