package core.network

import io.ktor.client.HttpClient

/** Holds the one backend client that the library's services share by default. */
object SharedHttpClient {
    /**
     * Built when SharedHttpClient is first accessed. Nothing here closes it.
     */
    val client: HttpClient = createPinnedHttpClient()
}
