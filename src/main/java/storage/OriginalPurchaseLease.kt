package storage

import java.io.IOException

/**
 * Returns a lease that holds the per-user lock until close is called.
 */
@Suppress("EXPECT_ACTUAL_CLASSIFIERS_ARE_IN_BETA_WARNING") internal expect fun acquireOriginalPurchase(userId: Int, fileIds: List<Int>): OriginalPurchaseLease

/** Durable recovery record owned by one application instance for one server-account cart. */
internal interface OriginalPurchaseLease { val purchaseId: String; @Throws(IOException::class) fun complete(); fun close() }
