/*
 * Holds one lazily created instance per process with the last city list received. reloadData
 * starts an asynchronous fetch whose callback swaps in the new list. Until the first reply
 * arrives, readers see an empty list.
 */
package ru.weldelia.casacurata.repository;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.weldelia.casacurata.api.RestClient;
import ru.weldelia.casacurata.data.model.City;
import ru.weldelia.casacurata.helper.CrashLogHelper;

/**
 * The cities of the service, kept for the process. reloadData replaces them with a fresh list; a
 * failed load keeps the old one and is only logged.
 */
public class CityRepository {

    private static CityRepository instance;

    /**
     * Creates the instance on first call without locking; the callbacks that write the list run on
     * the main thread through RestClient.
     */
    public static CityRepository current() {
        if (instance == null) {
            instance = new CityRepository();
        }
        return instance;
    }

    private ArrayList<City> cities = new ArrayList<>();

    /**
     * Returns the live list; a later reload replaces the field, so a caller holding the old list
     * does not see the new cities.
     */
    public ArrayList<City> getCities() {
        return cities;
    }

    /**
     * Builds a new list of names in the service's order; it is empty before the first load.
     */
    public ArrayList<String> getAllData() {
        ArrayList<String> names = new ArrayList<>();
        for (City city : cities) {
            names.add(city.name);
        }
        return names;
    }

    public void reloadData() {
        RestClient.apiInterface.cities().enqueue(new Callback<ArrayList<City>>() {
            @Override
            public void onResponse(Call<ArrayList<City>> call, Response<ArrayList<City>> response) {
                if (response.code() == 200 && response.body() != null) {
                    cities = response.body();
                } else {
                    CrashLogHelper.logException(new Exception("cities: HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<ArrayList<City>> call, Throwable t) {
                CrashLogHelper.logException(new Exception("cities", t));
            }
        });
    }
}
