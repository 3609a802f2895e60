package app.unroll.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 54.dp)
            .tilePress(scaleTo = 0.97f, enabled = enabled && !busy, onClick = onClick)
            .background(Mono.c.raised, RoundedCornerShape(Mono.radius))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Busy shows only the spinner, without the label; the spinner keeps full colour even when
        // disabled.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Mono.c.ink, strokeWidth = 2.dp)
        } else {
            Text(
                text,
                color = Mono.c.ink.copy(alpha = if (enabled) 1f else 0.3f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun IconButton(
    icon: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .size(42.dp)
            .tilePress(scaleTo = 0.90f, onClick = onClick)
            .background(if (filled) Mono.c.raised else Color.Transparent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        PhIcon(icon, contentDescription, size = 21.dp)
    }
}
