package data.remote

/** The backend's checkout answer and the files saved from it, in download order. */
data class CheckoutDownloadResult(
    val checkoutResponse: CheckoutResponse,
    val savedFiles: List<CheckoutSavedFile>,
)
