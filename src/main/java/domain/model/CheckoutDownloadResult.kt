package domain.model

/** The checkout and the files saved from it, in download order. */
data class CheckoutDownloadResult(
    val checkoutResponse: CheckoutResponse,
    val savedFiles: List<CheckoutSavedFile>,
)
