package core.error

/**
 * A failure as the user sees it: userMessage is meant for display, technicalMessage and the HTTP
 * statusCode, when known, for the action log.
 */
data class AppError(
    val errorCode: AppErrorCode,
    val userMessage: String,
    val technicalMessage: String? = null,
    val statusCode: Int? = null,
)
