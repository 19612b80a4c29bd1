package data.remote

/** A purchased file that was written to disk. */
data class CheckoutSavedFile(
    val fileId: Int,
    val fileName: String,
)
