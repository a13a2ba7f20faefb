/*
 * Retrofit endpoint declarations that ServiceGenerator turns into a proxy. Each method returns a
 * Call that runs only once it is executed or enqueued. Paths resolve against whichever base URL
 * the proxy was built with.
 */
package com.selvefen.glo3d.webapi;

import com.selvefen.glo3d.datapack.BillingPortal;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.YouTube;
import com.selvefen.glo3d.dto.DecodedModel;
import com.selvefen.glo3d.dto.Model;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IService {

    @GET("checkVinNumber")
    Call<Model> checkVinNumber(@Query("vin") String vin);

    /**
     * The Authorization value is sent exactly as passed, and the map is serialized as a JSON
     * object body.
     */
    @POST("inbound/api/v1/inventory/decode")
    Call<DecodedModel> gloDecode(@Header("Authorization") String authorizationHeader, @Body HashMap<String, String> data);

    /**
     * Every header and query value, including the API key, comes from the caller on each call.
     */
    @GET("v3/playlistItems")
    Call<YouTube.YTPlayList> getPlayListItems(@Header("Content-Type") String contentType, @Header("X-Android-Package") String packageName, @Header("X-Android-Cert") String sha1, @Query("part") String part, @Query("playlistId") String playListId, @Query("key") String apiKey, @Query("maxResults") int maxResults);

    @GET("createDemoModelHttps")
    Call<Boolean> createDemoModel(@Query("uid") String uid);

    /**
     * Call<Void> discards any response body.
     */
    @PUT("cancel_subscription")
    Call<Void> downgrade(@Query("userId") String userId, @Query("subscriptionId") String subscriptionId);

    @GET("createBillingPortal")
    Call<BillingPortal> getBillingPortalAddress(@Header("Authorization") String authorizationHeader, @Query("user_id") String userId);

    /**
     * Each id fills one path segment, in the order shown.
     */
    @PUT("log/{shortId}/{ownerId}/{modelId}")
    Call<Void> log(@Path("shortId") String shortId, @Path("ownerId") String ownerId, @Path("modelId") String modelId);

    /**
     * The JSON reply is parsed into ApiResponse.
     */
    @POST("pricingAPI/v1/credit/setReservedCredits")
    Call<ApiResponse> requestForReviewFreeCredits(@Body HashMap<String, String> data);

    /**
     * The tag goes in the query, and the JSON array reply becomes a list of ModelPack.
     */
    @GET("search")
    Call<List<ModelPack>> search(@Query("tag") String tag);

}
