/*
 * Holds a checkout reply decoded with kotlinx.serialization; only status and totalDeducted must be
 * present, and the other fields fall back to their defaults.
 */
package data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponse(
    val status: String,
    @SerialName("total_deducted") val totalDeducted: Int,
    val downloads: List<CheckoutDownloadItem> = emptyList(),
    val balance: Int? = null,
    val idempotent: Boolean = false,
    @SerialName("purchase_id") val purchaseId: String? = null,
)
