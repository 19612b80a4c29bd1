/*
 * Buys a set of files and downloads them. It leases a purchase record, posts the checkout to the
 * backend, then fetches each returned download, checks its file name and saves it to disk.
 * Progress goes out through both a shared StateFlow and an optional per-call callback. The lease
 * is marked complete only after every file is saved. It is closed on every exit once acquired, and
 * failures come back as NetworkResult.Error rather than thrown, except cancellation.
 */
package data.remote

import core.error.AppError
import core.error.AppErrorCode
import core.network.ActionLogRepository
import core.network.NetworkHandler
import core.network.NetworkResult
import core.network.SharedHttpClient
import core.network.createExternalHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import storage.OriginalPurchaseLease
import storage.acquireOriginalPurchase
import storage.saveBinaryFileToDisk
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * The clients, endpoint and lease factory are injectable with defaults. Absolute http(s) download
 * URLs go to downloadHttpClient; backend calls and relative download paths go to httpClient.
 */
class CheckoutDownloadRepository internal constructor(
    private val httpClient: HttpClient = SharedHttpClient.client,
    private val downloadHttpClient: HttpClient = createExternalHttpClient(),
    private val checkoutEndpoint: String = "/api/v1/cart/checkout",
    private val acquirePurchase: (Int, List<Int>) -> OriginalPurchaseLease = { userId, fileIds ->
        acquireOriginalPurchase(userId, fileIds)
    }
) {
    // ignoreUnknownKeys lets checkout responses carry extra fields without failing decoding.
    private val json = Json { ignoreUnknownKeys = true }

    // Shared by all calls on this instance, so it keeps the last value between calls. Each failure
    // path resets it to 0.
    private val _downloadProgress = MutableStateFlow(0f)
    val downloadProgress: StateFlow<Float> = _downloadProgress.asStateFlow()

    suspend fun checkoutAndDownload(
        userId: Int,
        fileIds: List<Int>,
        authToken: String? = null,
        saveDirectoryPath: String? = null,
        onProgress: ((Float) -> Unit)? = null
    ): NetworkResult<CheckoutDownloadResult> = withContext(Dispatchers.IO) {
        // Kept outside the try so the finally block can close the lease. It stays null if
        // acquirePurchase itself throws, and then nothing is closed.
        var activePurchase: OriginalPurchaseLease? = null
        try {
            val purchase = acquirePurchase(userId, fileIds).also { activePurchase = it }
            logEvent("Checkout request start", "userId=$userId fileCount=${fileIds.size} endpoint=$checkoutEndpoint")
            emitProgress(0f, onProgress)

            // The ids are deduplicated and sorted before sending, so [5, 2, 5] is posted as [2,
            // 5]. The logged fileCount above still uses the raw list size, 3.
            val response = postCheckout(
                request = CheckoutRequest(
                    userId = userId,
                    fileIds = fileIds.distinct().sorted(),
                    purchaseId = purchase.purchaseId
                ),
                authToken = authToken
            )
            // The server must echo the leased purchaseId. A mismatch throws IllegalStateException,
            // which the catch maps to SERVER_ERROR, and the lease is closed without complete().
            check(response.purchaseId == purchase.purchaseId) {
                "Purchase identity was not confirmed. Keep the existing purchase ID and recover; do not create a new purchase."
            }

            logEvent(
                "Checkout request success",
                "status=${response.status} deducted=${response.totalDeducted} downloads=${response.downloads.size}"
            )

            // Matched case-insensitively, so "SUCCESS" also passes. Any other status returns an
            // UNKNOWN error without downloading.
            if (response.status.equals("success", ignoreCase = true)) {
                val totalFiles = response.downloads.size
                val savedFiles = mutableListOf<CheckoutSavedFile>()
                // An empty download list counts as a failure rather than a successful purchase.
                check(totalFiles > 0) {
                    "Purchase returned no downloads. Keep the purchase ID and retry recovery."
                }
                response.downloads.forEachIndexed { index, item ->
                    logEvent(
                        "Download start",
                        "fileId=${item.fileId} fileName=${item.fileName} index=${index + 1}/$totalFiles"
                    )
                    val payload = downloadBinaryPayload(
                        item = item,
                        fileIndex = index,
                        totalFiles = totalFiles,
                        authToken = authToken,
                        onProgress = onProgress
                    )
                    logEvent(
                        "Download body received",
                        "fileId=${item.fileId} fileName=${item.fileName} byteCount=${payload.size}"
                    )
                    // Checked after the bytes arrive but before anything touches disk. A name such
                    // as "../x" or "a\\b" aborts the whole checkout through the catch.
                    check(isPlainFileName(item.fileName)) {
                        "Download failed for fileId=${item.fileId}: invalid file name."
                    }
                    saveBinaryFileToDisk(
                        fileName = item.fileName,
                        bytes = payload,
                        saveDirectoryPath = saveDirectoryPath
                    )
                    savedFiles += CheckoutSavedFile(
                        fileId = item.fileId,
                        fileName = item.fileName
                    )
                    logEvent(
                        "Download success",
                        "fileId=${item.fileId} fileName=${item.fileName} savedPath=Desktop/ZTuneDownloads"
                    )

                    // With 3 files this yields 0.333, 0.667 and 1.0. downloadBinaryPayload has
                    // already emitted the same value just before the save.
                    val progress = ((index + 1).toFloat() / totalFiles.toFloat()).coerceIn(0f, 1f)
                    emitProgress(progress, onProgress)
                }

                emitProgress(1f, onProgress)
                // Reached only when every file has been saved. Any earlier throw skips it, and
                // only close() runs.
                purchase.complete()
                NetworkResult.Success(
                    CheckoutDownloadResult(
                        checkoutResponse = response,
                        savedFiles = savedFiles.toList()
                    )
                )
            } else {
                val error = AppError(
                    errorCode = AppErrorCode.UNKNOWN,
                    userMessage = "Checkout failed.",
                    technicalMessage = "Unexpected checkout status: ${response.status}"
                )
                ActionLogRepository.log(error)
                emitProgress(0f, onProgress)
                NetworkResult.Error(error)
            }
        } catch (throwable: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being turned into an error
            // result.
            throw throwable
        } catch (throwable: Throwable) {
            // Messages from check() and error() in this class arrive as IllegalStateException.
            // Their text becomes the user message, falling back to a generic line when blank.
            // Other throwables are mapped by NetworkHandler.
            val error = when (throwable) {
                is HttpRequestTimeoutException -> AppError(
                    errorCode = AppErrorCode.NETWORK_TIMEOUT,
                    userMessage = "Checkout timed out.",
                    technicalMessage = throwable.message
                )
                is IllegalStateException -> {
                    val lowered = (throwable.message ?: "").lowercase(Locale.ROOT)
                    if (lowered.contains("checkout request failed") ||
                        lowered.contains("unexpected checkout status") ||
                        lowered.contains("download failed")
                    ) {
                        AppError(
                            errorCode = AppErrorCode.SERVER_ERROR,
                            userMessage = throwable.message?.takeIf { it.isNotBlank() } ?: "The server rejected the checkout request.",
                            technicalMessage = throwable.message
                        )
                    } else {
                        AppError(
                            errorCode = AppErrorCode.SERVER_ERROR,
                            userMessage = throwable.message?.takeIf { it.isNotBlank() } ?: "The server rejected the checkout request.",
                            technicalMessage = throwable.message
                        )
                    }
                }
                else -> NetworkHandler.fromThrowable(throwable)
            }
            ActionLogRepository.log(error)
            logEvent("Checkout request failed", throwable.stackTraceToString(), error.statusCode)
            emitProgress(0f, onProgress)
            NetworkResult.Error(error)
        } finally {
            // Runs on success, on error results and on cancellation, once a lease was acquired.
            activePurchase?.close()
        }
    }

    // Returns the decoded response on a 2xx status. Any other status throws IllegalStateException
    // with the backend's message or a built HTTP description.
    private suspend fun postCheckout(
        request: CheckoutRequest,
        authToken: String?
    ): CheckoutResponse {
        val response = httpClient.preparePost(buildBackendUrl(checkoutEndpoint)) {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            // The bearer header is sent only for a non-blank token, so null and "" both mean an
            // anonymous request.
            authToken?.takeIf { it.isNotBlank() }?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            setBody(request)
        }.execute()

        logEvent("Checkout HTTP response received", "status=${response.status.value} ${response.status.description}")
        if (response.status.isSuccess()) {
            val rawText = response.bodyAsText()
            // Encoded only to log the UTF-8 byte count. Parsing uses rawText.
            val payloadBytes = rawText.toByteArray(Charsets.UTF_8)
            logEvent("Checkout response body read", "byteCount=${payloadBytes.size}")
            logEvent("Checkout parsing start", "responseType=CheckoutResponse")
            return json.decodeFromString(CheckoutResponse.serializer(), rawText).also { parsed ->
                logEvent("Checkout parsing end", "downloads=${parsed.downloads.size} totalDeducted=${parsed.totalDeducted}")
            }
        }

        // A body that cannot be read is treated as empty, so the failure still reports the status
        // code.
        val rawText = runCatching { response.bodyAsText() }.getOrDefault("")
        val payloadBytes = rawText.toByteArray(Charsets.UTF_8)
        logEvent("Checkout non-success body read", "byteCount=${payloadBytes.size}")
        // parseBackendErrorMessage returns null only for a blank body. The built "Checkout request
        // failed…" message is therefore used only when the body is empty, and it then carries the
        // status description.
        val backendMessage = parseBackendErrorMessage(rawText)
            ?: "Checkout request failed with HTTP ${response.status.value}: ${rawText.ifBlank { response.status.description }}"
        error(backendMessage)
    }

    private suspend fun downloadBinaryPayload(
        item: CheckoutDownloadItem,
        fileIndex: Int,
        totalFiles: Int,
        authToken: String?,
        onProgress: ((Float) -> Unit)?
    ): ByteArray {
        // Only absolute http(s) URLs count as external. They go out on the separate client and
        // never get the Authorization header, so the token is not sent to another host.
        val isExternalDownload = item.downloadUrl.startsWith("http://") ||
            item.downloadUrl.startsWith("https://")
        val client = if (isExternalDownload) downloadHttpClient else httpClient
        val response = client.prepareGet(buildDownloadUrl(item.downloadUrl)) {
            accept(ContentType.Application.OctetStream)
            if (!isExternalDownload) {
                authToken?.takeIf { it.isNotBlank() }?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
        }.execute()

        if (response.status.isSuccess()) {
            // The whole file is read into memory before returning. Progress is emitted once per
            // file, not per chunk.
            val bytes = response.body<ByteArray>()
            val progress = ((fileIndex + 1).toFloat() / totalFiles.toFloat()).coerceIn(0f, 1f)
            emitProgress(progress, onProgress)
            return bytes
        }

        val rawText = runCatching { response.bodyAsText() }.getOrDefault("")
        // As with checkout, a non-blank error body becomes the message as is, or its parsed field.
        // This text is what the catch in checkoutAndDownload later shows to the user.
        val backendMessage = parseBackendErrorMessage(rawText)
            ?: "Download failed for fileId=${item.fileId} with HTTP ${response.status.value}: ${rawText.ifBlank { response.status.description }}"
        error(backendMessage)
    }

    private fun emitProgress(
        value: Float,
        onProgress: ((Float) -> Unit)?
    ) {
        // Clamped so callers and collectors only ever see values in 0..1.
        val sanitized = value.coerceIn(0f, 1f)
        _downloadProgress.value = sanitized
        onProgress?.invoke(sanitized)
    }

    // Rejects blank names, "." and "..", and any name holding '/', '\\' or NUL. Only a single path
    // segment can reach saveBinaryFileToDisk.
    private fun isPlainFileName(fileName: String): Boolean =
        fileName.isNotBlank() &&
            fileName != "." &&
            fileName != ".." &&
            fileName.none { it == '/' || it == '\\' || it == '\u0000' }

    private fun logEvent(message: String, detail: String? = null, httpStatusCode: Int? = null) {
        ActionLogRepository.logMessage(message = message, details = detail, httpStatusCode = httpStatusCode)
    }

    // Returns null only when the body is blank. Otherwise it tries the JSON object fields message,
    // error, detail and reason in that order, and falls back to the trimmed raw body.
    private fun parseBackendErrorMessage(body: String): String? {
        val trimmed = body.trim()
        if (trimmed.isBlank()) return null
        return runCatching {
            val root = Json.parseToJsonElement(trimmed)
            if (root is JsonObject) {
                // For {"error":"Insufficient balance"} this gives "Insufficient balance". For
                // {"message":""} the empty string stops the chain, is then dropped as blank, and
                // the raw JSON text is returned instead. A field that holds an object makes
                // jsonPrimitive throw, which runCatching turns into the raw-body fallback.
                root["message"]?.jsonPrimitive?.content
                    ?: root["error"]?.jsonPrimitive?.content
                    ?: root["detail"]?.jsonPrimitive?.content
                    ?: root["reason"]?.jsonPrimitive?.content
            } else {
                // Arrays and bare values yield no field, so the trimmed body is used. Text that is
                // not JSON fails parsing and takes the same path.
                null
            }
        }.getOrNull().takeUnless { it.isNullOrBlank() } ?: trimmed
    }
}
