// Stand-in for the network SDK (not served): async HTTP over okhttp, answers delivered on the main thread.
package com.wellara.core.network;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.wellara.core.network.api.NetworkCallbackV3;
import com.wellara.core.network.model.BaseRequest;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class IKNetworkManager {
    public static final int ERROR_IO = 1001;
    public static final int ERROR_TIMEOUT = 1004;
    private static final IKNetworkManager INSTANCE = new IKNetworkManager();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public enum REQ_TYPE {
        GET
    }

    private IKNetworkManager() {
    }

    public static IKNetworkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Each request gets a new trace id, sent as the X-Trace-Id header and handed to the callback.
     */
    public void getAsyncHttp(BaseRequest request, NetworkCallbackV3<String> callback) {
        String traceId = UUID.randomUUID().toString();
        Request httpRequest = new Request.Builder().url(request.reqUrl).header("X-Trace-Id", traceId).get().build();
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (Response r = response) {
                    String body = r.body().string();
                    mainHandler.post(() -> callback.onSuccess(traceId, r.code(), r.headers(), body));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                int code = e instanceof InterruptedIOException ? ERROR_TIMEOUT : ERROR_IO;
                mainHandler.post(() -> callback.onFailure(code, e.getMessage(), e));
            }
        });
    }
}
