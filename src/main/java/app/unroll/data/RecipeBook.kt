/*
 * Keeps recorded film recipes as Compose state, loaded from recipes.json when constructed and
 * written back in full after every change. record merges entries by recipe signature: a match gets
 * its count raised and its lastUsed advanced, otherwise a new item starts at count 1. rename and
 * delete match on id, which is that same signature. Each change assigns a new list instead of
 * editing the old one in place, so observers see a new value.
 */
package app.unroll.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.unroll.core.FilmRecipe
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Every unique film recipe recorded, keyed by signature, counting how many
 * times each was recorded and when it was last used. Recipes can be given
 * an optional name; a blank name clears it.
 */
class RecipeBook(private val disk: Disk) {

    @Serializable
    data class Item(
        val recipe: FilmRecipe,
        val name: String? = null,
        val camera: String? = null,
        val count: Int,
        val lastUsed: Long,
    ) {
        val id: String get() = recipe.signature
        /**
         * With no name set, the film simulation serves as the display title.
         */
        val title: String get() = name ?: recipe.filmSimulation
    }

    private val serializer = ListSerializer(Item.serializer())

    var items by mutableStateOf(disk.load(serializer, "recipes.json") ?: emptyList())
        private set

    @Synchronized
    fun record(recipe: FilmRecipe, camera: String?, date: Long) {
        val i = items.indexOfFirst { it.recipe.signature == recipe.signature }
        items = if (i >= 0) items.toMutableList().apply {
            // maxOf keeps the newer time, so an older import cannot pull lastUsed back: recording
            // a date of 100 against a lastUsed of 200 leaves it at 200.
            this[i] = this[i].copy(count = this[i].count + 1,
                lastUsed = maxOf(this[i].lastUsed, date))
        } else items + Item(recipe, camera = camera, count = 1, lastUsed = date)
        disk.save(serializer, items, "recipes.json")
    }

    fun rename(id: String, name: String) {
        // A blank name such as "  " is stored as null, so title falls back to the film simulation.
        items = items.map { if (it.id == id) it.copy(name = name.ifBlank { null }) else it }
        disk.save(serializer, items, "recipes.json")
    }

    fun delete(id: String) {
        items = items.filter { it.id != id }
        disk.save(serializer, items, "recipes.json")
    }

    /**
     * Sorted newest first, recomputed on every read.
     */
    val sorted: List<Item> get() = items.sortedByDescending { it.lastUsed }
}
