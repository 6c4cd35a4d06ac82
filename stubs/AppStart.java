package stubs;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.VpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * The app's start under Robolectric: launches MainActivity on the stand-ins and runs the user's
 * steps (-Dsteps, separated by ';'), printing the screen and the VPN interface after each:
 * "type 账号=alice", "click 连接", "match" or "cancel" (at the biometric prompt), "wait 20",
 * "network 101", "policy text" ('|' for a new line), "consent no", "sensor none", and Android's
 * "revoke", "destroy" and "android-start" (the service started with no extras).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test public void start() throws Exception {
    AndroidHost host = new AndroidHost();
    for (String step : System.getProperty("steps",
        "type 账号=alice;type 密码=correct-horse;type 租户=acme;click 连接").split(";")) {
      String[] words = step.trim().split(" ", 2);
      String rest = words.length > 1 ? words[1] : "";
      switch (words[0]) {
        case "type": host.type(rest.split("=", 2)[0], rest.split("=", 2)[1]); break;
        case "click": host.click(rest); break;
        case "match": BiometricSensor.match(); break;
        case "cancel": BiometricSensor.cancel(); break;
        case "wait": host.advance(Integer.parseInt(rest)); break;
        case "network": host.switchNetwork(Integer.parseInt(rest)); break;
        case "policy": host.policy(rest.replace('|', '\n') + "\n"); break;
        case "revoke": host.service.get().onRevoke(); break;
        case "destroy": host.service.destroy(); host.service = null; break;
        case "android-start": host.start(new Intent(VpnService.SERVICE_INTERFACE)); break;
        case "sensor": Shadow.<ShadowBiometricManager>extract(host.app.getSystemService(BiometricManager.class))
            .setCanAuthenticate(!rest.equals("none")); break;
        case "consent": host.grantConsent = !rest.equals("no"); break;
        default: throw new IllegalArgumentException(step);
      }
      String screen = host.settle().screen();
      VpnInterface tun = host.service == null ? null : VpnInterface.established;
      System.out.println("== " + step + "\n" + screen + (tun == null ? "" : "VPN: "
          + tun.addresses + " mtu " + tun.mtu + " routes " + tun.routes + " dns " + tun.dnsServers
          + " " + tun.searchDomains + " excluded " + tun.disallowed + "\n"));
    }
  }
}
