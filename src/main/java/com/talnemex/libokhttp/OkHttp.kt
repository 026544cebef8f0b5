/*
 * Hands out one shared OkHttpClient, built on first use.
 */
package com.talnemex.libokhttp

import okhttp3.OkHttpClient

object OkHttp {

    private val client by lazy { OkHttpClient() }

    fun getDefaultOkHttpClient(): OkHttpClient = client
}
