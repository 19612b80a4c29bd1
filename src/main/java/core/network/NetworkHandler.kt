/*
 * Turns failures from network calls into AppError values that carry an error code and a
 * user-facing message. safeFetch runs a suspending block and returns Success with its value. For
 * any throwable other than cancellation, it maps the throwable through fromThrowable, logs the
 * result and returns Error. fromThrowable sorts exceptions by type and then by message text, and
 * passes HTTP statuses to fromStatusCode, which picks a code and message for each status.
 */
package core.network

import core.error.AppError
import core.error.AppErrorCode
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.util.concurrent.CancellationException

object NetworkHandler {
    suspend fun <T> safeFetch(block: suspend () -> T): NetworkResult<T> {
        return try {
            NetworkResult.Success(block())
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of turning into an
            // Error result, which the broader Throwable catch below would otherwise produce.
            throw cancelled
        } catch (throwable: Throwable) {
            val error = fromThrowable(throwable)
            ActionLogRepository.log(error)
            NetworkResult.Error(error)
        }
    }

    /**
     * Statuses not listed fall to UNKNOWN, since HttpStatusCode.fromValue still yields a value for
     * them; for example, 418 gives UNKNOWN, "Something went wrong." and statusCode 418.
     */
    fun fromStatusCode(statusCode: Int, technicalMessage: String? = null, overrideMessage: String? = null): AppError {
        val status = HttpStatusCode.fromValue(statusCode)
        val base = when (status) {
            HttpStatusCode.Unauthorized -> AppError(AppErrorCode.UNAUTHORIZED, "Session expired. Please log in again.")
            HttpStatusCode.Forbidden -> AppError(AppErrorCode.FORBIDDEN, "You don't have permission.")
            HttpStatusCode.NotFound -> AppError(AppErrorCode.NOT_FOUND, "Resource not found.")
            HttpStatusCode.TooManyRequests -> AppError(AppErrorCode.RATE_LIMITED, "Too many requests. Wait 30 seconds.")
            HttpStatusCode.InternalServerError,
            HttpStatusCode.BadGateway,
            HttpStatusCode.ServiceUnavailable,
            HttpStatusCode.GatewayTimeout -> AppError(AppErrorCode.SERVER_ERROR, "Server error. Try again soon.")
            else -> AppError(AppErrorCode.UNKNOWN, overrideMessage ?: "Something went wrong.")
        }
        // overrideMessage applies to every status, not only the fallback; for example, 401 with
        // SESSION_EXPIRED_MESSAGE keeps code UNAUTHORIZED but shows that text, and the raw
        // statusCode is always recorded.
        return base.copy(
            userMessage = overrideMessage ?: base.userMessage,
            technicalMessage = technicalMessage,
            statusCode = statusCode
        )
    }

    fun fromThrowable(throwable: Throwable): AppError {
        // Checked before the when so that callers other than safeFetch also get cancellation
        // rethrown rather than mapped.
        if (throwable is CancellationException) throw throwable
        // Branches are tried top to bottom and the first type match wins, so the session and
        // backend exceptions are handled before the generic HTTP and IOException cases.
        return when (throwable) {
            is SessionExpiredException -> fromStatusCode(
                statusCode = HttpStatusCode.Unauthorized.value,
                overrideMessage = SESSION_EXPIRED_MESSAGE
            )
            is BackendVerificationException -> AppError(
                errorCode = AppErrorCode.NETWORK_ERROR,
                userMessage = throwable.message ?: "Unable to connect to ZTune. Please try again."
            )
            is HttpRequestTimeoutException -> AppError(AppErrorCode.NETWORK_TIMEOUT, "Connection timed out. Retrying...", throwable.message)
            is ResponseException -> fromStatusCode(throwable.response.status.value, throwable.message)
            is ClientRequestException -> fromStatusCode(throwable.response.status.value, throwable.message)
            is RedirectResponseException -> fromStatusCode(throwable.response.status.value, throwable.message)
            is ServerResponseException -> fromStatusCode(throwable.response.status.value, throwable.message)
            is IOException -> {
                // A null message becomes empty, which matches no keyword and lands on the
                // NETWORK_ERROR fallback.
                val detail = throwable.message.orEmpty()
                val lower = detail.lowercase()
                // Classified by message text: storage failures first, then timeouts, then name lookup failures.
                when {
                    // A message such as "Permission denied (timeout)" counts as a storage error,
                    // because this test runs before the timeout check.
                    lower.contains("access is denied") ||
                        lower.contains("access denied") ||
                        lower.contains("permission denied") ||
                        lower.contains("unable to save") ||
                        lower.contains("unable to create downloads directory") ||
                        lower.contains("security manager denied file access") ->
                        AppError(
                            errorCode = AppErrorCode.STORAGE_ERROR,
                            userMessage = "Unable to save the file. Check folder permissions.",
                            technicalMessage = detail
                        )
                    lower.contains("timeout") ->
                        AppError(AppErrorCode.NETWORK_TIMEOUT, "Connection timed out. Retrying...", detail)
                    // These are plain substring tests; for example, "No address associated with
                    // hostname" lowercases to match "no address" and maps to NO_INTERNET.
                    lower.contains("unresolved") || lower.contains("dns") || lower.contains("no address") ->
                        AppError(AppErrorCode.NO_INTERNET, "No internet connection.", detail)
                    else -> AppError(AppErrorCode.NETWORK_ERROR, "Connection lost.", detail)
                }
            }
            else -> AppError(
                errorCode = if (throwable.message?.lowercase()?.contains("timeout") == true) {
                    // The code and the message both depend on the same "timeout" test, so they
                    // stay paired; a null message yields UNKNOWN and the generic text.
                    AppErrorCode.NETWORK_TIMEOUT
                } else {
                    AppErrorCode.UNKNOWN
                },
                userMessage = if ((throwable.message ?: "").lowercase().contains("timeout")) {
                    "Connection timed out. Retrying..."
                } else {
                    "Something went wrong."
                },
                technicalMessage = throwable.message
            )
        }
    }
}
