/*
 * Draws two private home-screen composables: a full-width white button with a bold label and a
 * trailing icon, and a strip of faint film sprocket holes. Sprockets spaces its holes by a pitch
 * set from the canvas width and slides them left by a fractional phase.
 */
package app.unroll.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Home screen ────────────────────────────────────────────────────────

@Composable
private fun HeroButton(text: String, icon: Int, onClick: () -> Unit) {
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.heightIn(min = 52.dp)
			.tilePress(0.97f, onClick = onClick)
			.background(Color.White, RoundedCornerShape(16.dp))
			.padding(horizontal = 18.dp),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically
	) {
		// Weight 1f lets the label take all spare width, which pushes the icon to the trailing
		// edge.
		Text(
			text,
			color = Color.Black,
			fontSize = 15.sp,
			fontWeight = FontWeight.ExtraBold,
			modifier = Modifier.weight(1f)
		)
		PhIcon(icon, null, tint = Color.Black, size = 18.dp)
	}
}

// Row of film sprocket holes, shifted left by phase (measured in hole pitches).
@Composable
private fun Sprockets(phase: Float) {
	Canvas(Modifier.fillMaxWidth().height(26.dp)) {
		// Fifteen pitches span the width, so a 300px canvas gives a 20px pitch.
		val pitch = size.width / 15f
		val w = 10.dp.toPx()
		val h = 6.dp.toPx()
		val y = (size.height - h) / 2f
		// Each hole is centred in its pitch cell, then moved left by phase pitches; with a 20px
		// pitch, phase 0.5 shifts every hole 10px.
		var x = (-phase * pitch) + (pitch - w) / 2f
		// Drawing stops once x reaches the right edge, so a phase in the range 0 to 1 draws
		// fifteen or sixteen holes.
		while (x < size.width) {
			drawRoundRect(
				Color.White.copy(alpha = 0.14f),
				topLeft = Offset(x, y), size = Size(w, h),
				cornerRadius = CornerRadius(1.5.dp.toPx())
			)
			x += pitch
		}
	}
}
