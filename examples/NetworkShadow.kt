// The device's network, as the host supplies it: Robolectric's Network cannot resolve host names
// (Android's resolver is not on the JVM), so this one resolves them with the JVM's.
package examples

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class NetworkShadow : ShadowNetwork() {
  @Implementation
  fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
