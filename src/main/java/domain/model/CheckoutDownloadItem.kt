package domain.model

/** One purchased file and where it is downloaded from. */
data class CheckoutDownloadItem(
    val fileId: Int,
    val fileName: String,
    val downloadUrl: String,
)
