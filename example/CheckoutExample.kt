/*
 * The library's one short example, run against the backend stand-in (see README.md):
 * checks the connection, buys and downloads files, reports an expired session and prints the
 * backend's certificate chain.
 */
package example

import core.network.ConnectionService
import core.network.NetworkResult
import core.network.SessionExpiry
import core.network.TlsDiagnostics
import data.repository.CheckoutRepositoryImpl
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/** Arguments: userId fileIds (comma-separated) token [saveDirectory]. */
fun main(args: Array<String>) {
    // A non-numeric userId or file id throws NumberFormatException before any request. A missing
    // fourth argument gives null, which means the default downloads folder.
    require(args.size >= 3) { "Usage: CheckoutExample userId fileId[,fileId...] token [saveDirectory]" }
    val token = args[2]
    runBlocking {
        // The state is only printed. The checkout goes ahead even when the backend is Offline.
        println("Connection: ${ConnectionService().awaitFirstCheck()}")
        val result = CheckoutRepositoryImpl().checkoutAndDownload(
            userId = args[0].toInt(),
            fileIds = args[1].split(',').map { it.trim().toInt() },
            authToken = token,
            saveDirectoryPath = args.getOrNull(3),
            onProgress = { println("Progress: ${(it * 100).toInt()}%") },
        )
        when (result) {
            is NetworkResult.Success -> result.data.savedFiles.forEach { println("Saved ${it.fileName} (file ${it.fileId})") }
            is NetworkResult.Error -> println("Checkout failed: ${result.error.userMessage}")
        }
    }
    // This runs after the checkout, so an expiry recorded during it is reported. `== true` treats
    // a null value (no recorded expiry) as not expired.
    if (SessionExpiry.expiredSession.value?.matches(token) == true) println("The session has expired: sign in again.")
    TlsDiagnostics.run()
    // The HTTP engine keeps worker threads alive for a while; the example is done.
    exitProcess(0)
}
