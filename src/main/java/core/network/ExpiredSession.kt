package core.network

/** Records an expired session token so that matching credentials can be recognized. */
class ExpiredSession(private val token: String) {
    /**
     * A blank current token never matches, even when the recorded token is also blank.
     */
    fun matches(currentToken: String): Boolean = currentToken.isNotBlank() && token == currentToken
}
