package storage

import data.remote.AppEnvironment
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Writes bytes as fileName in saveDirectoryPath, or, when it is null, in
 * Desktop/<DISPLAY_NAME>Downloads under the user's home, creating the folder first.
 * Failures are thrown as IOException whose message NetworkHandler sorts as STORAGE_ERROR.
 */
fun saveBinaryFileToDisk(fileName: String, bytes: ByteArray, saveDirectoryPath: String?) {
    // A given path is used as it stands; a relative one resolves against the working directory.
    val directory = saveDirectoryPath?.let { Paths.get(it) }
        ?: Paths.get(System.getProperty("user.home"), "Desktop", "${AppEnvironment.DISPLAY_NAME}Downloads")
    try {
        Files.createDirectories(directory)
    } catch (error: IOException) {
        // NetworkHandlerTest maps this wording to STORAGE_ERROR, so keep its opening words.
        throw IOException("Unable to create downloads directory $directory: ${error.message}", error)
    }
    try {
        // Files.write creates or truncates, so an existing file of that name is replaced.
        Files.write(directory.resolve(fileName), bytes)
    } catch (error: IOException) {
        throw IOException("Unable to save $fileName in $directory: ${error.message}", error)
    }
}
