/*
 * Wraps one Retrofit client for the backend. Gson turns JSON answers into AllAppsPojo and
 * UploadRes. Every call passes its full address through @Url, so the base from
 * CipherClient.getMyPath only fills the base URL that Retrofit requires. Callbacks are posted to
 * the main looper, so they may touch views directly.
 */
package com.belrovio.network

import android.os.Handler
import android.os.Looper
import com.belrovio.network.pojo.AllAppsPojo
import com.insta3dprofile.utils.pojo.UploadRes
import net.idik.lib.cipher.so.CipherClient
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

class WebService {

    companion object {
        /**
         * Built on first access; every later caller gets the same WebService.
         */
        val instance: WebService by lazy(LazyThreadSafetyMode.NONE) {

            WebService()
        }
    }

    /** Every call takes its whole url; answers come on the main thread. */
    val service: Service = Retrofit.Builder()
        .baseUrl(CipherClient.getMyPath())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Service::class.java)

    interface Service {
        @GET
        fun getAllApps(@Url url: String): Call<List<AllAppsPojo>>

        @Multipart
        @POST
        fun uploadImage(@Url url: String, @Part userfile: MultipartBody.Part): Call<UploadRes>

        /** Answers the mask of the uploaded image as a PNG. */
        @Multipart
        @POST
        fun createMask(
            @Url url: String,
            @Part("user_id") userId: RequestBody,
            @Part("model") model: RequestBody,
            @Part("bg") bg: RequestBody
        ): Call<ResponseBody>

        // Sends only the user id, as a single multipart part.
        @Multipart
        @POST
        fun removeMask(@Url url: String, @Part("user_id") userId: RequestBody): Call<ResponseBody>
    }
}
