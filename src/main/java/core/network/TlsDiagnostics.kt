/*
 * Connects to a host and port, which default to the backend API host on 443, and completes a TLS
 * handshake using the platform's default trust settings. It then prints one line for each X.509
 * certificate the peer sent: subject, issuer, expiry, a SHA-256 of the whole certificate, and a
 * Base64 SHA-256 of its public key. Any failure is printed rather than thrown.
 */
package core.network

import data.remote.AppEnvironment
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object TlsDiagnostics {
    fun run(
        host: String = AppEnvironment.API_BASE_URL.substringAfter("://").substringBefore('/'),
        port: Int = 443,
    ) {
        try {
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            Socket().use { raw ->
                raw.connect(InetSocketAddress(host, port), 5000)
                val ssl = factory.createSocket(raw, host, port, true) as SSLSocket
                ssl.soTimeout = 5000
                ssl.startHandshake()
                val certs = ssl.session.peerCertificates.mapNotNull { it as? X509Certificate }
                certs.forEachIndexed { idx, cert ->
                    val subj = cert.subjectX500Principal.name
                    val issuer = cert.issuerX500Principal.name
                    val expire = cert.notAfter
                    val sha256 = sha256Hex(cert.encoded)
                    val spki = spkiSha256Base64(cert)
                    println("CERT[$idx] Subject=$subj; Issuer=$issuer; Expires=$expire; SHA256=$sha256; SPKI_BASE64=$spki")
                }
            }
        } catch (e: Exception) {
            println("TlsDiagnostics failed: ${e.message}")
        }
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two uppercase hex digits, negatives included (0x0A gives "0A", -1
        // gives "FF"), so the result is 64 characters.
        return md.digest(bytes).joinToString("") { b -> "%02X".format(b) }
    }

    private fun spkiSha256Base64(cert: X509Certificate): String {
        // The encoded public key is the DER SubjectPublicKeyInfo, so this hash stays the same
        // across certificates reissued with the same key.
        val spki = cert.publicKey.encoded
        val md = MessageDigest.getInstance("SHA-256")
        return Base64.getEncoder().encodeToString(md.digest(spki))
    }
}
