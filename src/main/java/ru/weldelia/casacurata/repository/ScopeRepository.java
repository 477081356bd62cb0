package ru.weldelia.casacurata.repository;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.weldelia.casacurata.api.RestClient;
import ru.weldelia.casacurata.helper.CrashLogHelper;

/**
 * The scopes of activity of the service, kept for the process. reloadData replaces them with a
 * fresh list; a failed load keeps the old one and is only logged.
 */
public class ScopeRepository {

    private static ScopeRepository instance;

    public static ScopeRepository current() {
        if (instance == null) {
            instance = new ScopeRepository();
        }
        return instance;
    }

    private ArrayList<String> scopes = new ArrayList<>();

    public ArrayList<String> getAllData() {
        return new ArrayList<>(scopes);
    }

    public void reloadData() {
        RestClient.apiInterface.scopes().enqueue(new Callback<ArrayList<String>>() {
            @Override
            public void onResponse(Call<ArrayList<String>> call, Response<ArrayList<String>> response) {
                if (response.code() == 200 && response.body() != null) {
                    scopes = response.body();
                } else {
                    CrashLogHelper.logException(new Exception("scopes: HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<ArrayList<String>> call, Throwable t) {
                CrashLogHelper.logException(new Exception("scopes", t));
            }
        });
    }
}
