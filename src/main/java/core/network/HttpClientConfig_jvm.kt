package core.network

import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** The engine keeps redirects off as well, so neither layer follows one. */
internal fun OkHttpConfig.pinnedEngineConfig() {
    config {
        // Both are off: OkHttp's followSslRedirects separately governs redirects between HTTP and
        // HTTPS.
        followRedirects(false)
        followSslRedirects(false)
    }
}

/**
 * Download links use the same no-redirect engine settings.
 */
internal fun OkHttpConfig.externalEngineConfig() = pinnedEngineConfig()

internal fun HttpTimeoutConfig.pinnedTimeoutConfig() {
    connectTimeoutMillis = 10_000L
    requestTimeoutMillis = 30_000L
}

/** File downloads get more time than API calls. */
internal fun HttpTimeoutConfig.externalTimeoutConfig() {
    connectTimeoutMillis = 15_000L
    // 300 000 ms is five minutes for a whole download, against 30 s for API calls.
    requestTimeoutMillis = 300_000L
}

/** Backend bodies are JSON; fields the client does not know are ignored. */
internal fun ContentNegotiationConfig.pinnedContentNegotiationConfig() {
    json(Json { ignoreUnknownKeys = true })
}
