/*
 * Maps UI roles to drawable resource ids in a single object, so screens refer to an icon by its
 * role and swapping a glyph means changing one line here. Each value is a plain Int resource id
 * read from R.
 */
package app.unroll.ui

import app.unroll.R

/**
 * Phosphor drawables used across the UI, by semantic name.
 */
object Ph {
    val camera = R.drawable.ph_camera
    /**
     * The SD-card icon reuses the SIM-card glyph.
     */
    val sd = R.drawable.ph_sim_card
    val wifi = R.drawable.ph_wifi_high
    val recipes = R.drawable.ph_aperture
    val timer = R.drawable.ph_timer
    val frame = R.drawable.ph_frame_corners
    val path = R.drawable.ph_path
    val gear = R.drawable.ph_gear_six
    val video = R.drawable.ph_video_camera
    val lock = R.drawable.ph_lock_simple_fill
    val star = R.drawable.ph_star_fill
    /**
     * Outlined counterpart of star, which points at the filled glyph.
     */
    val starOutline = R.drawable.ph_star
    val check = R.drawable.ph_check_bold
    val checkCircle = R.drawable.ph_check_circle_fill
    val back = R.drawable.ph_arrow_left
    val forward = R.drawable.ph_arrow_right_bold
    val close = R.drawable.ph_x
    val share = R.drawable.ph_export
    val more = R.drawable.ph_dots_three_bold
    val play = R.drawable.ph_play_fill
    val stop = R.drawable.ph_stop_fill
    val chevron = R.drawable.ph_caret_right_bold
    val caretDown = R.drawable.ph_caret_down_bold
    val trash = R.drawable.ph_trash
    val pin = R.drawable.ph_map_pin
    val film = R.drawable.ph_film_strip
    val images = R.drawable.ph_images
    val usb = R.drawable.ph_usb
    val plug = R.drawable.ph_plug
    val sliders = R.drawable.ph_sliders_horizontal
    val copy = R.drawable.ph_copy
    val crown = R.drawable.ph_crown_simple
    val qr = R.drawable.ph_qr_code
}
