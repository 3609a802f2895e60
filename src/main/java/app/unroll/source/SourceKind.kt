/*
 * Lists the possible source kinds, each paired with a fixed text label.
 */
package app.unroll.source

enum class SourceKind(val label: String) {
    USB("USB-C"),
    CARD("Card"),
    WIFI("Wi-Fi"),
    DEMO("Demo"),
}
