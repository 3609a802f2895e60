package app.unroll.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** Clears the keep-screen-on flag when the effect leaves composition. */
internal class ScreenFlagRelease(private val window: Window?) : DisposableEffectResult {
    /**
     * A null window is skipped; clearing the flag lets the display sleep again.
     */
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
