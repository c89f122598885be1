/*
 * Runs an embedded Ktor CIO server that takes a JSON ProxyRequest on POST /proxy, passes it to the
 * forwarder and sends the upstream status, headers and body back to the caller. The start and stop
 * methods share the engine field: start does nothing while an engine is set, and stop clears it so
 * that a later start builds a new server. Inside the server's module, JSON content negotiation and
 * CORS are installed before the routes, which also include a plain /health check.
 */
package io.galvotro.iptvbuddy.viewer.server.http

import io.galvotro.iptvbuddy.viewer.server.http.model.ProxyRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.options
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlin.reflect.typeOf

/**
 * Lightweight HTTP proxy that forwards arbitrary requests sent via a JSON payload.
 */
class HttpProxyServer(
    private val config: ProxyServerConfig,
    private val forwarder: HttpProxyForwarder = HttpProxyForwarder()
) {
    /**
     * Volatile so that a stop on another thread sees the engine that start stored, even while a
     * waiting start is still blocked.
     */
    @Volatile
    private var engine: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    fun start(wait: Boolean = false) {
        if (engine != null) return
        val server = embeddedServer(CIO, port = config.port, host = config.host) {
            installPlugins(config)
            configureRouting(forwarder)
        }
        // Set before a waiting start blocks, so stop can reach the server from another thread.
        engine = server
        try {
            server.start(wait)
        } catch (error: Exception) {
            // Clearing the field on failure lets start be called again; if it stayed set, the
            // guard at the top of start would skip every later call.
            engine = null
            throw error
        }
    }

    fun stop(gracePeriodMillis: Long = 1000, timeoutMillis: Long = 5000) {
        engine?.stop(gracePeriodMillis, timeoutMillis)
        // Cleared after the engine stops, so the next start creates a fresh server instead of
        // returning early.
        engine = null
    }

    private fun Application.installPlugins(serverConfig: ProxyServerConfig) {
        // The json() converter is what lets receiveNullable decode the POST body into a
        // ProxyRequest.
        install(ContentNegotiation) { json() }
        install(CORS) {
            allowMethod(HttpMethod.Get)
            allowMethod(HttpMethod.Post)
            allowMethod(HttpMethod.Put)
            allowMethod(HttpMethod.Delete)
            allowMethod(HttpMethod.Options)
            allowMethod(HttpMethod.Patch)
            allowMethod(HttpMethod.Head)
            allowHeader(HttpHeaders.ContentType)
            allowHeader(HttpHeaders.Authorization)
            // Without allowed origins no web page may call the proxy; callers that send no
            // Origin header are not affected.
            serverConfig.allowedOrigins.forEach { origin ->
                allowHost(origin, schemes = listOf("http", "https"))
            }
        }
    }

    private fun Application.configureRouting(proxyForwarder: HttpProxyForwarder) {
        routing {
            get("/health") {
                call.response.status(HttpStatusCode.OK)
                call.respond("OK")
            }
            route("/proxy") {
                // Answers OPTIONS on /proxy with status 200 and an empty body.
                options {
                    call.response.status(HttpStatusCode.OK)
                    call.respond("")
                }
                post {
                    // A null result is turned into CannotTransformContentToTypeException, which is
                    // not a SerializationException, so this catch does not handle it and the 400
                    // reply here covers only malformed JSON.
                    val request = try {
                        call.receiveNullable<ProxyRequest>()
                            ?: throw CannotTransformContentToTypeException(typeOf<ProxyRequest>())
                    } catch (ex: SerializationException) {
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond("Invalid proxy payload: ${ex.localizedMessage}")
                        return@post
                    }

                    // Maps failures to statuses: a ProxyValidationException gives 400, an
                    // IOException from reaching the upstream gives 502, and anything else gives
                    // 500; because ProxyValidationException is caught first, it wins even if it
                    // also matches a later type.
                    val result = try {
                        proxyForwarder.forward(request)
                    } catch (ex: ProxyValidationException) {
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(ex.message ?: "Invalid proxy request")
                        return@post
                    } catch (ex: IOException) {
                        call.response.status(HttpStatusCode.BadGateway)
                        call.respond("Failed to reach upstream host: ${ex.message}")
                        return@post
                    } catch (ex: Exception) {
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond("Unexpected proxy failure: ${ex.message}")
                        return@post
                    }

                    // Takes the upstream code as it is, for example 404 becomes NotFound, so the
                    // caller sees the upstream status and not a 200.
                    val status = HttpStatusCode.fromValue(result.statusCode)
                    val responseContentType = result.contentType?.let { ContentType.parse(it) }

                    // Skips Content-Type and Content-Length, which respondBytes sets from the
                    // body, and Transfer-Encoding, whose framing this server chooses.
                    // Access-Control-* headers are also skipped so that upstream CORS answers
                    // don't mix with this server's own.
                    result.headers.forEach { (headerName, values) ->
                        if (!headerName.equals(HttpHeaders.ContentType, ignoreCase = true) &&
                            !headerName.equals(HttpHeaders.ContentLength, ignoreCase = true) &&
                            !headerName.equals("Transfer-Encoding", ignoreCase = true) &&
                            !headerName.startsWith("Access-Control-", ignoreCase = true)
                        ) {
                            // Appends each value separately, so a multi-valued header such as
                            // Set-Cookie keeps all its entries.
                            values.forEach { value ->
                                call.response.headers.append(headerName, value)
                            }
                        }
                    }

                    val body = result.body
                    // With a null or empty body, only the status is sent, and the parsed content
                    // type is not used.
                    if (body == null || body.isEmpty()) {
                        call.respond(status)
                    } else if (responseContentType != null) {
                        call.respondBytes(body, responseContentType, status)
                    } else {
                        call.respondBytes(body, status = status)
                    }
                }
            }
        }
    }
}
