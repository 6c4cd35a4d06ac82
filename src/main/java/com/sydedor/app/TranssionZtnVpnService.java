/*
 * Runs the VPN as a foreground service: it starts the native core with a handoff and seal, builds
 * the TUN interface from the routes and DNS in the core's status, and hands the raw descriptor to
 * the core. Tunnel start, rebuild, mode switch and teardown run on one single-thread worker, so
 * they execute one at a time, while the main thread posts a 20-second rebuild poll and registers a
 * default-network callback that feed work back to the worker. The last applied configuration is
 * kept as a signature, so a rebuild request that changes nothing is only acknowledged. State goes
 * out as package-scoped ACTION_STATE broadcasts.
 */
package com.sydedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns the Android VPN lifetime and hands the tunnel descriptor to the native core. */
public class TranssionZtnVpnService extends VpnService {
  /**
   * State broadcasts carry state, error and mode extras; report limits them to this package.
   */
  static final String ACTION_STATE = "com.sydedor.app.TUNNEL_STATE";
  static final String ACTION_STOP = "com.sydedor.app.STOP_TUNNEL";
  static final String ACTION_MODE = "com.sydedor.app.SWITCH_MODE";
  /**
   * A start intent needs both handoff and seal; a missing mode falls back to SPLIT.
   */
  static final String EXTRA_HANDOFF = "handoff";
  static final String EXTRA_MODE = "mode";
  static final String EXTRA_SEAL = "seal";
  private static final String CHANNEL = "ztna_tunnel";
  /**
   * These packages are always kept out of the tunnel together with this app; ones not installed
   * throw on exclusion, which is ignored.
   */
  private static final String[] PERSONAL_APPS = {
      "com.tencent.mm", "com.eg.android.AlipayGphone", "com.ss.android.ugc.aweme"
  };

  /**
   * Orders every tunnel operation; after onDestroy shuts it down, new execute calls are rejected.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Non-null only between establish and detachFd; after that the core owns the descriptor.
   */
  private ParcelFileDescriptor tunFd;
  private ConnectivityManager.NetworkCallback netCb;
  /**
   * Signature of the last built configuration; a real signature always contains '|', so the empty
   * value never matches.
   */
  private String sig = "";
  /**
   * Written on the worker and read from main-thread posts and the network callback, hence
   * volatile.
   */
  private volatile boolean running = false;
  private final Handler main = new Handler(Looper.getMainLooper());
  /** Periodically polls the core for a pending route rebuild. */
  private final Runnable rebuildCheck = new Runnable() {
    @Override public void run() {
      worker.execute(() -> {
        if (!running) return;
        try {
          // Acts only while CONNECTED with a rebuild flagged; otherwise nothing is acknowledged
          // and the next poll asks again.
          JSONObject status = new JSONObject(ZtnaCore.nativeStatus());
          if ("CONNECTED".equals(status.optString("state"))
              && status.optBoolean("route_rebuild_required", false)) {
            applyIfChanged(status);
          }
        } catch (Exception ignored) {}
      });
      // Reschedules every 20 s whether or not work ran; only the removeCallbacks of shutdown and
      // onDestroy stop it.
      main.postDelayed(this, 20000);
    }
  };

  /**
   * STOP and mode-switch intents only queue work; any other intent is a start request. Every path
   * returns START_NOT_STICKY, so a killed service is not restarted by the system.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      worker.execute(() -> shutdown(true));
      return START_NOT_STICKY;
    }
    if (intent != null && ACTION_MODE.equals(intent.getAction())) {
      final String mode = intent.getStringExtra(EXTRA_MODE);
      worker.execute(() -> switchMode(mode == null ? "SPLIT" : mode));
      return START_NOT_STICKY;
    }
    final String handoff = intent == null ? null : intent.getStringExtra(EXTRA_HANDOFF);
    final String mode = intent == null ? null : intent.getStringExtra(EXTRA_MODE);
    final String seal = intent == null ? null : intent.getStringExtra(EXTRA_SEAL);
    // A start request without handoff or seal reports STOPPED and ends without going foreground.
    if (handoff == null || seal == null) {
      report("STOPPED", "", "");
      stopSelf();
      return START_NOT_STICKY;
    }
    // Goes foreground on the main thread before the slower native start is queued.
    startForegroundCompat();
    worker.execute(() -> start(handoff, mode == null ? "SPLIT" : mode, seal));
    return START_NOT_STICKY;
  }

  private void start(String handoff, String mode, String seal) {
    try {
      // Init, protector and traffic mode are all set before nativeTunnelStart, so the core starts
      // with them in place.
      ZtnaCore.nativeInit(new File(getFilesDir(), "ztna").getAbsolutePath(), seal);
      ZtnaCore.nativeSetProtector(this);
      ZtnaCore.nativeSetTrafficMode(mode);
      JSONObject status = new JSONObject(ZtnaCore.nativeTunnelStart(handoff));
      if (!"CONNECTED".equals(status.optString("state"))) {
        fail(status.optString("last_error", "安全隧道启动失败"));
        return;
      }
      // buildTunnel has already reported the error and shut down when it returns false.
      if (!buildTunnel(status)) return;
      // Set only once a tunnel exists, so polls and network events do nothing before this point.
      running = true;
      report("ACTIVE", "", status.optString("traffic_mode", mode));
      main.post(() -> {
        // A stop or onDestroy that came first already removed the poll and callback: set none up.
        if (!running || worker.isShutdown()) return;
        watchNetwork();
        main.postDelayed(rebuildCheck, 20000);
      });
    } catch (Throwable t) {
      // Catches Throwable so native load and link errors are reported as a start failure as well.
      fail("安全隧道启动失败");
    }
  }

  private synchronized boolean buildTunnel(JSONObject status) {
    boolean defaultRoute = status.optBoolean("tunnel_default_route", false);
    String tunAddress = status.optString("virtual_ip", "100.64.250.2");
    String dns = status.optString("tunnel_dns", "");
    Builder builder = new Builder()
        .setSession("TZ零信任")
        .setMtu(1280)
        .addAddress(tunAddress, 32);
    int routeCount = 0;
    if (defaultRoute) {
      builder.addRoute("0.0.0.0", 0);
      routeCount = 1;
    } else {
      JSONArray routes = status.optJSONArray("routes");
      String fakeIpRoute = status.optString("fake_ip_route", "");
      List<String> allRoutes = new ArrayList<>();
      for (int index = 0; routes != null && index < routes.length(); index++) allRoutes.add(routes.optString(index, ""));
      if (!fakeIpRoute.isEmpty()) allRoutes.add(fakeIpRoute);
      for (String route : allRoutes) {
        int slash = route.indexOf('/');
        if (slash <= 0) continue;
        try {
          int prefix = Integer.parseInt(route.substring(slash + 1));
          if (prefix <= 7) continue;
          builder.addRoute(route.substring(0, slash), prefix);
          routeCount++;
        } catch (Exception ignored) {}
      }
    }
    // With no usable route the session fails rather than bringing up an empty interface.
    if (routeCount == 0) {
      fail("当前账号未获授任何内网网段");
      return false;
    }
    // In split mode the DNS server gets its own /32 route so queries go through the tunnel, and
    // search domains are added only in that mode.
    if (!dns.isEmpty()) {
      builder.addDnsServer(dns);
      if (!defaultRoute) {
        builder.addRoute(dns, 32);
        JSONArray domains = status.optJSONArray("match_domains");
        for (int index = 0; domains != null && index < domains.length(); index++) {
          builder.addSearchDomain(domains.optString(index));
        }
      }
    }
    // Keeps this app's own traffic, including the in-process core's, out of the tunnel.
    try { builder.addDisallowedApplication(getPackageName()); } catch (Exception ignored) {}
    for (String app : PERSONAL_APPS) {
      try { builder.addDisallowedApplication(app); } catch (Exception ignored) {}
    }
    // Detaches any previous descriptor before establish brings up the new interface.
    closeTun();
    tunFd = builder.establish();
    // establish returns null when the app is not prepared as a VPN or consent was revoked.
    if (tunFd == null) {
      fail("未授权建立 VPN 连接");
      return false;
    }
    // After detachFd the ParcelFileDescriptor no longer closes the int, so closing it is up to the
    // core; tunFd is cleared to match.
    int detachedFd = tunFd.detachFd();
    tunFd = null;
    try {
      JSONObject result = new JSONObject(ZtnaCore.nativeAttachTun(detachedFd));
      if (!result.optBoolean("ok", false)) {
        fail("系统虚拟网卡创建失败");
        return false;
      }
    } catch (Exception e) {
      fail("系统虚拟网卡创建失败");
      return false;
    }
    // The rebuild is acknowledged and the signature recorded only after attach succeeds.
    ZtnaCore.nativeAckRouteRebuild();
    sig = signature(status);
    return true;
  }

  /**
   * Routes and domains are sorted before joining, so the same sets in any order match: routes
   * ["b","a"] and ["a","b"] both give "a,b". traffic_mode is not part of it.
   */
  private static String signature(JSONObject status) {
    List<String> routes = new ArrayList<>();
    JSONArray array = status.optJSONArray("routes");
    for (int index = 0; array != null && index < array.length(); index++) routes.add(array.optString(index));
    Collections.sort(routes);
    List<String> domains = new ArrayList<>();
    JSONArray domainArray = status.optJSONArray("match_domains");
    for (int index = 0; domainArray != null && index < domainArray.length(); index++) domains.add(domainArray.optString(index));
    Collections.sort(domains);
    return status.optString("virtual_ip") + "|" + status.optBoolean("tunnel_default_route", false)
        + "|" + status.optString("tunnel_dns") + "|" + String.join(",", routes)
        + "|" + String.join(",", domains) + "|" + status.optString("fake_ip_route");
  }

  /**
   * An unchanged signature only acknowledges the request; otherwise the core detaches the old
   * descriptor and the interface is rebuilt. A failed rebuild has already reported ERROR, so
   * ACTIVE goes out only on success.
   */
  private void applyIfChanged(JSONObject status) {
    if (signature(status).equals(sig)) {
      ZtnaCore.nativeAckRouteRebuild();
      return;
    }
    ZtnaCore.nativeDetachTun();
    if (buildTunnel(status)) report("ACTIVE", "", status.optString("traffic_mode", ""));
  }

  /**
   * Does nothing unless a session is running; the core rejects a mode by returning last_error or a
   * non-CONNECTED state.
   */
  private void switchMode(String mode) {
    if (!running) return;
    try {
      JSONObject status = new JSONObject(ZtnaCore.nativeSetTrafficMode(mode));
      if (status.optString("last_error", "").isEmpty()
          && "CONNECTED".equals(status.optString("state"))) {
        applyIfChanged(status);
        // A failed rebuild has already reported ERROR and shut down.
        if (running) report("ACTIVE", "", status.optString("traffic_mode", mode));
      } else {
        report("MODE_REJECTED", status.optString("last_error", "切换失败"),
            status.optString("traffic_mode", ""));
      }
    } catch (Exception e) {
      report("MODE_REJECTED", "切换失败", "");
    }
  }

  /**
   * Registered at most once per session, since netCb stays set until shutdown. Each new default
   * network becomes the VPN's underlying network.
   */
  private void watchNetwork() {
    ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
    if (connectivity == null || netCb != null) return;
    netCb = new ConnectivityManager.NetworkCallback() {
      // Registration delivers the current network straight away; that first call only sets the
      // underlying network, and later ones ask the core whether routes must change.
      private boolean first = true;
      @Override public void onAvailable(Network network) {
        setUnderlyingNetworks(new Network[] {network});
        if (first) { first = false; return; }
        worker.execute(() -> {
          if (!running) return;
          try {
            JSONObject status = new JSONObject(ZtnaCore.nativeOnNetworkChanged());
            if (status.optBoolean("route_rebuild_required", false)) applyIfChanged(status);
          } catch (Exception ignored) {}
        });
      }
    };
    connectivity.registerDefaultNetworkCallback(netCb);
  }

  /**
   * The channel is created once; on API 34 and later startForeground needs the special-use type
   * stated explicitly.
   */
  private void startForegroundCompat() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL,
          "零信任安全隧道", NotificationManager.IMPORTANCE_LOW));
    }
    // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setContentTitle("TZ零信任")
        .setContentText("安全隧道运行中（仅企业授权流量受管）")
        .setSmallIcon(android.R.drawable.ic_lock_lock)
        .setContentIntent(open)
        .setOngoing(true)
        .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(1, notification);
    }
  }

  private void report(String state, String error, String mode) {
    sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName())
        .putExtra("state", state)
        .putExtra("error", error)
        .putExtra("mode", mode));
  }

  /**
   * Sends ERROR first; shutdown(false) sends no STOPPED afterwards, so listeners see ERROR as the
   * final state.
   */
  private void fail(String error) {
    report("ERROR", error, "");
    shutdown(false);
  }

  private void shutdown(boolean userStopped) {
    // Cleared first so queued poll and network tasks become no-ops.
    running = false;
    sig = "";
    main.removeCallbacks(rebuildCheck);
    ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
    if (connectivity != null && netCb != null) {
      try { connectivity.unregisterNetworkCallback(netCb); } catch (Exception ignored) {}
      netCb = null;
    }
    closeTun();
    // Clearing the protector before logout means the core is not left holding this service.
    try { ZtnaCore.nativeSetProtector(null); ZtnaCore.nativeLogout(); } catch (Throwable ignored) {}
    if (userStopped) report("STOPPED", "", "");
    // Removes the notification along with foreground status.
    stopForeground(true);
    stopSelf();
  }

  /**
   * Detaches the core's descriptor first, then closes one still held here, which only happens
   * between establish and detachFd.
   */
  private void closeTun() {
    try { ZtnaCore.nativeDetachTun(); } catch (Throwable ignored) {}
    if (tunFd != null) {
      try { tunFd.close(); } catch (Exception ignored) {}
      tunFd = null;
    }
  }

  /**
   * Revocation is treated as a user stop, so listeners get STOPPED.
   */
  @Override public void onRevoke() {
    worker.execute(() -> shutdown(true));
    super.onRevoke();
  }

  @Override public void onDestroy() {
    running = false;
    // Nothing may reach the worker once it is shut down below.
    main.removeCallbacks(rebuildCheck);
    // netCb may be null or already unregistered; the resulting exception is ignored.
    try { getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netCb); } catch (Exception ignored) {}
    // Queued before shutdown, so it still runs after any earlier tasks; shutdown lets already
    // queued work finish.
    worker.execute(() -> {
      closeTun();
      try { ZtnaCore.nativeSetProtector(null); ZtnaCore.nativeLogout(); } catch (Throwable ignored) {}
    });
    worker.shutdown();
    super.onDestroy();
  }
}
