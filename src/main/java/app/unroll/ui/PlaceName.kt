package app.unroll.ui

import android.content.Context
import android.location.Geocoder

import java.util.Locale

/** Name of the place behind a fix, or null when the geocoder finds none or fails. */
internal suspend fun placeName(context: Context, loc: app.unroll.core.Fix): String? = runCatching {
    val p = Geocoder(context, Locale.getDefault())
        .getFromLocation(loc.lat, loc.lon, 1)?.firstOrNull()
    // Prefers the sub-locality, then the locality, and uses the feature name only when both are
    // null.
    p?.let { listOfNotNull(it.subLocality, it.locality).firstOrNull() ?: it.featureName }
}.getOrNull()
