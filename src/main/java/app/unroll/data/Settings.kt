/*
 * Exposes user preferences as Compose-observable properties. Each scalar is a mutableStateOf
 * seeded from SharedPreferences, and its setter updates the state first and then writes the same
 * key asynchronously with apply(). Clock offsets and frame options are loaded instead through Disk
 * from JSON files, and each change rewrites the whole file. Enum preferences fall back to their
 * default when the stored string is not a valid constant name.
 */
package app.unroll.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import app.unroll.core.FrameOptions
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * User preferences. Small values in SharedPreferences; clock offsets (a map)
 * and frame options as JSON on disk.
 */
class Settings(context: Context, private val disk: Disk) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * valueOf throws on an unknown name, and runCatching turns that into OFF rather than failing
     * construction.
     */
    private val _autoImport = mutableStateOf(
        runCatching { AutoImportRule.valueOf(prefs.getString("autoImport", "OFF")!!) }
            .getOrDefault(AutoImportRule.OFF))
    var autoImport: AutoImportRule
        get() = _autoImport.value
        set(v) { _autoImport.value = v; prefs.edit().putString("autoImport", v.name).apply() }

    private val _includeRAW = mutableStateOf(prefs.getBoolean("includeRAW", true))
    var includeRAW: Boolean
        get() = _includeRAW.value
        set(v) { _includeRAW.value = v; prefs.edit().putBoolean("includeRAW", v).apply() }

    private val _geotag = mutableStateOf(prefs.getBoolean("geotag", true))
    var geotag: Boolean
        get() = _geotag.value
        set(v) { _geotag.value = v; prefs.edit().putBoolean("geotag", v).apply() }

    /**
     * The stored key "borrowPhone" differs from the property name; it must stay unchanged so that
     * values already saved are still read.
     */
    private val _borrow = mutableStateOf(prefs.getBoolean("borrowPhone", true))
    var borrowPhoneLocations: Boolean
        get() = _borrow.value
        set(v) { _borrow.value = v; prefs.edit().putBoolean("borrowPhone", v).apply() }

    private val _album = mutableStateOf(
        runCatching { AlbumMode.valueOf(prefs.getString("albumMode", "SINGLE")!!) }
            .getOrDefault(AlbumMode.SINGLE))
    var albumMode: AlbumMode
        get() = _album.value
        set(v) { _album.value = v; prefs.edit().putString("albumMode", v.name).apply() }

    private val _autoEject = mutableStateOf(prefs.getBoolean("autoEject", false))
    var autoEject: Boolean
        get() = _autoEject.value
        set(v) { _autoEject.value = v; prefs.edit().putBoolean("autoEject", v).apply() }

    private val offsetsSerializer = MapSerializer(String.serializer(), Double.serializer())

    private val _offsets = mutableStateOf(
        disk.load(offsetsSerializer, "clock-offsets.json") ?: emptyMap()
    )
    val clockOffsets: Map<String, Double>
        get() = _offsets.value

    /**
     * A null model or a model with no entry gives an offset of 0.0 seconds.
     */
    fun clockOffset(model: String?): Double = model?.let { clockOffsets[it] } ?: 0.0

    fun setClockOffset(model: String, seconds: Double?) {
        // Passing null removes the model's entry rather than storing zero; a value replaces any
        // existing entry for that model.
        _offsets.value = if (seconds == null) clockOffsets - model
                         else clockOffsets + (model to seconds)
        disk.save(offsetsSerializer, clockOffsets, "clock-offsets.json")
    }

    private val _frame = mutableStateOf(
        disk.load(FrameOptions.serializer(), "frame-options.json") ?: FrameOptions()
    )
    var frameOptions: FrameOptions
        get() = _frame.value
        set(v) {
            _frame.value = v
            // Each assignment saves the entire options object, so changing one field means
            // assigning a copied FrameOptions.
            disk.save(FrameOptions.serializer(), v, "frame-options.json")
        }
}
