/*
 * Fetches a list of AllAppsPojo records through WebService's Retrofit service and returns it as
 * LiveData, showing a toast instead of requesting when no active network is found.
 */
package com.belrovio.network

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.MyApplication
import com.belrovio.network.pojo.AllAppsPojo
import net.idik.lib.cipher.so.CipherClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiCall {

    companion object {
        /**
         * NONE mode does no locking, so first accesses from several threads at once may each build
         * their own ApiCall.
         */
        val instance: ApiCall by lazy(LazyThreadSafetyMode.NONE) {

            ApiCall()
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nwInfo = cm.activeNetworkInfo
        // True whenever any active network exists, without checking that it actually reaches the
        // internet.
        return nwInfo != null
    }

    fun getAllApps(): LiveData<List<AllAppsPojo>> {
        val mutableLiveData = MutableLiveData<List<AllAppsPojo>>()
        //If Internet
        if (isNetworkAvailable(MyApplication.instance())) {
            val url: String = CipherClient.getCommonInHouseAdDomain()+"topapps2"
            val call = WebService.instance.service.getAllApps(url)
            call.enqueue(object : Callback<List<AllAppsPojo>> {
                override fun onResponse(call: Call<List<AllAppsPojo>>, response: Response<List<AllAppsPojo>>) {
                    // A non-success response has a null body, so observers then receive null
                    // rather than a list.
                    mutableLiveData.value = response.body()
                }

                override fun onFailure(call: Call<List<AllAppsPojo>>, t: Throwable) {
                }
            })
        } else {
            Toast.makeText(
                MyApplication.instance(),
                "Please Check Your Internet",
                Toast.LENGTH_LONG
            ).show()
        }
        // Returned at once, before any value arrives; on request failure or with no network it
        // never receives a value.
        return mutableLiveData
    }
}
