/*
 * Builds the sign-in screen in code and drives the native core through one worker thread: password
 * or biometric sign-in, then a handoff whose credentials go to TranssionZtnVpnService. Every core
 * call runs on the worker and answers JSON, and results reach the views only through
 * runOnUiThread. The service reports back by broadcast, and the receiver turns each one into the
 * state line, the tunnelUp flag and the checked mode. The mode radio group sets the mode for the
 * next start and, while the tunnel is up, asks the running service to switch.
 */
package com.sydedor.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The app's start: signs in by password or biometrics, connects, disconnects and shows the tunnel. */
public class MainActivity extends Activity {
  /**
   * Request code for the system's VPN consent activity; onActivityResult passes any other code
   * only to super.
   */
  private static final int VPN_CONSENT = 1;
  /** Native core calls run here, off the main thread, in submission order. */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private EditText account;
  private EditText password;
  private EditText tenant;
  private Switch biometric;
  private RadioButton full;
  private TextView state;
  private TextView message;
  /**
   * handoff and seal carry the last core handoff from connect() to startTunnel(), which may run
   * later, after the consent activity.
   */
  private String handoff;
  private String seal;
  /** The tunnel is up from ACTIVE until STOPPED or ERROR; a rejected mode switch leaves it up. */
  private boolean tunnelUp;
  /**
   * Mode last reported by the service, empty until a broadcast carries one; it is compared with
   * the radio choice to decide whether a switch request is needed.
   */
  private String tunnelMode = "";

  /**
   * Expects the error and mode extras on every broadcast, possibly empty.
   */
  private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String current = intent.getStringExtra("state");
      String error = intent.getStringExtra("error");
      String mode = intent.getStringExtra("mode");
      // MODE_REJECTED leaves tunnelUp as it was; any other state sets it, so ACTIVE gives true and
      // STOPPED or ERROR give false.
      if (!"MODE_REJECTED".equals(current)) tunnelUp = "ACTIVE".equals(current);
      if (!mode.isEmpty()) {
        // tunnelMode is set before the radio is checked, so the listener that the check fires sees
        // mode() equal to tunnelMode and sends no switch back to the service.
        tunnelMode = mode;
        ((RadioGroup) full.getParent()).check("FULL".equals(mode) ? 2 : 1);
      }
      // For example, state ACTIVE with mode SPLIT and no error shows 隧道：ACTIVE · SPLIT; an error
      // goes on its own line.
      state.setText("隧道：" + current + (mode.isEmpty() ? "" : " · " + mode)
          + (error.isEmpty() ? "" : "\n" + error));
    }
  };

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    TextView version = new TextView(this);
    version.setText("TZ零信任 " + BuildInfo.VERSION);
    screen.addView(version);
    account = field(screen, "账号", InputType.TYPE_CLASS_TEXT);
    password = field(screen, "密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    tenant = field(screen, "租户", InputType.TYPE_CLASS_TEXT);
    biometric = new Switch(this);
    biometric.setText("开启指纹 / 人脸免密连接");
    screen.addView(biometric);
    RadioGroup modes = new RadioGroup(this);
    RadioButton split = new RadioButton(this);
    // Fixed ids 1 and 2 let the receiver select a button by mode.
    split.setId(1);
    split.setText("SPLIT");
    full = new RadioButton(this);
    full.setId(2);
    full.setText("FULL");
    modes.addView(split);
    modes.addView(full);
    // Checked before the listener is set, so the default choice sends nothing.
    modes.check(1);
    modes.setOnCheckedChangeListener((group, id) -> {
      // With the tunnel down, the choice is only read later by startTunnel; with it up, a choice
      // that differs from the running mode asks the service to switch.
      if (tunnelUp && !mode().equals(tunnelMode)) {
        startService(new Intent(this, TranssionZtnVpnService.class)
            .setAction(TranssionZtnVpnService.ACTION_MODE)
            .putExtra(TranssionZtnVpnService.EXTRA_MODE, mode()));
      }
    });
    screen.addView(modes);
    button(screen, "连接").setOnClickListener(v -> signIn());
    button(screen, "指纹 / 人脸连接").setOnClickListener(v -> biometricConnect());
    button(screen, "断开").setOnClickListener(v -> startService(
        new Intent(this, TranssionZtnVpnService.class).setAction(TranssionZtnVpnService.ACTION_STOP)));
    state = new TextView(this);
    message = new TextView(this);
    screen.addView(state);
    screen.addView(message);
    setContentView(screen);
    // Points the core at its state directory, the one that the service gives it too.
    worker.execute(() -> core(() -> ZtnaCore.nativeInit(new File(getFilesDir(), "ztna").getAbsolutePath(), null)));
    // Not exported, so broadcasts from other apps do not reach it; it stays registered until
    // onDestroy.
    registerReceiver(stateReceiver, new IntentFilter(TranssionZtnVpnService.ACTION_STATE),
        Context.RECEIVER_NOT_EXPORTED);
  }

  private EditText field(LinearLayout screen, String hint, int type) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setInputType(type);
    screen.addView(field);
    return field;
  }

  private Button button(LinearLayout screen, String text) {
    Button button = new Button(this);
    button.setText(text);
    screen.addView(button);
    return button;
  }

  /**
   * Depends on the full button alone: anything else, including nothing checked, counts as SPLIT.
   */
  private String mode() { return full.isChecked() ? "FULL" : "SPLIT"; }

  private String deviceId() {
    return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /** Runs on the worker; a core that fails to load or answer gives an error object. */
  private JSONObject core(Callable<String> call) {
    try {
      // Catching Throwable also covers a native library that fails to link and an answer that is
      // not JSON; the error object has no ok field, so callers' optBoolean("ok", false) treats it
      // as a failure and shows its message.
      return new JSONObject(call.call());
    } catch (Throwable t) {
      return new JSONObject(Collections.singletonMap("error", "安全内核调用失败"));
    }
  }

  /**
   * Worker tasks must not touch views, so messages are posted to the main thread.
   */
  private void show(String text) { runOnUiThread(() -> message.setText(text)); }

  private void signIn() {
    // Fields and the switch are read here on the main thread and captured, so later edits do not
    // change this attempt.
    String user = account.getText().toString();
    String secret = password.getText().toString();
    String org = tenant.getText().toString();
    String device = deviceId();
    boolean enable = biometric.isChecked();
    message.setText("正在登录…");
    worker.execute(() -> {
      JSONObject result = core(() -> ZtnaCore.nativeLogin(user, secret, org, "tunnel", device));
      if (!result.optBoolean("ok", false)) {
        show(result.optString("error"));
        return;
      }
      // afterSignIn works with views, so it runs back on the main thread.
      runOnUiThread(() -> afterSignIn(user, org, device, enable));
    });
  }

  /** Turns biometric unlock on or off as the switch says, then connects. */
  private void afterSignIn(String user, String org, String device, boolean enable) {
    message.setText("");
    // Switch off: any stored biometric secret for this account, tenant and device is removed, then
    // the tunnel connects.
    if (!enable) {
      if (BiometricVault.has(this, user, org, device)) BiometricVault.remove(this, user, org, device);
    } else if (!BiometricVault.available(this)) {
      message.setText(BiometricVault.unavailableReason(this));
    } else if (!BiometricVault.has(this, user, org, device)) {
      // Switch on and nothing stored: connect() waits for the vault's callback and runs whether or
      // not a secret came back, and the return below keeps it from running twice.
      BiometricVault.create(this, user, org, device, (secret, error) -> {
        if (secret == null) {
          message.setText(error);
        } else {
          // Enrolment is queued before connect() queues its handoff, so the single worker runs the
          // enrolment first.
          worker.execute(() -> {
            JSONObject result = core(() -> ZtnaCore.nativeBiometricEnroll(secret));
            // The secret is zeroed after the core call, whatever the result.
            Arrays.fill(secret, (byte) 0);
            if (!result.optBoolean("ok", false)) show(result.optString("error"));
          });
        }
        connect();
      });
      return;
    }
    // Also reached when the switch is on and a secret is already stored; that secret is kept.
    connect();
  }

  private void biometricConnect() {
    String user = account.getText().toString();
    String org = tenant.getText().toString();
    String device = deviceId();
    // No password is read here; the secret that the vault releases after a biometric match takes
    // its place in the core login.
    BiometricVault.unlock(this, user, org, device, (secret, error) -> {
      if (secret == null) {
        message.setText(error);
        return;
      }
      message.setText("");
      worker.execute(() -> {
        JSONObject result = core(() -> ZtnaCore.nativeBiometricLogin(user, org, device, secret));
        Arrays.fill(secret, (byte) 0);
        if (result.optBoolean("ok", false)) connect(); else show(result.optString("error"));
      });
    });
  }

  /** Takes the tunnel handoff from the signed-in core, asks for VPN consent, then starts the tunnel. */
  private void connect() {
    // Runs after any earlier worker task, including a pending sign-in or enrolment.
    worker.execute(() -> {
      JSONObject result = core(ZtnaCore::nativeHandoffSafe);
      if (!result.optBoolean("ok", false)) {
        show(result.optString("error"));
        return;
      }
      runOnUiThread(() -> {
        // Kept in fields because, when consent is needed, startTunnel runs later from
        // onActivityResult.
        handoff = result.optString("handoff");
        seal = result.optString("seal");
        // prepare gives null when this app already holds VPN consent, so the tunnel starts at
        // once; otherwise the consent activity opens.
        Intent consent = VpnService.prepare(this);
        if (consent == null) startTunnel(); else startActivityForResult(consent, VPN_CONSENT);
      });
    });
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != VPN_CONSENT) return;
    if (result == RESULT_OK) startTunnel(); else message.setText("未授权建立 VPN 连接");
  }

  private void startTunnel() {
    // An intent with no action starts the tunnel, and the mode chosen at this moment goes with it.
    startService(new Intent(this, TranssionZtnVpnService.class)
        .putExtra(TranssionZtnVpnService.EXTRA_HANDOFF, handoff)
        .putExtra(TranssionZtnVpnService.EXTRA_SEAL, seal)
        .putExtra(TranssionZtnVpnService.EXTRA_MODE, mode()));
  }

  @Override protected void onDestroy() {
    unregisterReceiver(stateReceiver);
    // shutdown lets queued core calls finish but accepts no new ones.
    worker.shutdown();
    super.onDestroy();
  }
}
