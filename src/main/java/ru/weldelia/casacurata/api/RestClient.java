package ru.weldelia.casacurata.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;

public class RestClient {

    public static ApiInterface apiInterface = build(R.string.api_url).create(ApiInterface.class);

    /**
     * Retrofit with the Gson converter on the base URL of the given string resource. Callbacks run
     * on the main thread, as Retrofit does by itself on a device.
     */
    static Retrofit build(int baseUrlId) {
        return new Retrofit.Builder()
                .baseUrl(MainApplication.context.getString(baseUrlId))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                })
                .build();
    }
}
