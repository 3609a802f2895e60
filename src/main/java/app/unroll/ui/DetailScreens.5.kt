package app.unroll.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.core.FilmRecipe

// RecipeSummary: a tappable header showing the film simulation, a settings count and a
// disclosure marker, plus an animated section that lists the remaining recipe rows when expanded.
@Composable
fun RecipeSummary(recipe: FilmRecipe, expanded: Boolean, onToggle: () -> Unit) {
    Column {
        // The whole row is clickable, so a tap anywhere on the header toggles the section.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets this column take all spare width, which pushes the count and the
            // disclosure marker to the end of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                CapsLabel("Recipe")
                Text(recipe.filmSimulation, color = Mono.c.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            }
            // The count leaves out the first row because the header already shows it, and it must
            // stay in step with the drop(1) below. For example, 5 rows reads "4 settings".
            Text(
                if (expanded) "Hide" else "${recipe.rows.size - 1} settings",
                color = Mono.c.dim,
                style = Mono.data(11.sp)
            )
            Disclosure(expanded)
        }
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(Mono.settle()) + fadeIn(),
            exit = shrinkVertically(Mono.settle()) + fadeOut()
        ) {
            // The first row is the film simulation shown in the header.
            Column(Modifier.padding(top = 6.dp)) {
                recipe.rows.drop(1).forEach { (l, v) -> DataRow(l, v) }
            }
        }
    }
}
