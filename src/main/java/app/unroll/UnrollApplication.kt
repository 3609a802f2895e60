/*
 * Builds the process-wide AppState at startup and exposes the application context statically.
 */
package app.unroll

import android.app.Application
import android.content.Context

class UnrollApplication : Application() {

    lateinit var state: AppState
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so that building AppState can already read it.
        context = this
        state = AppState(this)
    }

    companion object {
        lateinit var context: Context
            private set
    }
}
