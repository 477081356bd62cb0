/*
 * Declares the one endpoint of the promotions service; RestClient_iLab builds its client on a
 * separate base URL.
 */
package ru.weldelia.casacurata.api;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import ru.weldelia.casacurata.data.result.GetPromoResult;

/**
 * The promotions service (ilab_api_url).
 */
public interface ApiInterface_iLab {

    @POST("getPromotions")
    Call<GetPromoResult> getPromotions(@Body HashMap<String, Object> body);
}
