/*
 * Builds Retrofit service proxies for the Picasa user API, with 60-second connect, read and write
 * timeouts and a lenient Gson converter.
 */
package com.selvefen.glo3d.webapi.picasa;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServicePicasa {
    public static Retrofit Retrofit() {
        return retrofit;
    }

    static Retrofit retrofit;

    private static final OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS);

    private static final Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl("https://picasaweb.google.com/data/entry/api/user/")
            .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()));

    /**
     * Each call rebuilds the client and the Retrofit instance from the shared builders and
     * overwrites the static field that Retrofit() returns, so that accessor gives null until the
     * first call.
     */
    public static <S> S createService(Class<S> serviceClass) {
        builder.client(httpClient.build());
        retrofit = builder.build();
        return retrofit.create(serviceClass);
    }
}
