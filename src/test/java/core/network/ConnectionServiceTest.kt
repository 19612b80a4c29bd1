package core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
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
            // With nothing listening, the first check is expected to end Offline with
            // CONNECTION_FAILED and a failure count of exactly 1. In development mode it is also
            // expected to hand diagnosticLog a completion line whose reason is transport_failure.
            assertEquals(ConnectionState.Offline, runBlocking { service.awaitFirstCheck() })
            assertEquals(ConnectionFailure.CONNECTION_FAILED, service.failure.value)
            assertEquals(1, service.failureCount.value)
            assertTrue(lines.any { "event=complete" in it && "reason=transport_failure" in it }, lines.toString())
        } finally {
            service.stop()
        }
    }

    @Test
    fun `retry during a probe starts the next check at once`() {
        ServerSocket(0).use { silent ->
            // Accepts the probes and never answers, so each one stays in flight.
            val probes = LinkedBlockingQueue<Socket>()
            // The thread is a daemon so that its blocked accept() can't keep the JVM alive.
            // runCatching absorbs the exception accept() throws once use{} closes the socket.
            thread(isDaemon = true) { runCatching { while (true) probes += silent.accept() } }
            // Setting intervalMillis to 60 s means a second probe within 5 s can only come from
            // retryNow. The 30 s request timeout keeps the first probe in flight, so the retry
            // happens during a probe.
            val service = ConnectionService(
                httpClient = HttpClient(OkHttp),
                pingUrl = "http://localhost:${silent.localPort}/",
                intervalMillis = 60_000L,
                requestTimeoutMillis = 30_000L,
            )
            try {
                assertNotNull(probes.poll(5, TimeUnit.SECONDS))
                service.retryNow()
                assertNotNull(probes.poll(5, TimeUnit.SECONDS), "no new probe after retryNow")
            } finally {
                service.stop()
            }
        }
    }
}
