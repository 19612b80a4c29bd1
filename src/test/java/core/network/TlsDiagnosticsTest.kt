package core.network

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertTrue
import stubs.BackendStandIn

class TlsDiagnosticsTest {
    @Test
    fun `prints the backend's certificate`() {
        val printed = ByteArrayOutputStream()
        val original = System.out
        BackendStandIn().use {
            // The original System.out is restored in finally, even if run throws.
            System.setOut(PrintStream(printed, true))
            try {
                TlsDiagnostics.run()
            } finally {
                System.setOut(original)
            }
        }
        assertTrue(printed.toString().contains("CERT[0] Subject=CN=backend.example;"), printed.toString())
    }
}
