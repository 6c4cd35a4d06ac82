package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sydedor.app.MainActivity;
import com.sydedor.app.TranssionZtnVpnService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for Android around the app under Robolectric: launches MainActivity with stubs/policy
 * as the controller's policy, starts the service for each intent as Android does, tells network
 * callbacks of the default network, answers the VPN consent dialog as the user, and lets the main
 * looper and the app's worker threads run.
 */
public final class AndroidHost {
  public final Application app = RuntimeEnvironment.getApplication();
  public final ActivityController<MainActivity> activity;
  public ServiceController<TranssionZtnVpnService> service;
  /** The last intent that started the tunnel. */
  public Intent lastStart;
  public boolean grantConsent = true;
  public final String samplePolicy = new String(Files.readAllBytes(new File("stubs/policy").toPath()), "UTF-8");
  private final Set<ConnectivityManager.NetworkCallback> told = new HashSet<>();
  private Network network = ShadowNetwork.newInstance(100);

  public AndroidHost() throws Exception {
    policy(samplePolicy);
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

  private List<TextView> views(View view, List<TextView> out) {
    if (view instanceof TextView) out.add((TextView) view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      views(((ViewGroup) view).getChildAt(i), out);
    }
    return out;
  }

  /** The view that reads text, or whose hint does. */
  private TextView find(String text) {
    for (TextView view : views(activity.get().getWindow().getDecorView(), new ArrayList<>())) {
      if (text.equals(view.getText().toString()) || text.equals(String.valueOf(view.getHint()))) return view;
    }
    throw new AssertionError("nothing on screen reads " + text);
  }

  public AndroidHost type(String hint, String text) {
    find(hint).setText(text);
    return this;
  }

  public AndroidHost click(String text) {
    find(text).performClick();
    return settle();
  }

  public AndroidHost signIn(String account, String password, String tenant) {
    return type("账号", account).type("密码", password).type("租户", tenant).click("连接");
  }

  /** What the screen shows, one view a line: [hint] for an empty field, (on) for a checked one. */
  public String screen() {
    StringBuilder out = new StringBuilder();
    for (TextView view : views(activity.get().getWindow().getDecorView(), new ArrayList<>())) {
      out.append(view.getText().length() > 0 ? view.getText() : view.getHint() == null ? "" : "[" + view.getHint() + "]")
          .append(view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (on)\n" : "\n");
    }
    return out.toString();
  }

  /** Starts the service with an intent, as Android does for the app or on its own. */
  public AndroidHost start(Intent intent) {
    deliver(intent);
    return settle();
  }

  private void deliver(Intent intent) {
    if (service == null) service = Robolectric.buildService(TranssionZtnVpnService.class, intent).create();
    service.withIntent(intent).startCommand(0, 1);
  }

  /** A new default network. */
  public AndroidHost switchNetwork(int id) {
    network = ShadowNetwork.newInstance(id);
    told.clear();
    return settle();
  }

  public AndroidHost advance(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    return settle();
  }

  /** Runs what is due until the app has been quiet for 150 ms. */
  public AndroidHost settle() {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    for (int quiet = 0; quiet < 15; ) {
      boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(app).getNextStartedService();
      if (next != null) {
        if (next.getAction() == null) lastStart = next;
        deliver(next);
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
