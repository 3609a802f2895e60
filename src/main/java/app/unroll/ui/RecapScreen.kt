/*
 * Builds a recap card for a set of shots and lets the user save it to photos. RecapScreen renders
 * the card off the main thread whenever the shot list or the watermark flag changes, and holds the
 * bitmap in remembered state with a spinner shown until it arrives. recapInput gathers the card's
 * content from AppState. The save button hands the finished bitmap to recapSave in a coroutine
 * tied to the screen. DATE and HOURS format the title and time span, and jpeg compresses a bitmap
 * for the other screens that need bytes.
 */
package app.unroll.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.unroll.AppState
import app.unroll.media.Previews
import app.unroll.render.RecapRenderer
import app.unroll.source.Shot
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The recap card of [shots] and the walk that covers them: a preview, then save. */
@Composable
fun RecapScreen(app: AppState, shots: List<Shot>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first render finishes. While it is null the preview shows a spinner and the
    // save button stays disabled.
    var card by remember { mutableStateOf<Bitmap?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Free users get a watermarked card. The flag is a key of the effect below, so when it changes
    // the card is rendered again.
    val watermark = !app.pro.isPro
    // A change to either key cancels a render in flight and starts a new one. Only the render
    // itself is moved to Dispatchers.Default.
    LaunchedEffect(shots, watermark) {
        val input = recapInput(app, shots, watermark)
        card = withContext(Dispatchers.Default) { RecapRenderer.render(input) }
    }

    Column(Modifier.fillMaxSize().background(Mono.c.bg)) {
        TopBar("Recap card", onBack = { app.pop() })
        Box(Modifier.weight(1f).fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            // Copied to a local so the null check smart-casts, because a delegated state property
            // cannot be smart-cast.
            val bmp = card
            // The image keeps the renderer's W:H ratio. H is converted to Float so the division is
            // not truncated.
            if (bmp == null) Spinner() else Image(
                bmp.asImageBitmap(), "Recap card",
                Modifier.aspectRatio(RecapRenderer.W / RecapRenderer.H.toFloat()).card(RoundedCornerShape(12.dp)),
            )
        }
        PrimaryButton(
            "Save to photos",
            Modifier.padding(16.dp).fillMaxWidth().navigationBarsPadding(),
            enabled = card != null, busy = saving,
        ) {
            // The state is read at click time. The button is disabled while card is null, so this
            // return only guards.
            val bmp = card ?: return@PrimaryButton
            saving = true
            // The coroutine belongs to the screen's scope, so it is cancelled if the screen leaves
            // composition.
            scope.launch { recapSave(app, context, bmp); saving = false }
        }
    }
}

/** The card's content: up to six large previews, counts, cameras, looks and the covering walk. */
private suspend fun recapInput(app: AppState, shots: List<Shot>, watermark: Boolean): RecapRenderer.Input {
    val session = app.session
    // Takes the first six still shots in list order. Shots with no large preview are dropped, so
    // the card can hold fewer than six even when more stills exist.
    val photos = shots.filter { !it.isVideo }.take(6).mapNotNull { Previews.large(it, session) }
    // Each shot's corrected date, so the walk lookup and the time span use the same clock.
    val times = shots.map { app.correctedDate(it) }
    // A null walk leaves the distance, the duration and the route empty on the card.
    val walk = app.walks.walkCovering(times)
    // A recipe whose signature matches a saved recipe gives that recipe's title. A recipe with no
    // match or no title gives its film simulation, and a shot without a recipe falls back to
    // meta.look. Shots with none of these add nothing, and duplicates are removed when the input
    // is built.
    val looks = shots.mapNotNull { s ->
        s.meta?.recipe?.let { r -> app.recipes.items.firstOrNull { it.id == r.signature }?.title ?: r.filmSimulation }
            ?: s.meta?.look
    }
    // With no shots both values are null, so the title reads "Recap" and the subtitle is empty.
    // For example, shots at 14:05 and 16:40 give the subtitle "14:05 – 16:40".
    val first = times.minOrNull()
    val last = times.maxOrNull()
    return RecapRenderer.Input(
        title = first?.let { DATE.format(Instant.ofEpochMilli(it)) } ?: "Recap",
        subtitle = if (first != null && last != null) "${HOURS.format(Instant.ofEpochMilli(first))} – ${HOURS.format(Instant.ofEpochMilli(last))}" else "",
        photos = photos,
        shotCount = shots.size,
        keeperCount = shots.count { it.isKeeper },
        distanceKm = walk?.let { it.distanceMeters / 1000.0 },
        durationMillis = walk?.durationMillis(),
        cameras = shots.mapNotNull { it.meta?.cameraName?.ifEmpty { null } }.distinct(),
        looks = looks.distinct(),
        route = walk?.points?.map { it.lat to it.lon } ?: emptyList(),
        watermark = watermark,
    )
}

/**
 * The zone is read once, when these top-level values are first initialised. US English names are
 * used whatever the device locale.
 */
private val DATE = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.US).withZone(ZoneId.systemDefault())
private val HOURS = DateTimeFormatter.ofPattern("HH:mm", Locale.US).withZone(ZoneId.systemDefault())

/** JPEG bytes of [bitmap] at quality 95. */
internal fun jpeg(bitmap: Bitmap): ByteArray =
    ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
