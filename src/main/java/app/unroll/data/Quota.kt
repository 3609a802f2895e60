/*
 * Counts uses per calendar day in the "quota" shared preferences, storing today's ISO date beside
 * the count, and exposes the count as Compose state.
 */
package app.unroll.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import kotlin.math.max

/** Daily free uses, counted on-device and reset when the day changes. */
class Quota(context: Context) {
  private val prefs = context.getSharedPreferences("quota", Context.MODE_PRIVATE)
  var usedToday: Int by mutableStateOf(if (prefs.getString("day", null) == today) prefs.getInt("used", 0) else 0); private set
  /**
   * Reading after the day changes zeroes a stale count; the result never drops below zero, so 12
   * used gives 0.
   */
  val remaining: Int get() { if (prefs.getString("day", null) != today && usedToday != 0) usedToday = 0; return max(0, FREE_PER_DAY - usedToday) }

  @Synchronized
  fun consume() {
    // Both day and count are rewritten on every call, so the first call of a new day stores 1.
    if (prefs.getString("day", null) != today) usedToday = 0
    usedToday += 1
    prefs.edit().putString("day", today).putInt("used", usedToday).apply()
  }

  private val today: String get() = LocalDate.now().toString()
  companion object { const val FREE_PER_DAY = 10 }
}
