/*
 * Guards backend traffic by checking each outgoing request's origin and forcing a single
 * production environment header onto it. Requests under /api/ first go through an unauthenticated
 * environment probe. When credential headers are present, a second, authenticated probe also runs
 * and its contract fields are checked against the target path. The real request is sent only after
 * those checks pass, and its response must echo the environment header. A 401 on a credentialed
 * call that still carries the environment header reports the session as expired and aborts.
 */
package core.network

import data.remote.buildBackendUrl
import data.remote.requireBackendOrigin
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Protocol version the backend must report for the purchase and edit contracts. */
private const val EXPECTED_BACKEND_PROTOCOL = "1"

/** Marks every outgoing request with its intended environment. */
private const val ENVIRONMENT_HEADER = "X-ZTune-Environment"

/** Credential headers withheld until the backend environment is verified. */
private val tokenHeaders = listOf(
    "Authorization", "X-Access-Token", "X-Auth-Token", "Access-Token", "X-ZTune-Token", "X-ZTune-Access-Token",
)

/**
 * Enforces strict endpoint isolation while sending no user credential until
 * the backend environment is proven.
 */
fun HttpClient.enforceBackendEnvironment(): HttpClient = apply {
    // Every request sent through this client passes through this interceptor, so the origin check
    // below applies to all paths, not only /api/ ones.
    plugin(HttpSend).intercept { request ->
        requireBackendOrigin(request.url.build())

        val expected = "production"
        // A caller may pre-set the header, but only to the same value; any other value fails
        // before anything is sent.
        request.headers[ENVIRONMENT_HEADER]?.let {
            require(it == expected) { "Backend request declares the wrong environment." }
        }
        // Removing the header before adding it leaves exactly one value, whether the caller set
        // one or not.
        request.headers.remove(ENVIRONMENT_HEADER)
        request.header(ENVIRONMENT_HEADER, expected)

        val path = request.url.build().encodedPath
        // Only paths starting with "/api/" are verified; for example "/environment" or "/api"
        // without the slash goes straight to the plain send at the end.
        if (path.startsWith("/api/")) {
            // This first probe carries no credential headers, so no token leaves the client before
            // the backend proves its environment.
            val bootstrap = execute(
                HttpRequestBuilder().apply {
                    url(buildBackendUrl("/environment"))
                    method = HttpMethod.Get
                    header(ENVIRONMENT_HEADER, expected)
                },
            )
            val bootstrapBody = bootstrap.response.bodyAsText()
            verifyBackend(
                bootstrap.response.status.isSuccess() &&
                    identityMatches(bootstrapBody, expected) &&
                    bootstrap.response.headers[ENVIRONMENT_HEADER] == expected,
            ) {
                "Backend environment could not be verified. Expected $expected. No API request was sent; check the service configuration."
            }

            // Pairs keep the order of tokenHeaders, so if both Authorization and X-Auth-Token are
            // set, Authorization comes first and is the one reported on expiry.
            val tokens = tokenHeaders.mapNotNull { name ->
                request.headers[name]?.let { name to it }
            }
            // Without credentials, the contract-version checks below are skipped and the request
            // is sent after the bootstrap check alone.
            if (tokens.isNotEmpty()) {
                val identity = execute(
                    HttpRequestBuilder().apply {
                        url(buildBackendUrl("/api/environment"))
                        method = HttpMethod.Get
                        header(ENVIRONMENT_HEADER, expected)
                        tokens.forEach { (name, value) -> header(name, value) }
                    },
                )
                val identityBody = identity.response.bodyAsText()
                // A 401 counts as session expiry only when the response also confirms the
                // environment, and expireSession throws, so nothing after it runs in that case.
                if (identity.response.status == HttpStatusCode.Unauthorized &&
                    identity.response.headers[ENVIRONMENT_HEADER] == expected
                ) {
                    expireSession(tokens)
                }
                verifyBackend(
                    identity.response.status.isSuccess() &&
                        identityMatches(identityBody, expected) &&
                        identity.response.headers[ENVIRONMENT_HEADER] == expected,
                ) {
                    "We couldn't verify the connection to ZTune. Please try again in a moment. If this continues, contact support."
                }
                // Parsing here cannot fail on shape, because identityMatches has already required
                // the same body to be a JSON object.
                val contract = Json.parseToJsonElement(identityBody).jsonObject
                // Checkout requires the purchase protocol and billing policy 4; it is matched by
                // exact path, so no other cart path gets this check.
                if (path == "/api/v1/cart/checkout") {
                    verifyBackend(
                        contract["original_purchase_protocol_version"]?.jsonPrimitive
                            ?.content == EXPECTED_BACKEND_PROTOCOL &&
                            contract["billing_policy_version"]?.jsonPrimitive?.content == "4",
                    ) {
                        "Backend purchase pricing or receipt recovery contract is incompatible. No purchase request was sent."
                    }
                }
                // Subscription, edit and pricing paths additionally require the edit protocol and
                // the unified feature set.
                if (path == "/api/subscription/me" ||
                    path.startsWith("/api/edits/") ||
                    path.startsWith("/api/v1/pricing/")
                ) {
                    verifyBackend(
                        contract["edit_protocol_version"]?.jsonPrimitive?.content == EXPECTED_BACKEND_PROTOCOL &&
                            contract["billing_policy_version"]?.jsonPrimitive?.content == "4" &&
                            contract["feature_set"]?.jsonPrimitive?.content == "unified-editor-v1",
                    ) {
                        "Backend subscription/edit contract is incompatible. Required billing policy 4, edit protocol 1. No protected request was sent."
                    }
                }
            }

            // The original request is sent only here, after every applicable verification has
            // passed.
            execute(request).let { call ->
                if (tokens.isNotEmpty() &&
                    call.response.status == HttpStatusCode.Unauthorized &&
                    call.response.headers[ENVIRONMENT_HEADER] == expected
                ) {
                    expireSession(tokens)
                }
                // This check runs after the request was sent, so a failure here does not mean the
                // server skipped the operation.
                verifyBackend(call.response.headers[ENVIRONMENT_HEADER] == expected) {
                    "Backend response environment was not confirmed. The operation may have reached the server; reconcile its existing operation ID before retrying."
                }
                call
            }
        } else {
            execute(request)
        }
    }
}

/** Reports the first credential's token as expired and aborts the request. */
private fun expireSession(credentials: List<Pair<String, String>>): Nothing {
    val value = credentials.first().second.trim()
    // For example, " bearer abc " trims to "bearer abc", the case-insensitive prefix matches, and
    // the seven-character prefix is dropped, leaving "abc".
    val token = if (value.startsWith("Bearer ", ignoreCase = true)) value.substring(7).trim() else value
    SessionExpiry.notifyExpired(token)
    throw SessionExpiredException()
}

/**
 * Any parse failure, non-object body or non-primitive field yields false rather than throwing.
 */
private fun identityMatches(body: String, expected: String): Boolean = runCatching {
    val identity = Json.parseToJsonElement(body).jsonObject
    // Accept only the public diagnostic contract.
    identity["environment"]?.jsonPrimitive?.content == expected &&
        identity["protocol_version"]?.jsonPrimitive?.content == "1"
}.getOrDefault(false)

/**
 * Being inline, the message lambda is evaluated only when the condition fails.
 */
private inline fun verifyBackend(condition: Boolean, message: () -> String) {
    if (!condition) throw BackendVerificationException(message())
}
