/*
 * Pairs a primary frame with an optional RAW companion.
 */
package app.unroll.core

class PairedShot<T>(val primary: CardItem<T>, val raw: CardItem<T>?, val locked: Boolean) {
    val dateMillis: Long get() = primary.dateMillis
}
