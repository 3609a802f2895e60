/*
 * Checks that the home screen, started through MainActivity with the media store stubbed, shows a
 * greeting beginning "GOOD ", a tile for each listed feature and the daily free quota out of 10.
 */
package app.unroll.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.unroll.MainActivity
import app.unroll.stubs.MediaStoreStub
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun setUp() { MediaStoreStub.register() }

    @Test fun homeShowsGreetingQuotaAndTiles() {
        rule.until("home") { rule.shows("GOOD ", substring = true) }
        for (t in listOf("SD card", "Ricoh GR", "Recipes", "Clock sync", "Frame", "Walks")) rule.until(t) { rule.shows(t) }
        rule.until("quota") { rule.shows("FREE TODAY") && rule.shows(" of 10 left") }
    }
}
