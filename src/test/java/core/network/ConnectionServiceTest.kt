package core.network

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.BackendStandIn

class ConnectionServiceTest {
    @Test
    fun `goes Online when the backend answers`() {
        BackendStandIn().use {
            val service = ConnectionService()
            try {
                assertEquals(ConnectionState.Online, runBlocking { service.awaitFirstCheck() })
            } finally {
                service.stop()
            }
        }
    }

    @Test
    fun `development mode reports an unreachable backend with a diagnostic line`() {
        val lines = CopyOnWriteArrayList<String>()
        val service = ConnectionService(developmentMode = true, diagnosticLog = { lines += it })
        try {
            assertEquals(ConnectionState.Offline, runBlocking { service.awaitFirstCheck() })
            assertEquals(ConnectionFailure.CONNECTION_FAILED, service.failure.value)
            assertEquals(1, service.failureCount.value)
            assertTrue(lines.any { "event=complete" in it && "reason=transport_failure" in it }, lines.toString())
        } finally {
            service.stop()
        }
    }
}
