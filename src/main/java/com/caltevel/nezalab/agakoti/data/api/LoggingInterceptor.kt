/*
 * An OkHttp interceptor that logs each request's method and URL, logs and rethrows any failure,
 * and logs the response code with a short preview of the body.
 */
package com.caltevel.nezalab.agakoti.data.api

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

private class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.i("AgakotiApi", "→ ${request.method} ${request.url}")
        val response =
            try {
                chain.proceed(request)
            } catch (failure: Throwable) {
                Log.e("AgakotiApi", "✗ ${request.url}: ${failure.message}", failure)
                throw failure
            }
        // peekBody copies at most 8192 bytes without consuming the response, so later readers
        // still get the full body.
        val body = response.peekBody(8192).string()
        Log.i("AgakotiApi", "← ${response.code} ${request.url} body=${body.take(800)}")
        return response
    }
}
