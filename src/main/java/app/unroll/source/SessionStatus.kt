package app.unroll.source

/** Where a camera session stands: connecting, listing its files, ready, or failed with a reason. */
sealed interface SessionStatus {
    data object Connecting : SessionStatus
    data class Cataloging(val percent: Int) : SessionStatus
    data object Ready : SessionStatus
    data class Failed(val message: String) : SessionStatus
}
