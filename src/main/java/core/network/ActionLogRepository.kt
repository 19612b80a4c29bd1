package core.network

import core.error.AppError
import data.remote.AppEnvironment
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.Instant

/**
 * The app's action log: each call appends one timestamped entry to action-log.txt in the app's
 * storage folder. Safe to call from several threads.
 */
object ActionLogRepository {
    /**
     * LOCALAPPDATA is used when set and not blank, otherwise ~/.local/share. The path is resolved
     * once, when the object is first used.
     */
    private val logFile = Paths.get(
        System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
            ?: Paths.get(System.getProperty("user.home"), ".local", "share").toString(),
        AppEnvironment.STORAGE_DIRECTORY_NAME,
        "action-log.txt",
    )

    fun log(error: AppError) {
        logMessage("ERROR ${error.errorCode}: ${error.userMessage}", error.technicalMessage, error.statusCode)
    }

    fun logMessage(message: String, details: String? = null, httpStatusCode: Int? = null) {
        // Gives, for example, "ERROR NOT_FOUND: Gone. | detail | status=404". Null parts are left
        // out.
        append(message + (details?.let { " | $it" } ?: "") + (httpStatusCode?.let { " | status=$it" } ?: ""))
    }

    /**
     * Synchronized so that entries from several threads are not interleaved. The folder is created
     * on every call, so one deleted while running comes back.
     */
    @Synchronized
    private fun append(entry: String) {
        Files.createDirectories(logFile.parent)
        Files.writeString(logFile, "${Instant.now()} $entry\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }
}
