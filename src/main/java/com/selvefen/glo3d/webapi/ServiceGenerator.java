package com.selvefen.glo3d.webapi;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    /**
     * One shared OkHttp configuration with 60-second connect, read and write timeouts. A new
     * client is built on every create call.
     */
    private static final OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS);

    private static final Retrofit.Builder builder =
            new Retrofit.Builder()
                    .callbackExecutor(ServiceGenerator::onMainThread)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()));


    /**
     * Only createServiceYT uses it.
     */
    private static final Retrofit.Builder builderYT =
            new Retrofit.Builder()
                    .callbackExecutor(ServiceGenerator::onMainThread)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()));


    /**
     * Replies reach their callbacks on the main thread, as Retrofit does by itself only when it
     * runs on Dalvik.
     */
    private static void onMainThread(Runnable reply) {
        new Handler(Looper.getMainLooper()).post(reply);
    }

    /**
     * Builds a proxy on the shared static builder, whose lenient Gson converter accepts JSON
     * outside the strict grammar. The system property glo3d.webapi.url, when set at this
     * call, replaces the base URL, e.g. to reach a local server.
     */
    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = builder.baseUrl(System.getProperty("glo3d.webapi.url", "https://cloud-functions.example/"))
                .client(httpClient.build())
                .build();
        return retrofit.create(serviceClass);
    }

    /**
     * YouTube Data API; the system property glo3d.youtube.url, when set, replaces its base URL.
     */
    public static <S> S createServiceYT(Class<S> serviceClass) {
        Retrofit retrofit = builderYT.baseUrl(System.getProperty("glo3d.youtube.url", "https://www.googleapis.com/youtube/"))
                .client(httpClient.build())
                .build();
        return retrofit.create(serviceClass);
    }

}
