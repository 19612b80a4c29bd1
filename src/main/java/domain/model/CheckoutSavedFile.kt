package domain.model

/** A purchased file that was written to disk. */
data class CheckoutSavedFile(
    val fileId: Int,
    val fileName: String,
)
