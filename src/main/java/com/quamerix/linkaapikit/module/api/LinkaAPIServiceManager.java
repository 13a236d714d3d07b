package com.quamerix.linkaapikit.module.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.BufferedSource;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the fleet API, anew when the base URL changes. The base URL is
 * the system property "linka.api.url", else LinkaAPIServiceConfig.URL. The signed-in user's token
 * travels in the X-Auth-Token and X-User-Id headers of every call; callbacks run on the main
 * thread.
 */
public class LinkaAPIServiceManager {

    private static LinkaMerchantAPIService merchantService;
    private static String merchantServiceUrl;
    private static final Gson gson = new Gson();

    public static String baseUrl() {
        return System.getProperty("linka.api.url", LinkaAPIServiceConfig.URL);
    }

    public static synchronized LinkaMerchantAPIService getInstanceMerchant() {
        if (merchantService == null || !baseUrl().equals(merchantServiceUrl)) {
            merchantServiceUrl = baseUrl();
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request.Builder request = chain.request().newBuilder();
                        if (LinkaMerchantAPIServiceImpl.isLoggedIn()) {
                            request.header("X-Auth-Token", LinkaMerchantAPIServiceImpl.getAuthToken());
                            request.header("X-User-Id", LinkaMerchantAPIServiceImpl.getUserId());
                        }
                        return chain.proceed(request.build());
                    })
                    .build();
            final Handler mainThread = new Handler(Looper.getMainLooper());
            merchantService = new Retrofit.Builder()
                    .baseUrl(merchantServiceUrl)
                    .client(client)
                    .callbackExecutor(mainThread::post)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(LinkaMerchantAPIService.class);
        }
        return merchantService;
    }

    /**
     * The error a response carries: a successful body whose status is not "success", or the JSON
     * of an error body (read without consuming it), else the HTTP message. Null when there is
     * none.
     */
    public static LinkaAPIServiceResponse extractErrorFromResponse(Response<?> response) {
        if (response == null) return null;
        if (response.isSuccessful()) {
            Object body = response.body();
            if (body instanceof LinkaAPIServiceResponse && LinkaAPIServiceResponse.isError((LinkaAPIServiceResponse) body)) {
                return (LinkaAPIServiceResponse) body;
            }
            return null;
        }
        LinkaAPIServiceResponse error = null;
        try {
            BufferedSource source = response.errorBody().source();
            source.request(Long.MAX_VALUE);
            error = gson.fromJson(source.buffer().clone().readUtf8(), LinkaAPIServiceResponse.class);
        } catch (Exception e) {
            // not JSON: the HTTP message stands in below
        }
        if (error == null) error = new LinkaAPIServiceResponse();
        if (error.status == null) error.status = "error";
        if (error.message == null) error.message = response.message();
        error.statusCode = response.code();
        return error;
    }
}
