package app.unroll.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.fail

/** Moves the Compose clock and the main looper on until [done] holds, or fails after [seconds]. */
fun AndroidComposeTestRule<*, *>.until(what: String, seconds: Int = 60, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        mainClock.advanceTimeBy(50)
        if (done()) return
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** True when some text on screen equals [text] (or contains it, with [substring]). */
fun AndroidComposeTestRule<*, *>.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Waits for an enabled node showing [text], then taps the first one. */
fun AndroidComposeTestRule<*, *>.tap(text: String, substring: Boolean = false) {
    val enabled = hasText(text, substring) and isEnabled()
    until("\"$text\"") { onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
    val node = onAllNodes(enabled).onFirst()
    runCatching { node.performScrollTo() }    // a node outside a scrolling column can't scroll
    node.performClick()
}
