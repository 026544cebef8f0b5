/*
 * The device list is fetched over HTTP and parsed with Gson into the data classes below. init must
 * run before get. A failed request stores nothing, so the next get tries again.
 */
package com.talnemex.cache

import android.content.Context
import com.google.gson.Gson
import com.talnemex.libokhttp.OkHttp
import com.talnemex.smartphone.R
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.Request
import java.io.IOException

data class Devices(val data: List<DeviceItem>?)

data class DeviceItem(val device: Device)

/**
 * Nullable because Gson leaves an absent field null, as for a device object without
 * remote_supported.
 */
data class Device(val remote_supported: Boolean?)

/** The device list from devices_url, fetched once and then kept. */
object DevicesCache {

    private lateinit var context: Context
    @Volatile
    private var devices: Devices? = null

    fun init(context: Context) {
        this.context = context
        // Clearing here makes the first get after any init fetch again.
        devices = null
    }

    /**
     * The cache is checked when get() is called, not when the Single is subscribed. A Single taken
     * before the first fetch succeeds still goes to the network.
     */
    fun get(): Single<Devices> = devices?.let { Single.just(it) } ?: Single.fromCallable {
        val request = Request.Builder().url(context.getString(R.string.devices_url)).build()
        OkHttp.getDefaultOkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("devices: HTTP " + response.code())
            Gson().fromJson(response.body()!!.string(), Devices::class.java)
        }
    }.doOnSuccess { devices = it }.subscribeOn(Schedulers.io())
}
