package app.unroll.ui

import app.unroll.Screen

/** A nav-stack entry: the screen plus the session id for the per-roll screens. */
data class Route(val depth: Int, val key: String, val screen: Screen?, val sessionId: String?)
