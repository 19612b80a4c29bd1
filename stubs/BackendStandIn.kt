/*
 * Stand-in for the backend, which can't be had here; it is not the real service. It serves the
 * endpoints this library calls over HTTPS on 127.0.0.1:443 with the certificate in backend.p12,
 * from the accounts and catalogue in backend-data.json. Billing answers unpaid: accounts start with
 * no credits, and only a test's own grantCredits call adds some. Clients reach it by name through
 * the JVM settings -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/backend.p12.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import data.remote.AppEnvironment
import data.remote.ApplicationFeatures
import data.remote.CheckoutDownloadItem
import data.remote.CheckoutRequest
import data.remote.CheckoutResponse
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val KEYSTORE_PASSWORD = "changeit"

/** Starts serving at once; close() stops it. Environment and billing policy default to what the library expects. */
class BackendStandIn(
    private val environment: String = AppEnvironment.ENVIRONMENT,
    private val billingPolicyVersion: String = ApplicationFeatures.BILLING_POLICY_VERSION.toString(),
    dataFile: Path = Paths.get("stubs", "backend-data.json"),
    keyStoreFile: Path = Paths.get("stubs", "backend.p12"),
    port: Int = 443,
) : AutoCloseable {
    private class CatalogueEntry(val name: String, val price: Int, val content: ByteArray, val external: Boolean)

    private val environmentHeader = "X-${AppEnvironment.DISPLAY_NAME}-Environment"
    private val json = Json { ignoreUnknownKeys = true }
    private val accounts = HashMap<String, Int>()
    private val catalogue = HashMap<Int, CatalogueEntry>()
    private val credits = HashMap<Int, Int>()
    private val owned = HashSet<Pair<Int, Int>>()
    private val purchases = HashMap<String, CheckoutResponse>()
    private val executor = Executors.newFixedThreadPool(4)
    private val downloadPath = Regex("/api/v1/files/(\\d+)/download")
    private val externalPath = Regex("/downloads/([^/]+)/(\\d+)")
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Every checkout answered with 200, in order. */
    val answers = mutableListOf<CheckoutResponse>()

    init {
        val data = Json.parseToJsonElement(Files.readString(dataFile)).jsonObject
        data.getValue("accounts").jsonArray.map { it.jsonObject }.forEach {
            accounts[it.getValue("token").jsonPrimitive.content] = it.getValue("user_id").jsonPrimitive.int
        }
        data.getValue("catalogue").jsonArray.map { it.jsonObject }.forEach {
            catalogue[it.getValue("file_id").jsonPrimitive.int] = CatalogueEntry(
                it.getValue("name").jsonPrimitive.content,
                it.getValue("price").jsonPrimitive.int,
                it.getValue("content").jsonPrimitive.content.toByteArray(),
                it["external"]?.jsonPrimitive?.boolean == true,
            )
        }
        val keyStore = KeyStore.getInstance("PKCS12")
        Files.newInputStream(keyStoreFile).use { keyStore.load(it, KEYSTORE_PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, KEYSTORE_PASSWORD.toCharArray()) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.executor = executor
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    @Synchronized
    fun grantCredits(userId: Int, amount: Int) {
        credits[userId] = credits(userId) + amount
    }

    @Synchronized
    fun credits(userId: Int): Int = credits[userId] ?: 0

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val userId = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(accounts::get)
        val download = downloadPath.matchEntire(path)?.groupValues?.get(1)?.toInt()
        val external = externalPath.matchEntire(path)?.groupValues
        when {
            exchange.requestMethod == "GET" && path == "/environment" -> reply(exchange, 200, identity(false))
            exchange.requestMethod == "GET" && path == "/api/environment" ->
                if (userId == null) reply(exchange, 401, message("Unknown session.")) else reply(exchange, 200, identity(true))
            exchange.requestMethod == "POST" && path == "/api/v1/cart/checkout" -> checkout(exchange, userId)
            exchange.requestMethod == "GET" && download != null ->
                if (userId != null && userId to download in owned) sendFile(exchange, download)
                else reply(exchange, 403, message("File $download was not bought by this account."))
            exchange.requestMethod == "GET" && external != null &&
                purchases[external[1]]?.downloads?.any { it.fileId == external[2].toInt() } == true ->
                sendFile(exchange, external[2].toInt())
            else -> reply(exchange, 404, message("Not found."))
        }
    }

    private fun checkout(exchange: HttpExchange, userId: Int?) {
        val request = runCatching {
            json.decodeFromString(CheckoutRequest.serializer(), exchange.requestBody.readBytes().decodeToString())
        }.getOrElse { return reply(exchange, 400, message("Malformed checkout request.")) }
        if (userId == null || userId != request.userId) {
            return reply(exchange, 403, message("This session can't buy for user ${request.userId}."))
        }
        val unknown = request.fileIds.filter { it !in catalogue }
        if (unknown.isNotEmpty()) return reply(exchange, 404, message("Unknown files: ${unknown.joinToString()}."))
        val completed = request.purchaseId?.let(purchases::get)
        val response = if (completed != null) {
            completed.copy(idempotent = true, balance = credits(userId))
        } else {
            val total = request.fileIds.sumOf { catalogue.getValue(it).price }
            val balance = credits(userId)
            if (balance < total) {
                return reply(exchange, 402, message("Not enough credits: the cart costs $total, the balance is $balance."))
            }
            credits[userId] = balance - total
            request.fileIds.forEach { owned += userId to it }
            CheckoutResponse(
                status = "success",
                totalDeducted = total,
                balance = balance - total,
                purchaseId = request.purchaseId,
                downloads = request.fileIds.map { id ->
                    val entry = catalogue.getValue(id)
                    val url = if (entry.external) "${AppEnvironment.API_BASE_URL}/downloads/${request.purchaseId}/$id"
                    else "/api/v1/files/$id/download"
                    CheckoutDownloadItem(id, entry.name, url)
                },
            ).also { response -> request.purchaseId?.let { purchases[it] = response } }
        }
        answers += response
        reply(exchange, 200, json.encodeToString(CheckoutResponse.serializer(), response))
    }

    private fun identity(withContract: Boolean): String = buildJsonObject {
        put("environment", environment)
        put("protocol_version", "1")
        if (withContract) {
            put("original_purchase_protocol_version", ApplicationFeatures.ORIGINAL_PURCHASE_PROTOCOL_VERSION.toString())
            put("billing_policy_version", billingPolicyVersion)
            put("edit_protocol_version", ApplicationFeatures.EDIT_PROTOCOL_VERSION.toString())
            put("feature_set", ApplicationFeatures.FEATURE_SET)
        }
    }.toString()

    private fun message(text: String): String = buildJsonObject { put("message", text) }.toString()

    private fun sendFile(exchange: HttpExchange, fileId: Int) =
        reply(exchange, 200, catalogue.getValue(fileId).content, "application/octet-stream")

    private fun reply(exchange: HttpExchange, status: Int, body: String) =
        reply(exchange, status, body.toByteArray(), "application/json")

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add(environmentHeader, environment)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

/** Starts the stand-in for the README example; it serves until the process is stopped. */
fun main() {
    BackendStandIn()
    println("Backend stand-in serving ${AppEnvironment.API_BASE_URL} on 127.0.0.1:443")
}
