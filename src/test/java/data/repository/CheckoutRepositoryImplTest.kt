package data.repository

import core.error.AppError
import core.error.AppErrorCode
import core.network.NetworkResult
import core.network.SESSION_EXPIRED_MESSAGE
import core.network.SessionExpiry
import domain.model.CheckoutDownloadResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import stubs.BackendStandIn

private const val USER = 7
private const val TOKEN = "token-user-7"

/** Runs each job of the checkout against the backend stand-in, through the library's defaults. */
class CheckoutRepositoryImplTest {
    @TempDir
    lateinit var folder: Path

    @BeforeEach
    fun forgetPurchases() {
        // Without this, an unresolved cart left by an earlier test would make the next checkout
        // fail, as the second call in the first test shows.
        Paths.get(System.getProperty("user.home"), ".local", "share", "ZuneTune", "original-purchases").toFile().deleteRecursively()
        SessionExpiry.clear()
    }

    /**
     * Files go to the test's temporary folder unless a test passes another directory.
     */
    private fun checkout(
        fileIds: List<Int>,
        token: String = TOKEN,
        directory: Path = folder,
        onProgress: (Float) -> Unit = {},
    ) = runBlocking { CheckoutRepositoryImpl().checkoutAndDownload(USER, fileIds, token, directory.toString(), onProgress) }

    private fun NetworkResult<CheckoutDownloadResult>.error(): AppError = (this as NetworkResult.Error).error

    @Test
    fun `without credits the checkout fails, charges nothing and keeps the cart unresolved`() {
        BackendStandIn().use { backend ->
            assertTrue(checkout(listOf(101, 102)).error().userMessage.startsWith("Not enough credits: the cart costs 65"))
            assertEquals(0, backend.credits(USER))
            assertTrue(backend.answers.isEmpty())
            // The refused purchase stays unresolved in the journal, so a different cart is refused
            // on the client's side, and the message names the earlier cart.
            assertTrue(checkout(listOf(101)).error().userMessage.contains("unresolved for files 101,102"))
        }
    }

    @Test
    fun `a paid checkout saves every file and charges the total once`() {
        BackendStandIn().use { backend ->
            backend.grantCredits(USER, 100)
            val progress = mutableListOf<Float>()
            val result = (checkout(listOf(102, 101)) { progress += it } as NetworkResult.Success).data
            assertEquals(listOf(101 to "stage1-map.bin", 102 to "dtc-off-map.bin"), result.savedFiles.map { it.fileId to it.fileName })
            assertEquals("stage 1 calibration map", Files.readString(folder.resolve("stage1-map.bin")))
            assertEquals("dtc off calibration map", Files.readString(folder.resolve("dtc-off-map.bin")))
            // File 101 is served by the backend through a relative path. File 102 is marked
            // external, so it comes back as an absolute HTTPS link under
            // /downloads/<purchaseId>/102, and both download routes are exercised.
            val (relative, external) = result.checkoutResponse.downloads.map { it.downloadUrl }
            assertEquals("/api/v1/files/101/download", relative)
            assertTrue(external.startsWith("https://backend.example/downloads/"))
            assertEquals("success" to 65, result.checkoutResponse.status to result.checkoutResponse.totalDeducted)
            assertEquals(1f, progress.last())
            // 100 - 65 = 35, and only one checkout answer was given, so nothing was charged twice.
            assertEquals(35, backend.credits(USER))
            assertEquals(1, backend.answers.size)
        }
    }

    @Test
    fun `a purchase that could not be saved is recovered under the same purchase id`() {
        BackendStandIn().use { backend ->
            backend.grantCredits(USER, 100)
            val blocker = Files.writeString(folder.resolve("blocker"), "")
            assertEquals(AppErrorCode.STORAGE_ERROR, checkout(listOf(101), directory = blocker.resolve("downloads")).error().errorCode)
            assertTrue(checkout(listOf(101)) is NetworkResult.Success)
            assertEquals("stage 1 calibration map", Files.readString(folder.resolve("stage1-map.bin")))
            assertEquals(listOf(false, true), backend.answers.map { it.idempotent })
            assertEquals(1, backend.answers.map { it.purchaseId }.distinct().size)
            assertEquals(60, backend.credits(USER))
        }
    }

    @Test
    fun `an unknown token is reported as an expired session`() {
        BackendStandIn().use {
            assertEquals(SESSION_EXPIRED_MESSAGE, checkout(listOf(101), token = "stale-token").error().userMessage)
            assertTrue(SessionExpiry.expiredSession.value!!.matches("stale-token"))
        }
    }

    @Test
    fun `a backend with another billing policy or environment receives no purchase`() {
        mapOf(
            "purchase pricing or receipt recovery contract is incompatible" to { BackendStandIn(billingPolicyVersion = "3") },
            "environment could not be verified" to { BackendStandIn(environment = "development") },
        ).forEach { (reason, start) ->
            forgetPurchases()
            // @BeforeEach runs once per test and not once per map entry, which is why
            // forgetPurchases is called by hand in the loop. The checks require that no purchase
            // is sent and that all 100 credits remain.
            start().use { backend ->
                backend.grantCredits(USER, 100)
                val message = checkout(listOf(101)).error().userMessage
                assertTrue(message.contains(reason), message)
                assertTrue(backend.answers.isEmpty())
                assertEquals(100, backend.credits(USER))
            }
        }
    }
}
