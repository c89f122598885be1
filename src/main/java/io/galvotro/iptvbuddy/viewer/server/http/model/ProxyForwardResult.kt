package io.galvotro.iptvbuddy.viewer.server.http.model

/**
 * The upstream's answer to a forwarded request.
 */
class ProxyForwardResult(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: ByteArray?,
) {
    /** The upstream's Content-Type, looked up without regard to case. */
    val contentType: String?
        get() = headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
            ?.value?.firstOrNull()
}
