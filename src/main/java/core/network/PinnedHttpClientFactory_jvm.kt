/*
 * Builds the JVM OkHttp clients: a pinned one with content negotiation, wrapped by
 * enforceBackendEnvironment, and an external one with only engine and timeout settings.
 */
package core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation

actual fun createPinnedHttpClient(): HttpClient =
    HttpClient(OkHttp) {
        // Redirects are not followed automatically, so a 3xx response is left for the caller.
        followRedirects = false
        engine { pinnedEngineConfig() }
        install(HttpTimeout) { pinnedTimeoutConfig() }
        install(ContentNegotiation) { pinnedContentNegotiationConfig() }
    }.enforceBackendEnvironment()

actual fun createExternalHttpClient(): HttpClient =
    HttpClient(OkHttp) {
        followRedirects = false
        engine { externalEngineConfig() }
        install(HttpTimeout) { externalTimeoutConfig() }
    }
