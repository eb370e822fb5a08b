package com.brinorel.lifecompanion.android.viewmodel

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod

/**
 * Applies GET method to a Ktor request builder.
 */
private class GetMethodRequestConfig : (HttpRequestBuilder) -> Unit {
    /**
     * Replaces any previously set method; later configuration steps can still override it.
     */
    override fun invoke(request: HttpRequestBuilder) {
        request.method = HttpMethod.Get
    }
}
