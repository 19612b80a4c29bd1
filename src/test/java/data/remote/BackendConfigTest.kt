/*
 * buildBackendUrl joins a path onto BACKEND_BASE_URL, with or without a leading slash, and refuses
 * any other scheme, host or port. buildDownloadUrl also accepts HTTPS links on other hosts but
 * refuses plain http, the development base URL and links that carry credentials.
 */
package data.remote

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class BackendConfigTest {
    @Test
    fun `buildBackendUrl joins relative paths and refuses anything outside the backend`() {
        assertEquals("$BACKEND_BASE_URL/api/v1/cart/checkout", buildBackendUrl("api/v1/cart/checkout"))
        assertEquals("$BACKEND_BASE_URL/environment", buildBackendUrl("/environment"))
        // The rejected inputs are: a protocol-relative host, a backslash in the path, the file
        // scheme, plain http on the backend host, another host, and the backend host on port 8443.
        listOf(
            "//evil.example/api", "/api\\files", "file:///etc/passwd", "http://backend.example/api",
            "https://evil.example/api", "https://backend.example:8443/api",
        ).forEach { assertFailsWith<IllegalArgumentException>(it) { buildBackendUrl(it) } }
    }

    @Test
    fun `buildDownloadUrl accepts foreign https links but not http or the other environment`() {
        assertEquals("https://cdn.example/f.bin", buildDownloadUrl("https://cdn.example/f.bin"))
        assertEquals("$BACKEND_BASE_URL/api/v1/files/1/download", buildDownloadUrl("/api/v1/files/1/download"))
        listOf("http://cdn.example/f.bin", "${AppEnvironment.DEVELOPMENT_API_BASE_URL}/f.bin", "https://u:p@cdn.example/f")
            .forEach { assertFailsWith<IllegalArgumentException>(it) { buildDownloadUrl(it) } }
    }
}
