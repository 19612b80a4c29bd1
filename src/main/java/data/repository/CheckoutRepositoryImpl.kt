package data.repository

import core.network.NetworkResult

import data.remote.CheckoutDownloadItem
import data.remote.CheckoutDownloadRepository
import data.remote.CheckoutSavedFile
import data.remote.CheckoutDownloadResult as RemoteCheckoutDownloadResult
import data.remote.CheckoutResponse as RemoteCheckoutResponse

import domain.model.CheckoutDownloadResult
import domain.model.CheckoutResponse
import domain.model.CheckoutDownloadItem as DomainCheckoutDownloadItem
import domain.model.CheckoutSavedFile as DomainCheckoutSavedFile
import domain.repository.CheckoutRepository

class CheckoutRepositoryImpl(
    private val remote: CheckoutDownloadRepository = CheckoutDownloadRepository()
) : CheckoutRepository {

    override suspend fun checkoutAndDownload(
        userId: Int,
        fileIds: List<Int>,
        authToken: String?,
        saveDirectoryPath: String?,
        onProgress: ((Float) -> Unit)?
    ): NetworkResult<CheckoutDownloadResult> {
        // The when has no else branch, so it must cover every NetworkResult case. The error is
        // rewrapped rather than returned as is, because the result's type parameter changes to the
        // domain type.
        return when (val result = remote.checkoutAndDownload(userId, fileIds, authToken, saveDirectoryPath, onProgress)) {
            is NetworkResult.Success -> NetworkResult.Success(result.data.toDomain())
            is NetworkResult.Error -> NetworkResult.Error(result.error)
        }
    }

    /**
     * Saved files are converted in their remote order, because map keeps element order.
     */
    private fun RemoteCheckoutDownloadResult.toDomain(): CheckoutDownloadResult = CheckoutDownloadResult(
        checkoutResponse = checkoutResponse.toDomain(),
        savedFiles = savedFiles.map { it.toDomain() }
    )

    /**
     * status and totalDeducted are copied directly; only the downloads list needs converting
     * element by element.
     */
    private fun RemoteCheckoutResponse.toDomain(): CheckoutResponse = CheckoutResponse(
        status = status,
        totalDeducted = totalDeducted,
        downloads = downloads.map { it.toDomain() }
    )

    private fun CheckoutDownloadItem.toDomain(): DomainCheckoutDownloadItem = DomainCheckoutDownloadItem(
        fileId = fileId,
        fileName = fileName,
        downloadUrl = downloadUrl
    )

    private fun CheckoutSavedFile.toDomain(): DomainCheckoutSavedFile = DomainCheckoutSavedFile(
        fileId = fileId,
        fileName = fileName
    )
}
