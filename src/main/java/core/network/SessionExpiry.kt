/*
 * Holds the latest expired session token as observable state; notifyExpired records it and clear
 * resets it to null.
 */
package core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

const val SESSION_EXPIRED_MESSAGE = "Your session has expired. Please sign in again to continue."

object SessionExpiry {
    private val state = MutableStateFlow<ExpiredSession?>(null)

    val expiredSession: StateFlow<ExpiredSession?> = state.asStateFlow()

    fun notifyExpired(token: String) {
        if (token.isBlank()) return
        // Keeps the existing object when it matches the token, so repeated notices for one token
        // emit nothing new.
        state.update { existing -> if (existing?.matches(token) == true) existing else ExpiredSession(token) }
    }

    fun clear() {
        state.value = null
    }
}
