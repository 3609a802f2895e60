/*
 * Hosts the Compose UI on the application-wide AppState and feeds USB-attach intents into it,
 * whether they arrive at launch or reach the already running activity.
 */
package app.unroll

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.unroll.ui.Root
import app.unroll.ui.UnrollTheme

class MainActivity : ComponentActivity() {

    /**
     * Fetched on each access, and relies on UnrollApplication.onCreate having already assigned
     * state.
     */
    private val state: AppState get() = (application as UnrollApplication).state

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Runs before setContent, so a device from the launching intent is already in state when
        // Root first composes.
        handle(intent)
        setContent {
            UnrollTheme(false) {
                Root(state)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); handle(intent)
    }

    override fun onResume() {
        super.onResume(); state.pro.refresh()
    }

    private fun handle(intent: Intent?) {
        if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            // API 33 added the typed overload, while earlier releases only offer the deprecated
            // untyped one.
            val device =
                if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            device?.let { state.usb.attached = it; state.usb.connect(it) }
        }
    }
}
