/*
 * Retrofit declaration of the user-entry request, resolved against the base URL set in
 * ServicePicasa.
 */
package com.selvefen.glo3d.webapi.picasa;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IServicePicasa {

    @GET("{email}?alt=json")
    Call<ResponseBody> getUserInfo(@Path("email") String email);
}
