/*
 * Serializable checkout body carrying a user id, file ids and an optional purchase id under
 * snake_case keys.
 */
package data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    @SerialName("user_id") val userId: Int,
    @SerialName("file_ids") val fileIds: List<Int>,
    @SerialName("purchase_id") val purchaseId: String? = null,
)
