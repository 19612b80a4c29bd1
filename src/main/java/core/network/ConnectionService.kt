/*
 * Keeps a repeating connectivity probe against the backend URL running and publishes the result as
 * state flows for observers. One loop coroutine alternates a probe with a one-second countdown
 * that a retry request can cut short. Each probe runs as a separate child job, so it can be
 * cancelled without stopping the loop. In development mode the probe also records a failure kind,
 * a failure streak, a busy flag and a diagnostic log line. A one-shot signal lets callers wait for
 * the first usable result.
 */
package core.network

import data.remote.AppEnvironment
import data.remote.BACKEND_BASE_URL
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.Url
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConnectionService(
    private val httpClient: HttpClient = SharedHttpClient.client,
    private val pingUrl: String = BACKEND_BASE_URL,
    private val intervalMillis: Long = 10_000L,
    private val requestTimeoutMillis: Long = 5_000L,
    private val developmentMode: Boolean = AppEnvironment.isDevelopment,
    private val diagnosticLog: (String) -> Unit = {}
) {
    // The supervisor job keeps a failing probe child from cancelling the loop or the scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // One buffered slot keeps a tap from retryNow until the loop next waits, even while a probe is
    // running. While the slot is full, later taps fold into it, so several taps cause only one
    // early cycle.
    private val retryRequests = Channel<Unit>(Channel.CONFLATED)
    // Completed once, by the first Online result in normal mode or by any probe that is not
    // cancelled in development mode. Later completes do nothing.
    private val firstResolution = CompletableDeferred<Unit>()

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Checking)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    // Whole seconds only: 10_000 ms gives 10, and 2_500 ms gives 2.
    private val _retryCountdownSeconds =
        MutableStateFlow((intervalMillis / 1_000L).toInt())
    val retryCountdownSeconds: StateFlow<Int> =
        _retryCountdownSeconds.asStateFlow()

    private val _failureCount = MutableStateFlow(0)
    val failureCount: StateFlow<Int> = _failureCount.asStateFlow()

    private val _failure = MutableStateFlow<ConnectionFailure?>(null)
    val failure: StateFlow<ConnectionFailure?> = _failure.asStateFlow()

    private val _isProbing = MutableStateFlow(false)
    val isProbing: StateFlow<Boolean> = _isProbing.asStateFlow()

    private var loopJob: Job? = null
    private var pingJob: Job? = null

    // Constructing the service starts probing at once.
    init {
        start()
    }

    fun start() {
        // Guards against a second loop. After stop clears the job, calling start again launches a
        // new one.
        if (loopJob != null) return

        loopJob = scope.launch {
            while (true) {
                runConnectivityCheck()
                waitForNextCycle()
            }
        }
    }

    // In development mode this waits without a limit, because every finished probe completes the
    // signal. In normal mode an Offline result never completes it, so the timeout is what ends the
    // wait.
    suspend fun awaitFirstCheck(
        timeoutMillis: Long = 8_000L
    ): ConnectionState {
        if (developmentMode) {
            firstResolution.await()
            return _connectionState.value
        }

        withTimeoutOrNull(timeoutMillis) {
            firstResolution.await()
        }

        // For example, if no Online result arrives within 8,000 ms and nothing else has changed
        // the state, it is forced from Checking to Offline. A probe that already reported Offline
        // is left as it is.
        if (
            !firstResolution.isCompleted &&
            _connectionState.value == ConnectionState.Checking
        ) {
            _connectionState.value = ConnectionState.Offline
        }

        return _connectionState.value
    }

    fun retryNow() {
        // In development mode a tap during a running probe is dropped, so a slow probe is not
        // restarted.
        if (developmentMode && pingJob?.isActive == true) return
        // Cancelling the current probe lets the loop's join return early, and the queued request
        // then ends the following countdown on its first receive, so a new probe starts at once.
        pingJob?.cancel()
        retryRequests.trySend(Unit)
    }

    fun stop() {
        loopJob?.cancel()
        pingJob?.cancel()
        loopJob = null
        pingJob = null
    }

    // Publishes a count such as 10, 9, … 1, one value per second. An interval under 1,000 ms gives
    // 0, so the next probe follows at once.
    private suspend fun waitForNextCycle() {
        var secondsRemaining =
            (intervalMillis / 1_000L).toInt()

        while (secondsRemaining > 0) {
            _retryCountdownSeconds.value = secondsRemaining

            val retryRequested = withTimeoutOrNull(1_000L) {
                retryRequests.receive()
            }

            // A retry resets the visible countdown to the full interval before the next probe
            // begins.
            if (retryRequested != null) {
                _retryCountdownSeconds.value =
                    (intervalMillis / 1_000L).toInt()
                return
            }

            secondsRemaining -= 1
        }
    }

    private suspend fun runConnectivityCheck() {
        // Waits for any earlier probe to finish cancelling, so two probes never write state at the
        // same time.
        pingJob?.cancelAndJoin()
        pingJob = scope.launch {
            if (developmentMode) {
                runDevelopmentCheck()
                return@launch
            }
            try {
                // TimeoutCancellationException is a subclass of CancellationException, so its
                // catch must come first. Otherwise a probe deadline would count as lifecycle
                // cancellation and leave the state unchanged.
                withTimeout(requestTimeoutMillis) {
                    val response =
                        httpClient.get(pingUrl)

                    // Any answer below 500 counts as reachable. For example, a 404 gives Online
                    // and a 503 gives Offline.
                    if (response.status.value < 500) {
                        _connectionState.value =
                            ConnectionState.Online

                        firstResolution.complete(Unit)
                        return@withTimeout
                    }

                    _connectionState.value =
                        ConnectionState.Offline
                }
            } catch (_: TimeoutCancellationException) {
                _connectionState.value =
                    ConnectionState.Offline
            } catch (_: CancellationException) {
                // Lifecycle cancellation is ignored.
            } catch (_: HttpRequestTimeoutException) {
                _connectionState.value =
                    ConnectionState.Offline
            } catch (_: ConnectTimeoutException) {
                _connectionState.value =
                    ConnectionState.Offline
            } catch (_: SocketTimeoutException) {
                _connectionState.value =
                    ConnectionState.Offline
            } catch (_: ResponseException) {
                _connectionState.value =
                    ConnectionState.Offline
            } catch (_: Throwable) {
                _connectionState.value =
                    ConnectionState.Offline
            }
        }

        // The loop does not start its countdown until this probe ends.
        pingJob?.join()
    }

    private suspend fun runDevelopmentCheck() {
        val started = TimeSource.Monotonic.markNow()
        // A random 64-bit value written in unsigned hex. It is sent as the request header and
        // logged, so the two can be matched.
        val requestId =
            "ztune-dev-${Random.nextLong().toULong().toString(16)}"
        val path = Url(pingUrl).encodedPath.ifEmpty { "/" }
        var railwayRequestId: String? = null
        var statusCode: Int? = null
        var observedFailure: ConnectionFailure? = null
        var outcomeReason = "response"

        // Set before the start log and cleared in finally, so the flag drops even when the probe
        // is cancelled.
        _isProbing.value = true
        logDevelopmentCheck(
            railwayRequestId = null,
            path = path,
            requestId = requestId,
            statusCode = null,
            started = started,
            reason = outcomeReason,
            event = "start"
        )

        try {
            withTimeout(requestTimeoutMillis) {
                val response = httpClient.get(pingUrl) {
                    header("X-Request-ID", requestId)
                }
                statusCode = response.status.value
                railwayRequestId = response.headers["X-Railway-Request-Id"]
            }
            // statusCode is non-null here, because the block above either assigns it or throws.
            if (statusCode!! >= 500) {
                observedFailure = ConnectionFailure.BACKEND_UNAVAILABLE
                outcomeReason = "http_server_error"
            }
        } catch (_: TimeoutCancellationException) {
            observedFailure = ConnectionFailure.BACKEND_TIMEOUT
            outcomeReason = "probe_deadline"
        } catch (cancellation: CancellationException) {
            outcomeReason = "lifecycle_cancelled"
            // Rethrown so the probe ends without changing the published state, although finally
            // still logs the reason.
            throw cancellation
        } catch (_: HttpRequestTimeoutException) {
            observedFailure = ConnectionFailure.BACKEND_TIMEOUT
            outcomeReason = "http_request_timeout"
        } catch (_: ConnectTimeoutException) {
            observedFailure = ConnectionFailure.BACKEND_TIMEOUT
            outcomeReason = "connect_timeout"
        } catch (_: SocketTimeoutException) {
            observedFailure = ConnectionFailure.BACKEND_TIMEOUT
            outcomeReason = "socket_timeout"
        } catch (response: ResponseException) {
            // A 4xx response raised as an exception leaves observedFailure null, so it still
            // reports Online.
            statusCode = response.response.status.value
            if (statusCode!! >= 500) {
                observedFailure = ConnectionFailure.BACKEND_UNAVAILABLE
            }
            outcomeReason = "http_response"
        } catch (_: Throwable) {
            observedFailure = ConnectionFailure.CONNECTION_FAILED
            outcomeReason = "transport_failure"
        } finally {
            logDevelopmentCheck(
                railwayRequestId = railwayRequestId,
                path = path,
                requestId = requestId,
                statusCode = statusCode,
                started = started,
                reason = outcomeReason,
                event = "complete"
            )
            _isProbing.value = false
        }

        // Reached only when the probe was not cancelled. All four outputs are then updated
        // together from a single outcome.
        _failure.value = observedFailure
        _connectionState.value = if (observedFailure == null) {
            ConnectionState.Online
        } else {
            ConnectionState.Offline
        }
        // A streak counter: each failed probe adds one, and any success resets it to 0.
        _failureCount.value = if (observedFailure == null) {
            0
        } else {
            _failureCount.value + 1
        }
        firstResolution.complete(Unit)
    }

    private fun logDevelopmentCheck(
        railwayRequestId: String?,
        path: String,
        requestId: String,
        statusCode: Int?,
        started: TimeSource.Monotonic.ValueTimeMark,
        reason: String,
        event: String
    ) {
        // Only ids made of safe characters are written to the log.
        val safeId = railwayRequestId
            ?.takeIf { Regex("[A-Za-z0-9_-]{1,128}").matches(it) }
            ?: "none"

        // A throwing logger is contained here, so it cannot replace the probe's result or
        // exception when called from finally.
        runCatching {
            val durationMillis = started.elapsedNow().inWholeMilliseconds
            diagnosticLog(
                "connectivity event=$event channel=DEVELOPMENT method=GET " +
                    "path=$path request_id=$requestId railway_request_id=$safeId " +
                    "status=${statusCode ?: "none"} " +
                    "duration_ms=$durationMillis reason=$reason"
            )
        }
    }
}
