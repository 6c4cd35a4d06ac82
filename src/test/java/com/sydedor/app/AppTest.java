/*
 * Runs the app end to end under Robolectric through AndroidHost, which types, clicks and lets the
 * main looper and worker threads settle, then checks the screen text and the recorded VPN
 * interface. Each test gets a fresh host that writes the sample policy, so policy edits made with
 * host.policy apply to that test only. The tests cover password and biometric sign-in, consent
 * refusal, disconnect and revoke, mode switches and their rejection, starts without or with bad
 * credentials, policy polling, network changes and destroy.
 */
package com.sydedor.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowVpnService;

import stubs.AndroidHost;
import stubs.BiometricSensor;
import stubs.VpnInterface;

/** Each job of the app, run from MainActivity as a user runs it, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private AndroidHost host;
  /**
   * Sample policy text; tests derive changed policies from it by string edits.
   */
  private String policy;

  @Before public void launch() throws Exception {
    host = new AndroidHost();
    policy = host.samplePolicy;
  }

  private AndroidHost connect() { return host.signIn("alice", "correct-horse", "acme"); }

  /**
   * The whole screen is the failure message, so a missing line shows what was there instead.
   */
  private void shows(String text) { assertTrue(host.screen(), host.screen().contains(text)); }

  /**
   * Treats a successful handoff as proof that the core is signed in.
   */
  private static boolean signedIn() throws Exception {
    return new JSONObject(ZtnaCore.nativeHandoffSafe()).optBoolean("ok");
  }

  /**
   * The expected layout values come from the sample policy; the exclusion list starts with the
   * app's own package.
   */
  @Test public void signInConnectsWithThePolicysLayout() {
    connect();
    shows("TZ零信任 " + BuildInfo.VERSION);
    shows("隧道：ACTIVE · SPLIT");
    VpnInterface tun = VpnInterface.established;
    assertEquals(asList("100.64.10.2/32"), tun.addresses);
    assertEquals(1280, tun.mtu);
    assertEquals(asList("10.10.0.0/16", "172.16.0.0/12", "198.18.0.0/15", "10.10.0.53/32"), tun.routes);
    assertEquals(asList("10.10.0.53"), tun.dnsServers);
    assertEquals(asList("corp.acme.example", "intra.acme.example"), tun.searchDomains);
    assertEquals(asList(host.app.getPackageName(), "com.tencent.mm", "com.eg.android.AlipayGphone",
        "com.ss.android.ugc.aweme"), tun.disallowed);
  }

  /**
   * Each refusal shows the core's or the consent error; with consent refused, no service is ever
   * built.
   */
  @Test public void refusalsShowTheCoresErrorAndStartNothing() {
    host.signIn("alice", "wrong", "acme");
    shows("账号、密码或租户错误");
    host.signIn("alice", "correct-horse", "");
    shows("账号、密码和租户均不能为空");
    host.grantConsent = false;
    connect();
    shows("未授权建立 VPN 连接");
    assertNull(host.service);
  }

  /**
   * Disconnect removes the notification, stops the service and signs the core out; a system revoke
   * after a new connect ends the same way.
   */
  @Test public void disconnectAndRevokeStopTheTunnel() throws Exception {
    NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
    connect();
    assertEquals(1, notifications.getActiveNotifications().length);
    host.click("断开");
    assertEquals(0, notifications.getActiveNotifications().length);
    shows("隧道：STOPPED");
    assertNull(host.service);
    assertFalse(signedIn());
    connect().service.get().onRevoke();
    host.settle();
    shows("隧道：STOPPED");
    assertFalse(signedIn());
  }

  /**
   * FULL replaces the split routes with one default route and SPLIT restores the four; once
   * consent is withdrawn, the next switch cannot establish and ends in ERROR.
   */
  @Test public void modeSwitchRebuildsTheInterface() {
    connect().click("FULL");
    shows("隧道：ACTIVE · FULL");
    assertEquals(asList("0.0.0.0/0"), VpnInterface.established.routes);
    host.click("SPLIT");
    shows("隧道：ACTIVE · SPLIT");
    assertEquals(4, VpnInterface.established.routes.size());
    ShadowVpnService.setPrepareResult(new Intent());
    host.click("FULL");
    shows("隧道：ERROR\n未授权建立 VPN 连接");
  }

  /**
   * With full mode not granted, the switch is refused, the state names the mode still running, and
   * the split routes stay.
   */
  @Test public void refusedModeShowsStateErrorAndModeAndKeepsTheTunnel() throws Exception {
    host.policy(policy.replace("full yes", "full no"));
    connect().click("FULL");
    shows("隧道：MODE_REJECTED · SPLIT\n当前账号未获授全局模式");
    assertEquals(4, VpnInterface.established.routes.size());
  }

  /**
   * A start with no handoff stops the service at once.
   */
  @Test public void startWithoutHandoffStopsItself() {
    host.start(new Intent(host.app, TranssionZtnVpnService.class));
    shows("隧道：STOPPED");
    assertNull(host.service);
  }

  /**
   * Replaying the last start intent with a forged handoff, then without consent, then with the
   * route and fake_ip lines that start with 1 removed gives three errors, each naming its cause,
   * and leaves no service.
   */
  @Test public void failuresEndInErrorWithTheirReason() throws Exception {
    connect().click("断开");
    Intent last = host.lastStart;
    host.start(new Intent(last).putExtra(TranssionZtnVpnService.EXTRA_HANDOFF, "{\"token\":\"forged\"}"));
    shows("隧道：ERROR\n隧道凭据无效或已过期，请重新登录");
    ShadowVpnService.setPrepareResult(new Intent());
    host.start(last);
    shows("隧道：ERROR\n未授权建立 VPN 连接");
    ShadowVpnService.setPrepareResult(null);
    host.policy(policy.replaceAll("(route|fake_ip) 1.*\n", ""));
    host.start(last);
    shows("隧道：ERROR\n当前账号未获授任何内网网段");
    assertNull(host.service);
  }

  /**
   * Twenty seconds after a change to the full flag alone, the same interface object is kept; after
   * a route is added, a rebuilt interface carries it.
   */
  @Test public void pollRebuildsOnlyAfterAPolicyChange() throws Exception {
    connect();
    VpnInterface before = VpnInterface.established;
    host.policy(policy.replace("full yes", "full no"));
    host.advance(20);
    assertSame(before, VpnInterface.established);
    host.policy(policy + "route 10.20.0.0/16\n");
    host.advance(20);
    assertTrue(VpnInterface.established.routes.contains("10.20.0.0/16"));
  }

  /**
   * A new default network makes the service rebuild with the route added to the policy.
   */
  @Test public void networkChangeRebuildsWhenTheCoreAsks() throws Exception {
    connect().policy(policy + "route 10.20.0.0/16\n");
    host.switchNetwork(102);
    assertTrue(VpnInterface.established.routes.contains("10.20.0.0/16"));
  }

  /**
   * After destroy the core is signed out, and network changes and elapsed time must not throw; a
   * second service built straight from the last start is then destroyed as well.
   */
  @Test public void destroyLogsTheCoreOut() throws Exception {
    connect().service.destroy();
    host.service = null;
    host.switchNetwork(103).advance(20);
    assertFalse(signedIn());
    Robolectric.buildService(TranssionZtnVpnService.class, host.lastStart).create().startCommand(0, 1).destroy();
    host.switchNetwork(104).advance(20);
  }

  /**
   * Enrols with the switch on, connects again by biometrics, then turns the switch off and signs
   * in by password, which removes the stored secret.
   */
  @Test public void biometricUnlockIsEnrolledThenConnects() {
    host.click("开启指纹 / 人脸免密连接");
    connect();
    BiometricSensor.match();
    host.settle().click("断开").click("指纹 / 人脸连接");
    BiometricSensor.match();
    host.settle();
    shows("隧道：ACTIVE");
    host.click("断开").click("开启指纹 / 人脸免密连接");
    connect().click("断开").click("指纹 / 人脸连接");
    shows("本机尚未开启指纹 / 人脸免密连接，请先用密码登录一次");
  }

  /**
   * A cancelled enrolment stores nothing; with no strong sensor, the reason is shown and no prompt
   * opens.
   */
  @Test public void biometricCancelAndMissingSensorStoreNothing() {
    host.click("开启指纹 / 人脸免密连接");
    connect();
    BiometricSensor.cancel();
    host.settle();
    shows("已取消");
    host.click("断开").click("指纹 / 人脸连接");
    shows("本机尚未开启指纹 / 人脸免密连接");
    ShadowBiometricManager sensor = Shadow.extract(host.app.getSystemService(BiometricManager.class));
    sensor.setCanAuthenticate(false);
    connect();
    shows("本机不支持强生物识别");
    assertFalse(BiometricSensor.showing());
  }

  /**
   * A state directory under /dev/null cannot be created, so the core call throws and the safe
   * handoff answers with the error JSON.
   */
  @Test public void handoffSafeAnswersJsonWhenTheCoreThrows() throws Exception {
    ZtnaCore.nativeInit("/dev/null/ztna", null);
    assertEquals("安全内核调用失败", new JSONObject(ZtnaCore.nativeHandoffSafe()).getString("error"));
  }
}
