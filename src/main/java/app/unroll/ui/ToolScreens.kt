/*
 * Builds the Pro purchase sheet, the settings screen and the list of recorded walks. Each screen
 * composes straight from AppState and writes changes back through it. The paywall reads the plan
 * products and prices from the Pro state and starts a purchase with the current activity. Settings
 * edits the settings object in place, resets the import ledger and clears per-camera clock
 * offsets. The walks screen sorts walks and deletes them through the walk store. ToggleRow is the
 * on/off row shared by the importing toggles and the debug toggle, and link taps go through the
 * platform URI handler with any exception dropped.
 */
package app.unroll.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.AppState
import app.unroll.BuildConfig
import app.unroll.Legal
import app.unroll.data.AlbumMode
import app.unroll.data.AutoImportRule
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** What Pro gives, its two plans with their store prices, restore, and the legal links. */
@Composable
fun PaywallSheet(app: AppState, onClose: () -> Unit) {
    val pro = app.pro
    // Null when the composition has no activity. In that case both purchase buttons stay disabled,
    // which is what lets their handlers use !! on it.
    val activity = LocalActivity.current
    val uri = LocalUriHandler.current
    Column(Modifier.fillMaxSize().background(Mono.c.bg).verticalScroll(rememberScrollState()).navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
            IconButton(Ph.close, "Close", filled = true, onClick = onClose)
        }
        Column(Modifier.padding(horizontal = Mono.gutter + 4.dp).padding(bottom = 24.dp)) {
            PhIcon(Ph.crown, null, size = 34.dp)
            Text("Unroll Pro", Modifier.padding(top = 12.dp), color = Mono.c.ink, fontSize = 34.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = (-1).sp)
        }
        MonoSection("With Pro", rows = listOf("Unlimited imports", "Auto-import picks", "Every frame", "No watermark").map { t ->
            { MonoRow(t, chevron = false) { PhIcon(Ph.check, null, size = 16.dp) } }
        })
        Column(Modifier.padding(16.dp).padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A plan can be bought only once Play has loaded its product.
            val yearly = pro.yearly
            val lifetime = pro.lifetime
            // Both buttons share pro.purchasing, so a purchase in progress marks both busy. Each
            // handler runs only while its button is enabled, so the product it unwraps is
            // non-null.
            PrimaryButton("Yearly · ${pro.yearlyPrice}", Modifier.fillMaxWidth(), enabled = yearly != null && activity != null,
                busy = pro.purchasing) { pro.buy(activity!!, yearly!!) }
            SecondaryButton("Lifetime · ${pro.lifetimePrice}", Modifier.fillMaxWidth(), enabled = lifetime != null && activity != null,
                busy = pro.purchasing) { pro.buy(activity!!, lifetime!!) }
            // Any message from the Pro state appears under the buttons, centred.
            pro.message?.let { Text(it, Modifier.fillMaxWidth(), color = Mono.c.dim, fontSize = 14.sp, textAlign = TextAlign.Center) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // Restore asks the Pro state to recheck purchases, and its result can surface in
            // pro.message above.
            TextAction("Restore") { pro.restore() }
            // runCatching drops any exception from opening the link, so a device that cannot open
            // it does not crash the sheet.
            TextAction("Terms") { runCatching { uri.openUri(Legal.TERMS) } }
            TextAction("Privacy") { runCatching { uri.openUri(Legal.PRIVACY) } }
        }
    }
}

/** Every setting, the per-camera clock offsets, the import ledger, Pro and the legal links. */
@Composable
fun SettingsScreen(app: AppState) {
    val s = app.settings
    val pro = app.pro
    val uri = LocalUriHandler.current
    Column(Modifier.fillMaxSize().background(Mono.c.bg)) {
        TopBar("Settings", onBack = { app.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Column {
                SectionLabel("Auto-import")
                // Picks only is a Pro choice.
                TabStrip(AutoImportRule.entries.filter { it != AutoImportRule.KEEPERS || pro.isPro }, s.autoImport, { it.label }) { s.autoImport = it }
                SectionLabel("Albums")
                // Every album mode is offered, whether or not the user has Pro. The strip writes
                // the choice straight into settings.
                TabStrip(AlbumMode.entries, s.albumMode, { it.label }) { s.albumMode = it }
            }
            // Each row is a lambda the section composes, and each toggle writes straight to its
            // settings property. The last row resets the import ledger on tap and shows how many
            // ids the ledger holds.
            MonoSection("Importing", rows = listOf(
                { ToggleRow("Include RAW", "Copy the RAW beside its JPEG.", s.includeRAW) { s.includeRAW = it } },
                { ToggleRow("Add locations", "Write GPS into imported copies.", s.geotag) { s.geotag = it } },
                { ToggleRow("Borrow phone locations", "Use photos taken on this phone at the same time.", s.borrowPhoneLocations) { s.borrowPhoneLocations = it } },
                { ToggleRow("Eject when done", "Release a USB camera after an import.", s.autoEject) { s.autoEject = it } },
                { MonoRow("Forget imported frames", "${app.ledger.ids.size} marked as imported", chevron = false, onClick = { app.ledger.reset() }) },
            ))
            // Shown only when at least one camera model has an offset. Each value is in seconds
            // with a sign and no decimals: 12.4 shows "+12 s" and -3 shows "-3 s". The trash
            // button passes null to setClockOffset to clear that model.
            if (s.clockOffsets.isNotEmpty()) MonoSection("Clock offsets", rows = s.clockOffsets.map { (model, sec) ->
                { MonoRow(model, value = String.format(Locale.US, "%+.0f s", sec), chevron = false) {
                    IconButton(Ph.trash, "Clear") { s.setClockOffset(model, null) }
                } }
            })
            // listOfNotNull drops the debug toggle outside debug builds. The first row is either
            // the row for an unlocked Pro or an offer that opens the paywall through
            // app.showPaywall.
            MonoSection("Pro", rows = listOfNotNull(
                if (pro.isPro) ComposableSingletonsToolScreens.proUnlockedRow
                else { { MonoRow("Get Pro", "Unlimited imports, auto-import picks, every frame, no watermark.", onClick = { app.showPaywall = true }) } },
                { MonoRow("Restore purchases", pro.message, onClick = { pro.restore() }) },
                if (BuildConfig.DEBUG) { { ToggleRow("Debug Pro", null, pro.debugUnlock) { pro.debugUnlock = it } } } else null,
            ))
            // Each label is paired with its Legal link. As in the paywall, a failure to open the
            // link is ignored.
            MonoSection("About", rows = listOf("Terms" to Legal.TERMS, "Privacy" to Legal.PRIVACY, "Support" to Legal.SUPPORT).map { (t, url) ->
                { MonoRow(t, onClick = { runCatching { uri.openUri(url) } }) }
            })
        }
    }
}

/**
 * Tapping anywhere on the row calls set with the opposite of on. The chip is given the same setter
 * and shows "On" or "Off".
 */
@Composable
private fun ToggleRow(title: String, detail: String?, on: Boolean, set: (Boolean) -> Unit) {
    MonoRow(title, detail, chevron = false, onClick = { set(!on) }) { ChipToggle(if (on) "On" else "Off", on, set) }
}

/** Recorded walks, newest first, each deletable. */
@Composable
fun WalksScreen(app: AppState) {
    // Sorted again on each composition by start time, latest first.
    val walks = app.walks.walks.sortedByDescending { it.start }
    Column(Modifier.fillMaxSize().background(Mono.c.bg)) {
        TopBar("Walks", onBack = { app.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 32.dp)) {
            // The empty message points the user to Home to start a walk.
            if (walks.isEmpty()) Text("No walks yet. Start one from Home.", Modifier.fillMaxWidth().padding(32.dp),
                color = Mono.c.dim, fontSize = 15.sp, textAlign = TextAlign.Center)
            else MonoSection("Recorded", "${walks.size}", walks.map { w ->
                {
                    // Whole seconds, split into h:mm:ss below. For example, 3,725,000 ms gives
                    // 3725 s, which shows as 1:02:05.
                    val s = w.durationMillis() / 1000
                    // The title is the start time in the device locale's medium date and short
                    // time format. The detail adds the distance in km to two decimals and the
                    // number of recorded points, with " · Demo" after it for demo walks.
                    MonoRow(
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(w.start)),
                        String.format(Locale.US, "%d:%02d:%02d · %.2f km · %d fixes", s / 3600, s % 3600 / 60, s % 60,
                            w.distanceMeters / 1000.0, w.points.size) + if (w.isDemo) " · Demo" else "",
                        chevron = false,
                    ) { IconButton(Ph.trash, "Delete") { app.walks.delete(w) } }
                }
            })
            Spacer(Modifier.height(8.dp))
        }
    }
}
