/*
 * Lists the recorded film recipes and shows one recipe in detail. The list shows the recipe
 * store's sorted items and opens the detail screen by recipe id. The detail screen looks the item
 * up by that id on each composition and keeps the editable name in saveable state. That same state
 * object goes to RecipeRenameEffect inside a DisposableEffect keyed on the id. Sharing renders a
 * recipe card off the main thread, compresses it with the jpeg helper and passes the bytes to
 * shareJpeg. Deleting removes the recipe and pops back, so the screen briefly shows only its bar.
 */
package app.unroll.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import app.unroll.Screen
import app.unroll.render.RecipeCard
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Every recorded film recipe, newest use first. */
@Composable
fun RecipesScreen(app: AppState) {
    val items = app.recipes.sorted
    Column(Modifier.fillMaxSize().background(Mono.c.bg)) {
        TopBar("Recipes", onBack = { app.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(top = 8.dp, bottom = 32.dp).navigationBarsPadding()) {
            if (items.isEmpty()) {
                Text(
                    "Recipes are recorded as you import Fujifilm shots.",
                    Modifier.padding(Mono.gutter).fillMaxWidth(),
                    color = Mono.c.dim, fontSize = 14.sp, textAlign = TextAlign.Center,
                )
            } else {
                // The header counts the recipes. Each row is a lambda that the section composes,
                // and a tap pushes the detail screen for that recipe's id.
                MonoSection("${items.size} recorded", rows = items.map { item ->
                    {
                        // The detail puts the short settings line and the camera on separate
                        // lines, leaving out whichever is null. The value is the use count; a
                        // recipe used three times shows ×3.
                        MonoRow(
                            item.title,
                            detail = listOfNotNull(item.recipe.shortLine, item.camera).joinToString("\n"),
                            value = "×${item.count}",
                            onClick = { app.push(Screen.RecipeDetail(item.id)) },
                        )
                    }
                })
            }
        }
    }
}

/** One recipe: its name (committed on leaving), settings rows, share as a card, delete. */
@Composable
fun RecipeDetailScreen(app: AppState, id: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Looked up again on every recomposition. After a delete it becomes null, and the body below
    // is skipped.
    val item = app.recipes.items.firstOrNull { it.id == id }
    // Keyed on the id and saved across configuration changes, so a half-typed name survives
    // rotation. It starts from the stored name, or from empty when the recipe has none.
    val name = rememberSaveable(id) { mutableStateOf(item?.name ?: "") }
    // The effect gets the same state object that the text field writes to, so it sees the latest
    // typed name. Because it is keyed on the id, it is disposed and created again if the screen
    // shows another recipe.
    DisposableEffect(id) { RecipeRenameEffect(app, id, name) }
    var sharing by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(Mono.c.bg)) {
        TopBar("Recipe", onBack = { app.pop() })
        // A deleted recipe shows only the bar while the screen slides away.
        if (item == null) return@Column
        val recipe = item.recipe
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(bottom = 32.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Column(Modifier.padding(horizontal = Mono.gutter, vertical = 8.dp)) {
                CapsLabel("Name")
                BasicTextField(
                    name.value, { name.value = it },
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    singleLine = true,
                    textStyle = TextStyle(color = Mono.c.ink, fontFamily = Mono.sans, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold),
                    cursorBrush = SolidColor(Mono.c.ink),
                    decorationBox = { inner ->
                        Box {
                            // While the name is empty, the film simulation shows as a faint
                            // placeholder. This is the same value used as the share title when the
                            // name is blank.
                            if (name.value.isEmpty()) Text(
                                recipe.filmSimulation, color = Mono.c.faint, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold,
                            )
                            inner()
                        }
                    },
                )
                // The camera is left out when null, and the count reads "1 shot" or, for example,
                // "4 shots". The last use is formatted with DAY, and the parts are joined with " ·
                // ".
                Text(
                    listOfNotNull(item.camera, if (item.count == 1) "1 shot" else "${item.count} shots", "last ${DAY.format(Instant.ofEpochMilli(item.lastUsed))}")
                        .joinToString(" · "),
                    Modifier.padding(top = 6.dp), color = Mono.c.dim, style = Mono.data(13.sp),
                )
            }
            // One row per key-value pair from recipe.rows. The rows have no chevron because
            // tapping them opens nothing.
            MonoSection("Settings", rows = recipe.rows.map { (k, v) -> { MonoRow(k, value = v, chevron = false) } })
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SecondaryButton("Delete", Modifier.weight(1f)) {
                    // The delete happens before the pop, so any recomposition during the exit
                    // finds no item and takes the early return above.
                    app.recipes.delete(id)
                    app.toast = "Recipe deleted"
                    app.pop()
                }
                PrimaryButton("Share card", Modifier.weight(1f), busy = sharing) {
                    sharing = true
                    scope.launch {
                        // A blank or whitespace-only name falls back to the film simulation, which
                        // matches the placeholder the user saw.
                        val title = name.value.ifBlank { recipe.filmSimulation }
                        // A failure in rendering, compressing or sharing becomes a toast with the
                        // exception's message, or "Couldn't share" when there is none. The busy
                        // flag is cleared after either outcome.
                        runCatching {
                            // Rendering and JPEG compression run on Dispatchers.Default. The
                            // watermark follows the Pro status at the moment the render starts.
                            val bytes = withContext(Dispatchers.Default) {
                                jpeg(RecipeCard.render(title, item.camera, recipe, watermark = !app.pro.isPro))
                            }
                            shareJpeg(context, bytes, "unroll-recipe.jpg")
                        }.onFailure { app.toast = it.message ?: "Couldn't share" }
                        sharing = false
                    }
                }
            }
        }
    }
}

/**
 * Formats the last-use date in the device's zone, with US English month names.
 */
private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US).withZone(ZoneId.systemDefault())
