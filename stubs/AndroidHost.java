package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydedor.app.MainActivity;
import com.sydedor.app.TranssionZtnVpnService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the Android system around the app under Robolectric: it launches MainActivity with
 * stubs/policy as the controller's policy, starts the service for each intent the app sends, as
 * Android does, tells network callbacks of the default network, answers the VPN consent dialog as
 * the user, and lets the main looper and the app's worker threads run.
 */
public final class AndroidHost {
  public final Application app = RuntimeEnvironment.getApplication();
  public final ActivityController<MainActivity> activity;
  public ServiceController<TranssionZtnVpnService> service;
  /** The last intent that started the tunnel. */
  public Intent lastStart;
  /** What the user answers when asked for VPN consent. */
  public boolean grantConsent = true;
  private final Set<ConnectivityManager.NetworkCallback> told = new HashSet<>();
  private Network network = ShadowNetwork.newInstance(100);

  public AndroidHost() throws Exception {
    policy(new String(Files.readAllBytes(new File("stubs/policy").toPath()), "UTF-8"));
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a2e71d04b86");
    ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONSENT"));
    activity = Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Writes the controller's policy. */
  public void policy(String text) throws Exception {
    File dir = new File(app.getFilesDir(), "ztna");
    dir.mkdirs();
    Files.write(new File(dir, "policy").toPath(), text.getBytes("UTF-8"));
  }

  public AndroidHost type(String hint, String text) {
    ((TextView) find(activity.get().getWindow().getDecorView(), hint)).setText(text);
    return this;
  }

  public AndroidHost click(String text) {
    find(activity.get().getWindow().getDecorView(), text).performClick();
    return settle();
  }

  public AndroidHost signIn(String account, String password, String tenant) {
    return type("账号", account).type("密码", password).type("租户", tenant).click("连接");
  }

  private static View find(View view, String text) {
    if (view instanceof TextView && (text.equals(String.valueOf(((TextView) view).getText()))
        || text.equals(String.valueOf(((TextView) view).getHint())))) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    if (view == view.getRootView()) throw new AssertionError("nothing on screen reads " + text);
    return null;
  }

  /** What the screen shows, one view a line. */
  public String screen() {
    StringBuilder out = new StringBuilder();
    collect(activity.get().getWindow().getDecorView(), out);
    return out.toString();
  }

  private static void collect(View view, StringBuilder out) {
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      boolean empty = text.getText().length() == 0;
      out.append(empty ? "[" + (text.getHint() == null ? "" : text.getHint()) + "]" : text.getText())
          .append(view instanceof android.widget.CompoundButton
              && ((android.widget.CompoundButton) view).isChecked() ? " (on)" : "").append('\n');
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      collect(((ViewGroup) view).getChildAt(i), out);
    }
  }

  /** Starts the service with an intent, as Android does for the app or on its own. */
  public AndroidHost start(Intent intent) {
    if (service == null) service = Robolectric.buildService(TranssionZtnVpnService.class, intent).create();
    service.withIntent(intent).startCommand(0, 1);
    return this;
  }

  /** A new default network. */
  public AndroidHost switchNetwork(int id) {
    network = ShadowNetwork.newInstance(id);
    told.clear();
    return settle();
  }

  /** Lets time pass on the main looper. */
  public AndroidHost advance(int seconds) {
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    return settle();
  }

  /** Runs everything that is due until the app has been quiet for a while. */
  public AndroidHost settle() {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    for (int quiet = 0, round = 0; quiet < 15 && round < 1000; round++) {
      boolean busy = !shadowOf(android.os.Looper.getMainLooper()).isIdle();
      ShadowLooper.idleMainLooper();
      Intent next = shadowOf(app).getNextStartedService();
      if (next != null) {
        if (next.getAction() == null) lastStart = next;
        start(next);
        busy = true;
      }
      ShadowActivity.IntentForResult asked = shadowOf(activity.get()).getNextStartedActivityForResult();
      if (asked != null) {
        if (grantConsent) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity.get()).receiveResult(asked.intent,
            grantConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        busy = true;
      }
      for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
        if (told.add(callback)) {
          callback.onAvailable(network);
          busy = true;
        }
      }
      if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
        service.destroy();
        service = null;
        busy = true;
      }
      quiet = busy ? 0 : quiet + 1;
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    return this;
  }
}
