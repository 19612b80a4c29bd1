package core.network

import io.ktor.client.HttpClient

/** Creates the backend client; every request it sends is checked by enforceBackendEnvironment. */
expect fun createPinnedHttpClient(): HttpClient

/** Creates the client for absolute download links; it never carries backend credentials. */
expect fun createExternalHttpClient(): HttpClient
