/*
 * Builds a Retrofit service whose base URL is read from SharedPrefUtils.baseUrl at every call, so
 * a changed address applies to services built afterwards.
 */
package com.obdaren.dmapp.Utils

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds a Retrofit service on the app's API, as the screens do by hand.
 */
object ApiClient {

    fun <T> buildService(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(SharedPrefUtils.baseUrl + "/appapi/api/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(service)
}
