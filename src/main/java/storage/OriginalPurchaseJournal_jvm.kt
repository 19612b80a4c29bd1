/*
 * Keeps one pending-purchase journal per user directory, guarded by an exclusive file lock so only
 * one process works on it at a time. acquireOriginalPurchase builds the per-user directory under
 * the local data root and passes it to acquireOriginalPurchaseAt. That function takes the lock,
 * then either reloads an existing journal or writes a new one with a fresh purchase ID. The
 * returned lease exposes that ID; complete() deletes the journal and close() releases the lock.
 */
package storage

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID

internal actual fun acquireOriginalPurchase(userId: Int, fileIds: List<Int>): OriginalPurchaseLease {
    require(userId > 0 && fileIds.isNotEmpty() && fileIds.all { it > 0 })
    // Falls back to ~/.local/share when LOCALAPPDATA is unset or blank.
    val base = System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank) ?: Paths.get(System.getProperty("user.home"), ".local", "share").toString()
    // Hex SHA-256 of the backend URL keeps each backend's journals in their own directory.
    val backend = MessageDigest.getInstance("SHA-256")
        .digest("https://api.example".toByteArray())
        .joinToString("") { "%02x".format(it) }
    val directory = Paths.get(base, "ZuneTune", "original-purchases", backend, "user-$userId")
    return acquireOriginalPurchaseAt(directory, fileIds)
}

internal fun acquireOriginalPurchaseAt(directory: Path, fileIds: List<Int>): OriginalPurchaseLease {
    require(fileIds.isNotEmpty() && fileIds.all { it > 0 })
    Files.createDirectories(directory)
    val lockFile = directory.resolve("purchase.lock")
    val channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    // tryLock returns null when another process holds the lock, and throws when this JVM already
    // holds it; both cases close the channel and surface as IllegalStateException.
    val lock = try { channel.tryLock() ?: error("An Original Files purchase is already in progress.") } catch (error: Exception) {
        channel.close(); throw IllegalStateException("An Original Files purchase is already in progress.", error)
    }
    return try {
    val journal = directory.resolve("pending.properties")
    // Normalizes the cart so order and duplicates don't matter, for example [7, 3, 7] becomes
    // "3,7".
    val requestedFiles = fileIds.distinct().sorted().joinToString(",")
    val properties = Properties()
    if (Files.exists(journal)) {
        Files.newInputStream(journal).use(properties::load)
        // A leftover journal for a different cart blocks any new purchase until that cart is
        // retried.
        if (properties.getProperty("files") != requestedFiles) error("An Original Files purchase is unresolved for files ${properties.getProperty("files")}. Retry that cart before starting another purchase.")
        // Validates the stored ID; a malformed value throws, and no lease is returned.
        UUID.fromString(properties.getProperty("purchaseId"))
    } else {
        properties.setProperty("files", requestedFiles); properties.setProperty("purchaseId", UUID.randomUUID().toString())
        // Write to a temporary file, flush it to disk, then move it into place atomically.
        val temporary = directory.resolve("pending.tmp")
        Files.newOutputStream(temporary).use { properties.store(it, "Original Files recovery; no tokens or credentials") }
        FileChannel.open(temporary, StandardOpenOption.WRITE).use { it.force(true) }
        Files.move(temporary, journal, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
    object : OriginalPurchaseLease {
        override val purchaseId: String = properties.getProperty("purchaseId")
        /**
         * Until this runs, the journal stays in place, so the next acquire for the same cart
         * reuses the same purchase ID.
         */
        override fun complete() { Files.deleteIfExists(journal) }
        override fun close() { lock.release(); channel.close() }
    }
} catch (error: Exception) {
    // Releases the lock on any failure so a later attempt can acquire it.
    lock.release(); channel.close(); throw error
}
}
