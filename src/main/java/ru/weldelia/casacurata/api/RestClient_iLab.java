/*
 * Built on first use of the class with RestClient's shared setup.
 */
package ru.weldelia.casacurata.api;

import ru.weldelia.casacurata.R;

public class RestClient_iLab {

    public static ApiInterface_iLab apiInterface = RestClient.build(R.string.ilab_api_url).create(ApiInterface_iLab.class);
}
