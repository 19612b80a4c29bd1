/*
 * Drives the purchase journal in a temporary folder. A cart gets a purchase id that is kept until
 * the purchase is completed, another cart is refused while one is unresolved, and only one lease
 * can be held at a time.
 */
package storage

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class OriginalPurchaseJournalTest {
    @TempDir
    lateinit var directory: Path

    /**
     * Acquires a lease, optionally completes it, and always closes it in finally, so the next call
     * can acquire again.
     */
    private fun purchaseId(vararg fileIds: Int, complete: Boolean = false): String {
        val lease = acquireOriginalPurchaseAt(directory, fileIds.toList())
        try {
            if (complete) lease.complete()
            return lease.purchaseId
        } finally {
            lease.close()
        }
    }

    @Test
    fun `an unresolved cart keeps its purchase id until completed`() {
        // (3, 1, 3) and (1, 3) give the same id, so duplicates and order in the cart are ignored.
        val first = purchaseId(3, 1, 3)
        assertEquals(first, purchaseId(1, 3))
        val refused = assertFailsWith<IllegalStateException> { purchaseId(2) }
        assertTrue(refused.message!!.contains("unresolved for files 1,3"))
        // Completing frees the journal, after which a different cart gets a new id.
        assertEquals(first, purchaseId(3, 1, complete = true))
        assertNotEquals(first, purchaseId(2))
    }

    @Test
    fun `a second lease is refused while one is held`() {
        val held = acquireOriginalPurchaseAt(directory, listOf(1))
        try {
            assertFailsWith<IllegalStateException> { acquireOriginalPurchaseAt(directory, listOf(1)) }
        } finally {
            held.close()
        }
        // Closing a lease without completing it keeps its purchase id for the same cart.
        assertEquals(held.purchaseId, purchaseId(1))
    }
}
