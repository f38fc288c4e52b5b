// Stand-in for the family's DoH host, a server that cannot be had here: an HTTPS server (okhttp's
// mockwebserver) on 127.0.0.1:443 with a certificate for localhost that this JVM is made to trust, as a
// device trusts its CA. It answers DNS-over-HTTPS queries (POST /dns-query, application/dns-message) from
// a device with a bearer token: A records from the dnsRecords table of family.json, NXDOMAIN for a name it
// does not hold. Binding port 443 needs root.
package ai.shield.child.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class DohStandIn(
    private val records: Map<String, String> = BackendStandIn.load(File("stubs/backend/family.json")).dnsRecords,
) : Closeable {

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start(InetAddress.getByName("127.0.0.1"), 443)
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization")?.startsWith("Bearer ") != true) return MockResponse().setResponseCode(401)
        // Only POST reaches a lookup. A GET carrying the query in its dns parameter gets 404 here,
        // unlike a DoH server, which RFC 8484 requires to take both GET and POST.
        if ("${request.method} ${request.path}" != "POST /dns-query") return MockResponse().setResponseCode(404)
        val query = request.body.readByteArray()
        // The one question: the name's labels, then type and class.
        var i = 12
        val labels = mutableListOf<String>()
        while (query[i].toInt() != 0) {
            labels += String(query, i + 1, query[i].toInt())
            i += query[i] + 1
        }
        val isA = query[i + 1].toInt() == 0 && query[i + 2].toInt() == 1
        val address = records[labels.joinToString(".").lowercase()]
        val answer = if (address != null && isA) {
            // A pointer to the question's name, type A, class IN, TTL 60 s, four address bytes.
            byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + InetAddress.getByName(address).address
        } else ByteArray(0)
        val header = byteArrayOf(
            query[0], query[1], (0x80 or (query[2].toInt() and 0x01)).toByte(), if (address == null) 0x83.toByte() else 0x80.toByte(),
            0, 1, 0, if (answer.isEmpty()) 0 else 1, 0, 0, 0, 0,
        )
        return MockResponse().setHeader("Content-Type", "application/dns-message")
            .setBody(Buffer().write(header + query.copyOfRange(12, i + 5) + answer))
    }

    override fun close() = server.shutdown()

    companion object {
        private val certificate = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()

        init {
            // The device's certificate checks connect and make no request: not worth a warning each.
            Logger.getLogger(MockWebServer::class.java.name).level = Level.SEVERE
            // Trusted as a device trusts its CA: by the default TLS context and by OkHttp's default trust store.
            SSLContext.setDefault(HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslContext())
            val store = File.createTempFile("doh-trust", ".p12").apply { deleteOnExit() }
            val password = "changeit".toCharArray()
            KeyStore.getInstance("PKCS12").apply {
                load(null, password)
                setCertificateEntry("localhost", certificate.certificate)
                store.outputStream().use { store(it, password) }
            }
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", String(password))
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}
