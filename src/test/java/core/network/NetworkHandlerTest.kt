/*
 * Pins down how NetworkHandler turns HTTP status codes and throwables into AppError values. It
 * also checks that safeFetch wraps a value as Success and turns a failure into an Error that is
 * written to the action log. Cancellation must come out of safeFetch as an exception and not as a
 * result.
 */
package core.network

import core.error.AppErrorCode
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.coroutines.cancellation.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class NetworkHandlerTest {
    @Test
    fun `status codes map to errors and an override replaces the message`() {
        val expected = mapOf(
            401 to AppErrorCode.UNAUTHORIZED, 403 to AppErrorCode.FORBIDDEN, 404 to AppErrorCode.NOT_FOUND,
            429 to AppErrorCode.RATE_LIMITED, 503 to AppErrorCode.SERVER_ERROR, 418 to AppErrorCode.UNKNOWN,
        )
        // Each mapped error must keep the status as statusCode and the detail as technicalMessage.
        // 418 stands for a status with no category of its own, which falls to UNKNOWN.
        expected.forEach { (status, code) ->
            val error = NetworkHandler.fromStatusCode(status, "detail")
            assertEquals(code, error.errorCode)
            assertEquals(status, error.statusCode)
            assertEquals("detail", error.technicalMessage)
        }
        assertEquals("Session expired. Please log in again.", NetworkHandler.fromStatusCode(401).userMessage)
        assertEquals("Something went wrong.", NetworkHandler.fromStatusCode(418).userMessage)
        // An override replaces only the user message; the category still comes from the status.
        val overridden = NetworkHandler.fromStatusCode(404, overrideMessage = "Gone.")
        assertEquals(AppErrorCode.NOT_FOUND to "Gone.", overridden.errorCode to overridden.userMessage)
    }

    @Test
    fun `io failures are sorted by their message`() {
        // "Access Denied while reading timeout" holds words of both kinds and must give
        // STORAGE_ERROR, so storage wording wins over timeout wording. The mixed case expects the
        // match to ignore case. A null message falls to NETWORK_ERROR.
        val expected = mapOf(
            "Unable to create downloads directory /x" to AppErrorCode.STORAGE_ERROR,
            "Access Denied while reading timeout" to AppErrorCode.STORAGE_ERROR,
            "dns timeout" to AppErrorCode.NETWORK_TIMEOUT,
            "Unresolved address backend.example" to AppErrorCode.NO_INTERNET,
            "Connection reset" to AppErrorCode.NETWORK_ERROR,
            null to AppErrorCode.NETWORK_ERROR,
        )
        expected.forEach { (message, code) ->
            assertEquals(code, NetworkHandler.fromThrowable(IOException(message)).errorCode, message)
        }
    }

    @Test
    fun `other throwables are timeouts only when their message says so`() {
        // A throwable that is not an IOException counts as a timeout only through its message.
        // With no message it is UNKNOWN, while SessionExpiredException maps to UNAUTHORIZED with
        // status 401.
        val timeout = NetworkHandler.fromThrowable(IllegalArgumentException("Read TIMEOUT"))
        assertEquals(AppErrorCode.NETWORK_TIMEOUT to "Connection timed out. Retrying...", timeout.errorCode to timeout.userMessage)
        val other = NetworkHandler.fromThrowable(IllegalArgumentException())
        assertEquals(AppErrorCode.UNKNOWN to "Something went wrong.", other.errorCode to other.userMessage)
        val expired = NetworkHandler.fromThrowable(SessionExpiredException())
        assertEquals(Triple(AppErrorCode.UNAUTHORIZED, SESSION_EXPIRED_MESSAGE, 401), Triple(expired.errorCode, expired.userMessage, expired.statusCode))
    }

    @Test
    fun `safeFetch logs a failure as an Error and rethrows cancellation`() = runBlocking {
        // "permission denied" sorts the IOException as STORAGE_ERROR, as in the table above.
        val result = NetworkHandler.safeFetch<Int> { throw IOException("permission denied for safe-fetch-test") }
        val error = (result as NetworkResult.Error).error
        assertEquals(AppErrorCode.STORAGE_ERROR, error.errorCode)
        // This is the path ActionLogRepository falls back to under the home folder, so the check
        // assumes LOCALAPPDATA is unset or blank.
        val log = Paths.get(System.getProperty("user.home"), ".local", "share", "ZuneTune", "action-log.txt")
        // ActionLogRepository.log writes "ERROR <code>: <userMessage>" followed by " |
        // <technicalMessage>", so the entry must contain this text.
        assertTrue(Files.readString(log).contains("STORAGE_ERROR: ${error.userMessage} | permission denied for safe-fetch-test"))
        assertEquals(NetworkResult.Success(7), NetworkHandler.safeFetch { 7 })
        // A CancellationException has to propagate, so that cancelling a coroutine is never turned
        // into an Error result.
        assertFailsWith<CancellationException> { NetworkHandler.safeFetch<Int> { throw CancellationException("stop") } }
        // runBlocking would otherwise return the exception from assertFailsWith, and a JUnit test
        // method must return nothing.
        Unit
    }
}
