package com.raltaro.radio

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends each request to Config.SERVER_URL when it is set, the original host becoming the first path
 * segment: https://stations.example/app/x.json.zip goes to <server>/stations.example/app/x.json.zip.
 * Requests already bound for that server pass unchanged.
 */
object ServerUrlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val server = Config.SERVER_URL?.toHttpUrlOrNull() ?: return chain.proceed(request)
        val url = request.url
        if (url.host == server.host && url.port == server.port) return chain.proceed(request)
        val local = server.newBuilder()
            .addPathSegment(url.host)
            .addEncodedPathSegments(url.encodedPath.removePrefix("/"))
            .encodedQuery(url.encodedQuery)
            .build()
        return chain.proceed(request.newBuilder().url(local).build())
    }
}
