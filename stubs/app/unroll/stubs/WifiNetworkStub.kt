/*
 * Stand-in for a connection bound to the phone's Wi-Fi network (android.net.Network.openConnection).
 * Robolectric lists a Wi-Fi network, but its Android DNS path calls an API the JVM lacks; here the
 * connection goes out on the JVM's own route. Registered for every test in robolectric.properties.
 */
package app.unroll.stubs

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.URL
import java.net.URLConnection

@Implements(Network::class)
class WifiNetworkStub : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
