package app.unroll.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import app.unroll.AppState

/** Commits the edited recipe name when the effect leaves composition. */
internal class RecipeRenameEffect(
    private val app: AppState,
    private val id: String,
    private val nameState: MutableState<String>,
) : DisposableEffectResult {
    /**
     * Runs once on dispose, so every exit saves the last typed name, even when unchanged.
     */
    override fun dispose() { app.recipes.rename(id, nameState.value) }
}
