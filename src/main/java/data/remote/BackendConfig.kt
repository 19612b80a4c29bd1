/*
 * Checks backend and download URLs. Relative paths are joined onto the configured base URL, and
 * each result is checked before it is returned, so callers get either a string or an
 * IllegalArgumentException from require.
 */
package data.remote

import io.ktor.http.URLProtocol
import io.ktor.http.Url

val BACKEND_BASE_URL: String = AppEnvironment.API_BASE_URL

/**
 * Passes only an HTTPS URL on the base URL's host (case-insensitive) and port, with no user,
 * password or fragment. Ktor falls back to the protocol's default port, so an explicit :443 still
 * matches.
 */
fun requireBackendOrigin(url: Url) {
    val expected = Url(BACKEND_BASE_URL)
    val valid = url.protocol == URLProtocol.HTTPS &&
        url.host.equals(expected.host, ignoreCase = true) &&
        url.port == expected.port &&
        url.user.isNullOrEmpty() &&
        url.password.isNullOrEmpty() &&
        url.fragment.isEmpty()
    require(valid) { "Backend request rejected: URL does not belong to the selected production environment." }
}

fun buildBackendUrl(path: String): String {
    require(!path.startsWith("//") && '\\' !in path) { "Invalid backend path." }
    // Any other scheme (e.g. "file:", "ftp:") is refused before building the URL.
    require(!Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(path) ||
        path.startsWith("https://") || path.startsWith("http://")) {
        "Only HTTPS URLs or relative API paths are supported."
    }
    val normalizedPath = if (path.startsWith("http://") || path.startsWith("https://")) path
    else "${BACKEND_BASE_URL.trimEnd('/')}${if (path.startsWith("/")) path else "/$path"}"
    requireBackendOrigin(Url(normalizedPath))
    return normalizedPath
}

fun buildDownloadUrl(path: String): String {
    if (!path.startsWith("https://") && !path.startsWith("http://")) return buildBackendUrl(path)
    val url = Url(path)
    // Absolute download URLs may use any HTTPS host except the API host of the other environment,
    // which here is the development host because ENVIRONMENT is "production".
    val crossEnvHost = if (AppEnvironment.isDevelopment) Url(AppEnvironment.PRODUCTION_API_BASE_URL).host
        else Url(AppEnvironment.DEVELOPMENT_API_BASE_URL).host
    val valid = url.protocol == URLProtocol.HTTPS &&
        url.user.isNullOrEmpty() &&
        url.password.isNullOrEmpty() &&
        url.fragment.isEmpty() &&
        !url.host.equals(crossEnvHost, ignoreCase = true)
    require(valid) { "Download rejected: HTTPS and an environment-compatible download origin are required." }
    return path
}
