/*
 * Fetches a Google account's Picasa profile entry asynchronously and passes its thumbnail URL to a
 * PicasaCallback. getInstance lazily creates one shared instance, and getUserInfoFromGoogleAccount
 * gets the service through ServicePicasa, enqueues the request and walks the JSON from entry to
 * gphoto$thumbnail to $t. A parse error or network failure is only logged, so the callback is not
 * called in those cases.
 */
package com.selvefen.glo3d.webapi.picasa;

import android.util.Log;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiInteractorPicasa {
    private static ApiInteractorPicasa mInstance = null;

    public static ApiInteractorPicasa getInstance() {
        // Created on the first call and reused afterwards.
        if (mInstance == null) mInstance = new ApiInteractorPicasa();
        return mInstance;
    }

    public void getUserInfoFromGoogleAccount(final String google_account, final PicasaCallback mCallback) {
        ServicePicasa.createService(IServicePicasa.class).getUserInfo(google_account).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // Each level is read as a string and parsed again, so a missing key or a null
                    // body throws and lands in the catch below.
                    json = new JSONObject(json.getString("entry"));
                    json = new JSONObject(json.getString("gphoto$thumbnail"));

                    String avatar = json.getString("$t");
                    // request a larger thumbnail than the default 64px one
                    if (avatar.contains("/s64-c/")) {
                        // For example, .../s64-c/a.jpg becomes .../s200-c/a.jpg, while URLs
                        // without that segment pass through unchanged.
                        avatar = avatar.replace("/s64-c/", "/s200-c/");
                    }
                    mCallback.onAvatarResponse(avatar);

                } catch (Exception ex) {
                    Log.e("createDemoModel", response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("createDemoModel", t.getMessage());
            }
        });
    }
}
