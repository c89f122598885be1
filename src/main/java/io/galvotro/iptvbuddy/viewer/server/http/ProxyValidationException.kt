/*
 * Raised when a proxy request's URL or method fails validation.
 */
package io.galvotro.iptvbuddy.viewer.server.http

class ProxyValidationException(message: String) : IllegalArgumentException(message)
