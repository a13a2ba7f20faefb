package com.selvefen.glo3d.webapi;

import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ResultVINDecoder;
import com.selvefen.glo3d.datapack.VinDecoded;
import com.selvefen.glo3d.datapack.YouTube;
import com.selvefen.glo3d.dto.DecodedModel;
import com.selvefen.glo3d.firebase.AuthRef;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Single entry point for the web API. Each call is sent asynchronously and answers through its
 * IWebApiCallback: onSuccess with the reply body, or onFailure with the error message.
 */
public class WebApiInteractor {

    private static WebApiInteractor instance;

    private final IService mService;

    public static WebApiInteractor getInstance() {
        if (instance == null) {
            instance = new WebApiInteractor();
        }
        return instance;
    }

    private WebApiInteractor() {
        mService = ServiceGenerator.createService(IService.class);
    }

    public void getTutorialPlayList(String packageName, String sha1, String playListId, String apiKey,
                                    IWebApiCallback<YouTube.YTPlayList> callback) {
        enqueue(ServiceGenerator.createServiceYT(IService.class).getPlayListItems("application/json",
                packageName, sha1, "snippet", playListId, apiKey, 50), callback, body -> body);
    }

    public void requestForReviewFreeCredits(String token, String email, String uid,
                                            IWebApiCallback<ApiResponse> callback) {
        HashMap<String, String> data = new HashMap<>();
        data.put("idToken", token);
        data.put("email", email);
        data.put("uid", uid);
        enqueue(mService.requestForReviewFreeCredits(data), callback, body -> body);
    }

    public void search(String tag, IWebApiCallback<List<ModelPack>> callback) {
        enqueue(mService.search(tag), callback, body -> body);
    }

    /**
     * Cancels the subscription; the callback gets true once the server accepted it.
     */
    public void downgradePlan(String uid, String membershipId, IWebApiCallback<Boolean> callback) {
        enqueue(mService.downgrade(uid, membershipId), callback, body -> true);
    }

    /**
     * Counts one view of another user's model. The reply is not needed.
     */
    public void logModelView(String shortId, String ownerId, String modelId) {
        enqueue(mService.log(shortId, ownerId, modelId), null, body -> body);
    }

    /**
     * Decodes a stock number through the inbound inventory of the user's account.
     */
    public void gloDecode(String uid, String stockNumber, IWebApiCallback<DecodedModel> callback) {
        HashMap<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("stock_number", stockNumber);
        decode(data, callback, body -> body);
    }

    /**
     * Decodes a VIN through the same inventory decode. Its specifications are keyed like the
     * decoder's variables, so they fill both the decoded values and the specs map; no
     * specifications give a null result.
     */
    public void decodeVin(String vin, IWebApiCallback<ResultVINDecoder> callback) {
        HashMap<String, String> data = new HashMap<>();
        data.put("uid", AuthRef.getInstance().getUserId());
        data.put("vin", vin);
        decode(data, callback, body -> {
            if (body == null || body.getSpecifications() == null) return null;
            Gson gson = new Gson();
            ResultVINDecoder result = new ResultVINDecoder();
            result.getResults().add(gson.fromJson(gson.toJson(body.getSpecifications()), VinDecoded.class));
            result.setMapData(body.getSpecifications());
            return result;
        });
    }

    /**
     * The decode endpoint wants the signed-in user's ID token as a bearer token.
     */
    private <R> void decode(HashMap<String, String> data, IWebApiCallback<R> callback,
                            Function<DecodedModel, R> convert) {
        AuthRef.getInstance().getToken(task -> {
            if (!task.isSuccessful()) {
                callback.onFailure(task.getException() == null ? "No token" : task.getException().getMessage());
                return;
            }
            String token = ((GetTokenResult) task.getResult()).getToken();
            enqueue(mService.gloDecode("Bearer " + token, data), callback, convert);
        });
    }

    /**
     * A reply outside 2xx counts as a failure. A null callback only sends the call.
     */
    private <T, R> void enqueue(Call<T> call, IWebApiCallback<R> callback, Function<T, R> convert) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                if (callback == null) return;
                if (response.isSuccessful()) {
                    callback.onSuccess(convert.apply(response.body()));
                } else {
                    callback.onFailure(response.message());
                }
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                if (callback != null) callback.onFailure(t.getMessage());
            }
        });
    }
}
