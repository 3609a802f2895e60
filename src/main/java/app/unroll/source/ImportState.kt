/*
 * Progress of one file's import, from untouched through queued and importing to done or failed.
 */
package app.unroll.source

sealed interface ImportState {
    data object None : ImportState
    data object Queued : ImportState
    /**
     * fraction is the share of the file imported so far.
     */
    data class Importing(val fraction: Double) : ImportState
    data object Done : ImportState
    data class Failed(val message: String) : ImportState
}
