package io.galvotro.iptvbuddy.viewer.server.http.model

import kotlinx.serialization.Serializable

/**
 * JSON body of POST /proxy: the request to forward to [url].
 */
@Serializable
data class ProxyRequest(
    val url: String,
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
)
