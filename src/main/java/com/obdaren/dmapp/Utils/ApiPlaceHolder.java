/*
 * Declares the server calls as Retrofit POSTs. Each one sends a Gson JsonObject body and returns
 * the raw ResponseBody, so every caller parses the reply text itself. Each call's relative path
 * matches its method name, and the tests' mock server routes requests by that last path segment.
 * Paths are resolved against the base URL that ApiClient builds.
 */
package com.obdaren.dmapp.Utils;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The app's server API: each call posts a JSON body and answers JSON, read by the screens.
 */
public interface ApiPlaceHolder {

    @POST("checkUserAccount")
    Call<ResponseBody> checkUserAccount(@Body JsonObject body);

    @POST("walletHistory")
    Call<ResponseBody> walletHistory(@Body JsonObject body);

    @POST("ResetPass")
    Call<ResponseBody> ResetPass(@Body JsonObject body);

    @POST("getUserOrderID")
    Call<ResponseBody> getUserOrderID(@Body JsonObject body);

    @POST("getUserOrderIDStatus")
    Call<ResponseBody> getUserOrderIDStatus(@Body JsonObject body);

    @POST("addPoint")
    Call<ResponseBody> addPoint(@Body JsonObject body);

    @POST("paymentofflinemsg")
    Call<ResponseBody> paymentofflinemsg(@Body JsonObject body);

    @POST("suggestPoints")
    Call<ResponseBody> suggestPoints(@Body JsonObject body);

    @POST("submitGalidesawarMultipleBid")
    Call<ResponseBody> submitGalidesawarMultipleBid(@Body JsonObject body);

    @POST("submitStarlineMultipleBid")
    Call<ResponseBody> submitStarlineMultipleBid(@Body JsonObject body);
}
