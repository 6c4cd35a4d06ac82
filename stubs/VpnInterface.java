package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the system's VPN interface under Robolectric, a shadow of VpnService.Builder: it
 * records the layout that the service builds and, once VPN consent is held, establishes it as an
 * open descriptor (on /dev/null, since no tun device exists here).
 */
@Implements(VpnService.Builder.class)
public class VpnInterface {
  /** The last interface established, or null. */
  public static VpnInterface established;
  public final List<String> addresses = new ArrayList<>();
  public final List<String> routes = new ArrayList<>();
  public final List<String> dnsServers = new ArrayList<>();
  public final List<String> searchDomains = new ArrayList<>();
  public final List<String> disallowed = new ArrayList<>();
  public int mtu;
  @RealObject private VpnService.Builder builder;

  @Implementation protected VpnService.Builder setMtu(int value) {
    mtu = value;
    return builder;
  }

  @Implementation protected VpnService.Builder addAddress(String address, int prefix) {
    addresses.add(address + "/" + prefix);
    return builder;
  }

  @Implementation protected VpnService.Builder addRoute(String address, int prefix) {
    routes.add(address + "/" + prefix);
    return builder;
  }

  @Implementation protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(address);
    return builder;
  }

  @Implementation protected VpnService.Builder addSearchDomain(String domain) {
    searchDomains.add(domain);
    return builder;
  }

  @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) {
    disallowed.add(packageName);
    return builder;
  }

  /** Null while VpnService.prepare still asks for consent, as the system answers. */
  @Implementation protected ParcelFileDescriptor establish() throws IOException {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
    established = this;
    return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
  }

  @Resetter public static void reset() { established = null; }
}
