/*
 * Builds the app's single Retrofit client on Environment.apiBaseUrl, with Gson conversion and
 * RxJava3 adapters. Its OkHttp interceptor runs on every call made through the services that
 * create returns.
 */
package com.vallelix.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.vallelix.Environment
import com.vallelix.module.data.model.error.ApiError
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit client of the app, on Environment.apiBaseUrl. An error answer that names an
 * ApiError code ({"code": "ALREADY_MEMBER"}) fails the call with that ApiError.
 */
class ApiClient(environment: Environment, private val gson: Gson) {
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // Only non-2xx responses are inspected. peekBody reads up to 4096 bytes without
            // consuming the body, and any failure to find a string code yields null.
            if (!response.isSuccessful) {
                val code = runCatching {
                    gson.fromJson(response.peekBody(4096).string(), JsonObject::class.java).get("code").asString
                }.getOrNull()
                // Code names must match exactly. An unknown or null code returns the response
                // unchanged, while a known one closes the response before throwing.
                ApiError.Code.values().firstOrNull { it.name == code }?.let {
                    response.close()
                    throw ApiError(it)
                }
            }
            response
        }
        .build()

    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(environment.apiBaseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build()

    inline fun <reified T> create(): T = retrofit.create(T::class.java)
}
