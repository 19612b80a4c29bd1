/*
 * Signals an expired session; fromThrowable maps it to UNAUTHORIZED with SESSION_EXPIRED_MESSAGE.
 */
package core.network

class SessionExpiredException : IllegalStateException(SESSION_EXPIRED_MESSAGE)
