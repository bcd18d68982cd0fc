/*
 * Builds the HTTP stack from an ApiConfig: an OkHttp client with the configured timeouts in
 * seconds and a logging interceptor, wrapped in Retrofit with RxJava2 call adapters and Gson
 * conversion.
 */
package net.quasanor.prometheus.detexcore.device_event.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.TimeUnit

class ApiModule(config: ApiConfig) {
    private val interceptor = HttpLoggingInterceptor()
    private val mConfig : ApiConfig

    init {
        // At level NONE the interceptor logs nothing.
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        mConfig = config
    }

    fun getApi(): Api {
        return Api(apiInterface)
    }

    /**
     * Created on first access and then reused, so every Api from getApi shares one client and
     * service.
     */
    val apiInterface: ApiContract by lazy {

        val client = OkHttpClient().newBuilder()
                .connectTimeout(mConfig.connectTimeout.toLong(), TimeUnit.SECONDS)
                .readTimeout(mConfig.readTimeout.toLong(), TimeUnit.SECONDS)
                .writeTimeout(mConfig.writeTimeout.toLong(), TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build()

        Retrofit.Builder()
                .baseUrl(mConfig.baseAddress)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ApiContract::class.java)
    }

    /**
     * Shared with Api, so both use the same default Gson settings.
     */
    companion object {
        val gson: Gson = GsonBuilder()
            .create()
    }
}
