package core.network

/** Thrown when the backend's environment or contract cannot be verified. */
class BackendVerificationException(message: String) : IllegalStateException(message)
