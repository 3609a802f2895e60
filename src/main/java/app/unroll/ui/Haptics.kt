package app.unroll.ui

import android.view.HapticFeedbackConstants
import android.view.View

// Haptic feedback helpers: consistent ticks for interaction.
object Haptics {
    /**
     * Results of performHapticFeedback are ignored, so no tick is a silent no-op.
     */
    @Suppress("DEPRECATION")
    fun tick(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
    @Suppress("DEPRECATION")
    fun confirm(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    }
    @Suppress("DEPRECATION")
    fun press(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
}
