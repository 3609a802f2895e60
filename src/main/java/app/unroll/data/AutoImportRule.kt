package app.unroll.data

/** Which new items are imported automatically. */
enum class AutoImportRule(val label: String) {
    /**
     * OFF imports nothing automatically; the user is asked instead.
     */
    OFF("Ask me"),
    KEEPERS("Picks only"),
    ALL_NEW("Everything new"),
}
