/*
 * Compile-time constants holding the web addresses of the terms, privacy and support pages.
 */
package app.unroll

object Legal {
    const val TERMS   = "https://unroll.example/en/terms"
    const val PRIVACY = "https://unroll.example/en/privacy"
    const val SUPPORT = "https://unroll.example/en/support"
}
