/*
 * Clamps Long offsets into Int range and finds the first entry carrying a given tag.
 */
package app.unroll.core

fun pos(l: Long): Int = if (l >= 0 && l < Int.MAX_VALUE) l.toInt() else Int.MAX_VALUE
fun tag(entries: List<TiffEntry>, tag: Int): TiffEntry? = entries.firstOrNull { it.tag == tag }
