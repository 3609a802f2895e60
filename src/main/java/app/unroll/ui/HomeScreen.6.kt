/*
 * Builds the home-screen card that shows how many free imports are left, using the shared
 * AppState. It reads only app.quota.remaining and writes only app.showPaywall, which it sets to
 * true on a tap anywhere on the card. Below the count, a row of ten pills animates toward the new
 * fill whenever the remaining value changes.
 */
package app.unroll.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState

@Composable
private fun QuotaCard(app: AppState, modifier: Modifier) {
    val left = app.quota.remaining
    // The total is fixed here rather than read from the quota. If remaining is above 10, every
    // pill is filled while the text reads, say, "12 of 10 left". If it is 0 or below, every pill
    // is empty.
    val total = 10
    Column(
        modifier = modifier
            .fillMaxWidth()
            .tilePress(0.98f, onTap = { app.showPaywall = true })
            .card()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CapsLabel("Free today", size = 10.sp)
            Spacer(Modifier.weight(1f))
            AnimatedCount(
                left, Mono.data(14.sp, FontWeight.ExtraBold), Mono.c.ink,
            )
            Text(
                " of $total left",
                color = Mono.c.dim,
                style = Mono.data(14.sp, FontWeight.Bold),
            )
        }
        // One pill per free import; filled pills animate in one after another.
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            for (i in 0 until total) {
                // Pill i is filled while its index is below the count: with left = 3, pills 0 to 2
                // fill and pills 3 to 9 stay empty.
                val filled = i < left
                // The delay grows by 40 ms per index, so pill 9 starts 360 ms after pill 0 and
                // finishes at 620 ms. The same stagger applies when pills empty after the count
                // drops.
                val frac by animateFloatAsState(
                    targetValue = if (filled) 1f else 0f,
                    animationSpec = tween(260, delayMillis = i * 40),
                    label = "seg",
                )
                // The outer box is the track, clipped to a capsule so that partial fills keep
                // rounded ends.
                Box(
                    Modifier
                        .weight(1f)
                        .height(6.dp)
                        .clip(CircleShape)
                        .background(Mono.c.raised),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(frac)
                            .height(6.dp)
                            .background(Mono.c.ink, CircleShape),
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Unlimited imports, auto-import picks, every frame, no watermark.",
                modifier = Modifier.weight(1f),
                color = Mono.c.dim,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.width(12.dp))
            // This has no tap handler of its own; it relies on the card-level tap to open the
            // paywall.
            Row(
                Modifier
                    .height(36.dp)
                    .background(Mono.c.ink, CircleShape)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PhIcon(Ph.crown, null, tint = Mono.c.bg, size = 15.dp)
                Spacer(Modifier.width(6.dp))
                Text("Get Pro", color = Mono.c.bg, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
