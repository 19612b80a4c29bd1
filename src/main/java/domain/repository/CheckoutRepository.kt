package domain.repository

import core.network.NetworkResult
import domain.model.CheckoutDownloadResult

/** Buys files from the backend and saves them to disk. */
interface CheckoutRepository {
    /**
     * Buys fileIds for userId and downloads them into saveDirectoryPath, or into the default
     * downloads folder when it is null. onProgress receives values from 0 to 1. A failed purchase
     * is retried under the same purchase id by calling again with the same cart.
     */
    suspend fun checkoutAndDownload(
        userId: Int,
        fileIds: List<Int>,
        authToken: String?,
        saveDirectoryPath: String?,
        onProgress: ((Float) -> Unit)?
    ): NetworkResult<CheckoutDownloadResult>
}
