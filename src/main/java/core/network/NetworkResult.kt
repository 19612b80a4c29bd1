package core.network

import core.error.AppError

/** Outcome of a network call: the value on success, otherwise the mapped AppError. */
sealed class NetworkResult<out T> {
    data class Success<out T>(val data: T) : NetworkResult<T>()
    /**
     * Nothing as the type lets one Error stand for a NetworkResult of any T.
     */
    data class Error(val error: AppError) : NetworkResult<Nothing>()
}
