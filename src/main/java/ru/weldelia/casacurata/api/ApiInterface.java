/*
 * Declares the Retrofit endpoints of the card service, which RestClient turns into a live client.
 * Each method returns a Call that the caller must enqueue or execute. POST bodies go out as JSON
 * through the Gson converter, built either from maps of field names to values or from
 * InterviewData.
 */
package ru.weldelia.casacurata.api;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.weldelia.casacurata.data.model.City;
import ru.weldelia.casacurata.data.model.EmptyResult;
import ru.weldelia.casacurata.data.model.InterviewData;
import ru.weldelia.casacurata.data.result.CheckResult;
import ru.weldelia.casacurata.data.result.GetCardInfoResult;
import ru.weldelia.casacurata.data.result.GetPollsResult;
import ru.weldelia.casacurata.data.result.RegisterResult;
import ru.weldelia.casacurata.data.result.UpdUserResult;
import ru.weldelia.casacurata.data.result.UserInfoResult;

/**
 * The card holders' service (api_url).
 */
public interface ApiInterface {

    /**
     * The caller chooses the map's keys; the reply gives a match flag and the card_guid.
     */
    @POST("checkClient")
    Call<CheckResult> checkClient(@Body HashMap<String, Object> body);

    @GET("getCardInfoByPhone")
    Call<GetCardInfoResult> getCardInfoByPhone(@Query("phone") String phone);

    @POST("registerClient")
    Call<RegisterResult> registerClient(@Body HashMap<String, Object> body);

    @GET("userInfo")
    Call<UserInfoResult> userInfo(@Query("card_guid") String cardGuid);

    @POST("updUser")
    Call<UpdUserResult> updUser(@Body HashMap<String, Object> body);

    /**
     * Sends a batch of collected answers; the reply body holds nothing the app reads.
     */
    @POST("questionnaireListTested")
    Call<EmptyResult> questionnaireListTested(@Body InterviewData body);

    /**
     * PollsFragment puts only card_guid in this body.
     */
    @POST("questionnaireList")
    Call<GetPollsResult> questionnaireList(@Body HashMap<String, Object> body);

    /**
     * Filled into CityRepository by reloadData at launch.
     */
    @GET("cities")
    Call<ArrayList<City>> cities();

    @GET("scopes")
    Call<ArrayList<String>> scopes();
}
