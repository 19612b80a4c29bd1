package core.network

/** Non-secret categories of backend connection failures. */
enum class ConnectionFailure {
    /**
     * Kept free of secrets so these categories can be shown or logged.
     */
    BACKEND_TIMEOUT,
    BACKEND_UNAVAILABLE,
    CONNECTION_FAILED,
}
