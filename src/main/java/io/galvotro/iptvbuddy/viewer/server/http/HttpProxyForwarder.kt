/*
 * Relays a ProxyRequest to its target URL over HttpURLConnection on the given dispatcher and
 * returns status, headers and the fully buffered body. forward first runs validateRequest, then
 * opens the connection, copies headers except Content-Length and Host, writes a UTF-8 body only
 * for methods allowsRequestBody accepts, and reads the reply through getResponseStream. The
 * connection is disconnected in a finally block whether or not the exchange fails.
 */
package io.galvotro.iptvbuddy.viewer.server.http

import io.galvotro.iptvbuddy.viewer.server.http.model.ProxyForwardResult
import io.galvotro.iptvbuddy.viewer.server.http.model.ProxyRequest
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Forwards HTTP requests to their target URL using [HttpURLConnection].
 */
class HttpProxyForwarder(
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 15_000,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Compared with the uppercased method, so "get" passes as "GET".
     */
    private val supportedMethods = setOf(
        "GET",
        "POST",
        "PUT",
        "DELETE",
        "PATCH",
        "OPTIONS",
        "HEAD",
    )

    suspend fun forward(request: ProxyRequest): ProxyForwardResult = withContext(dispatcher) {
        validateRequest(request)

        val method = request.method.uppercase()
        val targetUri = try {
            URI.create(request.url)
        } catch (illegalArgument: IllegalArgumentException) {
            // Validation only checked the scheme prefix, so malformed URLs surface here as
            // ProxyValidationException too.
            throw ProxyValidationException("Invalid URL: ${illegalArgument.message}")
        }

        val connection = (targetUri.toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = this@HttpProxyForwarder.connectTimeoutMillis
            readTimeout = this@HttpProxyForwarder.readTimeoutMillis
            useCaches = false
            instanceFollowRedirects = true
            doInput = true
        }

        try {
            // Both describe the incoming request; the connection derives them from the target URL
            // and the fixed-length payload.
            val forwardedHeaders = request.headers
                .filterKeys { key ->
                    !key.equals("Content-Length", ignoreCase = true) &&
                        !key.equals("Host", ignoreCase = true)
                }

            forwardedHeaders.forEach { (name, value) ->
                connection.setRequestProperty(name, value)
            }

            val body = request.body
            if (allowsRequestBody(method) && body != null) {
                // Fixed-length mode needs the byte count: "é" is one char but two UTF-8 bytes.
                val payload = body.toByteArray(StandardCharsets.UTF_8)
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { stream ->
                    stream.write(payload)
                }
            }

            // Reading responseCode sends the request and waits for the reply.
            val status = connection.responseCode
            // The status line is stored under a null key, which is dropped here.
            val responseHeaders = connection.headerFields
                .filterKeys { it != null }

            val bodyStream = getResponseStream(connection, status)
            val responseBytes = bodyStream.use { it.readBytes() }
            ProxyForwardResult(
                statusCode = status,
                headers = responseHeaders,
                body = responseBytes,
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun validateRequest(request: ProxyRequest) {
        val trimmedUrl = request.url.trim()
        // Checked on the trimmed string, while forward parses the untrimmed URL.
        if (!(trimmedUrl.startsWith("http://") || trimmedUrl.startsWith("https://"))) {
            throw ProxyValidationException("Invalid URL: must start with http:// or https://")
        }
        val method = request.method
        if (method.isBlank()) {
            throw ProxyValidationException("HTTP method must not be empty")
        }
        val normalized = method.uppercase()
        if (normalized !in supportedMethods) {
            throw ProxyValidationException("Unsupported HTTP method: $normalized")
        }
    }

    /**
     * GET, HEAD and OPTIONS send no body even when request.body is set.
     */
    private fun allowsRequestBody(method: String): Boolean = when (method) {
        "PUT", "POST", "PATCH", "DELETE" -> true
        else -> false
    }

    // Falls back to an empty stream when the connection provides none.
    private fun getResponseStream(connection: HttpURLConnection, statusCode: Int) = try {
        // For status >= 400 inputStream throws, so errorStream is read instead; it may be null,
        // which becomes an empty stream.
        if (statusCode >= 400) connection.errorStream else connection.inputStream
    } catch (ioException: IOException) {
        null
    } ?: ByteArrayInputStream(ByteArray(0))
}
