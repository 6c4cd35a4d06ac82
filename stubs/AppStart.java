package stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: launches MainActivity on the stand-ins and runs the user's
 * steps (-Dsteps, separated by ';'), printing the screen and the VPN interface after each:
 * "type 账号=alice", "click 连接", "match", "cancel", "wait 20", "network 101", "policy text" (each
 * "|" a new line), "revoke", "consent no". Without -Dsteps it signs in with stubs/policy's account.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test public void start() throws Exception {
    AndroidHost host = new AndroidHost();
    String steps = System.getProperty("steps",
        "type 账号=alice;type 密码=correct-horse;type 租户=acme;click 连接");
    print("start", host);
    for (String step : steps.split(";")) {
      String word = step.trim().split(" ", 2)[0];
      String rest = step.trim().substring(word.length()).trim();
      if (word.equals("type")) host.type(rest.split("=", 2)[0], rest.split("=", 2)[1]);
      else if (word.equals("click")) host.click(rest);
      else if (word.equals("match")) BiometricSensor.match();
      else if (word.equals("cancel")) BiometricSensor.cancel();
      else if (word.equals("wait")) host.advance(Integer.parseInt(rest));
      else if (word.equals("network")) host.switchNetwork(Integer.parseInt(rest));
      else if (word.equals("policy")) host.policy(rest.replace('|', '\n') + "\n");
      else if (word.equals("revoke")) host.service.get().onRevoke();
      else if (word.equals("consent")) host.grantConsent = !rest.equals("no");
      else throw new IllegalArgumentException("unknown step: " + step);
      print(step.trim(), host.settle());
    }
  }

  private static void print(String step, AndroidHost host) {
    VpnInterface tun = VpnInterface.established;
    System.out.println("== " + step + "\n" + host.screen() + (host.service == null || tun == null ? ""
        : "VPN interface: " + tun.addresses + " mtu " + tun.mtu + " routes " + tun.routes + " dns "
            + tun.dnsServers + " search " + tun.searchDomains + " excluded " + tun.disallowed + "\n"));
  }
}
