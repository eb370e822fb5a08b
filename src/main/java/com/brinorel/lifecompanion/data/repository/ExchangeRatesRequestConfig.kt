package com.brinorel.lifecompanion.data.repository

import io.github.jan.supabase.functions.FunctionRegion
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpMethod

/**
 * Sets up a POST with the caller's headers plus the region's x-region value.
 */
class ExchangeRatesRequestConfig(
    private val region: FunctionRegion,
    private val headers: Headers,
    private val fallbackRegion: FunctionRegion
) : Function1<HttpRequestBuilder, Unit> {
    override fun invoke(requestBuilder: HttpRequestBuilder) {
        requestBuilder.method = HttpMethod.Post
        requestBuilder.headers.appendAll(headers)
        // header() appends; the region then replaces the fallback value, so one x-region is sent.
        requestBuilder.header("x-region", fallbackRegion.value)
        requestBuilder.headers["x-region"] = region.value
    }
}
