package app.unroll.ui

import androidx.annotation.DrawableRes
import app.unroll.R

// App glyphs. Each maps to a `ph_*` vector under res/drawable, and the UI
// renders the drawable by resource id.
enum class GlyphKind(@DrawableRes val res: Int) {
    /**
     * Entry names describe the use, not the drawable; RECIPES shows an aperture and MAP a path.
     */
    USB(R.drawable.ph_usb),
    CARD(R.drawable.ph_sim_card),
    WIFI(R.drawable.ph_wifi_high),
    RECIPES(R.drawable.ph_aperture),
    CLOCK(R.drawable.ph_timer),
    FRAME(R.drawable.ph_frame_corners),
    MAP(R.drawable.ph_path),
    GEAR(R.drawable.ph_gear_six),
    VIDEO(R.drawable.ph_video_camera)
}
