package core.error

/** Categories of failures shown to the user and written to the action log. */
enum class AppErrorCode {
    /**
     * The name is written into every action-log entry, so renaming a value changes the log text.
     */
    UNAUTHORIZED,
    FORBIDDEN,
    NOT_FOUND,
    RATE_LIMITED,
    SERVER_ERROR,
    UNKNOWN,
    NETWORK_ERROR,
    NETWORK_TIMEOUT,
    STORAGE_ERROR,
    NO_INTERNET,
}
