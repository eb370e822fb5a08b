/*
 * Builds a POST to a backend function: copies the caller's headers, sets x-region, and attaches
 * the body encoded by the Functions plugin's serializer. An instance serves as the
 * HttpRequestBuilder lambda, run once per request.
 */
package com.brinorel.lifecompanion.data.repository

import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject

class CryptoPaymentRequestConfig(
    private val region: FunctionRegion,
    private val headers: Headers,
    private val fallbackRegion: FunctionRegion,
    private val functions: Functions,
    private val body: Any
) : Function1<HttpRequestBuilder, Unit> {
    /**
     * Opt-in is required because body and bodyType are assigned directly on the builder.
     */
    @OptIn(InternalAPI::class)
    override fun invoke(requestBuilder: HttpRequestBuilder) {
        requestBuilder.method = HttpMethod.Post
        requestBuilder.headers.appendAll(headers)
        requestBuilder.header("x-region", fallbackRegion.value)
        val serializer = functions.serializer
        // The body is encoded as if it were a JsonObject, whatever its runtime type.
        val encodedBody: Any? = serializer.encode(typeOf<JsonObject>(), body)
        if (encodedBody == null) {
            requestBuilder.body = NullBody
            requestBuilder.bodyType = TypeInfo(String::class, typeOf<String>())
        } else if (encodedBody is OutgoingContent) {
            requestBuilder.body = encodedBody
            // Ready-made content is sent as is, so no type info is given for conversion.
            requestBuilder.bodyType = null
        } else {
            requestBuilder.body = encodedBody
            // Other encoded values are tagged as String.
            requestBuilder.bodyType = TypeInfo(String::class, typeOf<String>())
        }
        // The region replaces the fallback value, so one x-region is sent.
        requestBuilder.headers["x-region"] = region.value
    }
}
