/*
 * Wraps View.performHapticFeedback behind four named feedback kinds. tap, tick and confirm swallow
 * any Throwable the call raises. confirm falls back to tap below API 30, where the CONFIRM
 * constant is not available.
 */
package app.unroll.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

// Haptic feedback helpers: consistent ticks for interaction.
object Haptics {
    fun tap(view: View) { try { view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (_: Throwable) {} }
    fun tick(view: View) { try { view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) } catch (_: Throwable) {} }
    fun confirm(view: View) {
        if (Build.VERSION.SDK_INT >= 30) {
            try { view.performHapticFeedback(HapticFeedbackConstants.CONFIRM) } catch (_: Throwable) {}
        } else tap(view)
    }
    /**
     * The suppression covers the deprecated VIRTUAL_KEY constant used below.
     */
    @Suppress("DEPRECATION")
    fun press(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
}
