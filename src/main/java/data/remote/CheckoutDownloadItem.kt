package data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One purchased file; downloadUrl is a backend path or an absolute HTTPS link. */
@Serializable
data class CheckoutDownloadItem(
    @SerialName("file_id") val fileId: Int,
    @SerialName("file_name") val fileName: String,
    @SerialName("download_url") val downloadUrl: String,
)
