package domain.model

/** A completed checkout as callers of CheckoutRepository see it. */
data class CheckoutResponse(
    val status: String,
    val totalDeducted: Int,
    val downloads: List<CheckoutDownloadItem>,
)
