package core.network

/** Backend reachability as reported by ConnectionService. */
sealed interface ConnectionState {
    /**
     * The tests expect awaitFirstCheck to end on Online or Offline.
     */
    data object Checking : ConnectionState
    data object Online : ConnectionState
    data object Offline : ConnectionState
}
