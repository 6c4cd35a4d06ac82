/*
 * Keeps a random 32-byte secret for each account, tenant and device, sealed by an AES-256-GCM key
 * in the Android Keystore that works only after a strong biometric check. create makes the key,
 * runs the prompt with an encrypting cipher, then draws the secret, encrypts it and stores the IV
 * and ciphertext in private SharedPreferences. unlock reads that entry, prompts with a decrypting
 * cipher and returns the plaintext. One hashed alias names both the preference entry and the
 * Keystore key, so has, remove, create and unlock all address the same pair.
 */
package com.sydedor.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Device-bound credential unlock opened by strong biometrics. */
final class BiometricVault {
  /**
   * Called with the secret and a null error on success, or with a null secret and a user-facing
   * message; prompt results arrive on the activity's main executor, while setup failures call it
   * at once.
   */
  interface Callback { void onResult(byte[] secret, String error); }
  /**
   * Holds one entry per alias whose value is Base64 IV, a dot, then Base64 ciphertext.
   */
  private static final String PREFS = "transsion_ztna_bio_v36";
  private BiometricVault() {}

  /**
   * True only on API 30 or later when a strong biometric is enrolled and usable; create's per-use
   * key parameters need the same API level.
   */
  static boolean available(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
    BiometricManager manager = ctx.getSystemService(BiometricManager.class);
    return manager != null
        && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            == BiometricManager.BIOMETRIC_SUCCESS;
  }

  /**
   * Repeats the checks in available to pick a message; a missing manager gives status -1, which,
   * like any status other than none-enrolled, falls to the generic message.
   */
  static String unavailableReason(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "当前系统版本不支持强生物识别（需 Android 11 及以上）";
    BiometricManager manager = ctx.getSystemService(BiometricManager.class);
    int status = manager == null
        ? -1
        : manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
      return "本机尚未录入指纹或人脸，请在系统设置中录入后再开启";
    }
    return "本机不支持强生物识别";
  }

  /**
   * Hashes lowercased account, tenant as given and lowercased device, joined by '|', and keeps the
   * first 12 digest bytes as 24 hex characters. For example "Alice", "t1", "D9" hashes
   * "alice|t1|d9", so case changes in account or device reach the same entry but case changes in
   * tenant do not.
   */
  private static String alias(String account, String tenant, String device) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] sum = digest.digest((account.toLowerCase() + "|" + tenant + "|" + device.toLowerCase())
          .getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder("ztna_bio_");
      for (int i = 0; i < 12; i++) out.append(String.format("%02x", sum[i]));
      return out.toString();
    } catch (Exception e) {
      // Reached if SHA-256 is unavailable or account or device is null, because the resulting
      // exception is caught; every such identity then shares this one name.
      return "ztna_bio_default";
    }
  }

  /**
   * Looks only at the preference entry, so it can be true while the key has been invalidated;
   * unlock detects that case and removes both.
   */
  static boolean has(Context ctx, String account, String tenant, String device) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .contains(alias(account, tenant, device));
  }

  /**
   * Clears the preference entry first, then the Keystore key; Keystore errors are ignored, which
   * lets create use this as cleanup for partial state.
   */
  static void remove(Context ctx, String account, String tenant, String device) {
    String name = alias(account, tenant, device);
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(name).apply();
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      // The AndroidKeyStore must be loaded with a null parameter before entries can be read or
      // deleted.
      store.load(null);
      store.deleteEntry(name);
    } catch (Exception ignored) {}
  }

  /**
   * Enrollment happens in two phases: the key and an encrypting cipher are made now, and the
   * secret is sealed only inside the prompt callback, because a per-use authenticated key refuses
   * doFinal until the cipher has passed the prompt.
   */
  static void create(Activity activity, String account, String tenant,
      String device, Callback callback) {
    String name = alias(account, tenant, device);
    try {
      KeyGenerator generator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      // Timeout 0 means each use needs a fresh strong biometric, and invalidation on new
      // enrollment makes unlock fail with KeyPermanentlyInvalidatedException after a fingerprint
      // or face is added.
      generator.init(new KeyGenParameterSpec.Builder(name,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256).setUserAuthenticationRequired(true)
          .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
          .setInvalidatedByBiometricEnrollment(true).build());
      SecretKey key = generator.generateKey();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied, so the provider generates one; getIV reads it back after doFinal and it
      // is stored because unlock cannot rebuild it.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      prompt(activity, cipher, "开启指纹 / 人脸免密连接", (unlocked, error) -> {
        // A cancelled or failed prompt deletes the new key; no preference entry was written yet,
        // so has stays false.
        if (unlocked == null) {
          remove(activity, account, tenant, device);
          callback.onResult(null, error);
          return;
        }
        // The secret is drawn only after authentication succeeds; the caller receives it in the
        // clear and only the encrypted form is stored.
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        try {
          byte[] encrypted = unlocked.doFinal(secret);
          // Base64 never produces '.', so a well-formed stored value always splits into exactly
          // two parts in unlock; the ciphertext part also carries the 16-byte GCM tag.
          String value = Base64.encodeToString(unlocked.getIV(), Base64.NO_WRAP)
              + "."
              + Base64.encodeToString(encrypted, Base64.NO_WRAP);
          activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit().putString(name, value).apply();
          callback.onResult(secret, null);
        } catch (Exception e) {
          // Zeroes the local copy before reporting failure; on success the same array is handed to
          // the caller.
          Arrays.fill(secret, (byte) 0);
          remove(activity, account, tenant, device);
          callback.onResult(null, "加密失败");
        }
      });
    } catch (Exception e) {
      // Key generation or cipher setup threw, so any half-made key is removed before reporting.
      remove(activity, account, tenant, device);
      callback.onResult(null, "硬件密钥创建失败");
    }
  }

  /**
   * Builds the decrypting cipher from the stored IV with a 128-bit tag before prompting, so an
   * invalidated or missing key is caught at init, before the user is asked for a biometric.
   */
  static void unlock(Activity activity, String account, String tenant,
      String device, Callback callback) {
    final String name = alias(account, tenant, device);
    String stored = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(name, null);
    // A missing entry yields zero parts and a damaged one such as "abc" yields one; both are
    // reported as not yet enabled.
    String[] parts = stored == null ? new String[0] : stored.split("\\.");
    if (parts.length != 2) {
      callback.onResult(null, "本机尚未开启指纹 / 人脸免密连接，请先用密码登录一次");
      return;
    }
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      // Returns null when the preference exists but the key is gone; init then throws and the
      // generic catch reports it.
      SecretKey key = (SecretKey) store.getKey(name, null);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
          128, Base64.decode(parts[0], Base64.NO_WRAP)));
      final byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
      prompt(activity, cipher, "使用指纹 / 人脸连接企业零信任网络", (unlocked, error) -> {
        if (unlocked == null) {
          callback.onResult(null, error);
          return;
        }
        try {
          // doFinal checks the GCM tag, so an altered stored IV or ciphertext fails here and is
          // reported as a decryption failure.
          callback.onResult(unlocked.doFinal(encrypted), null);
        } catch (Exception e) {
          callback.onResult(null, "解密失败");
        }
      });
    } catch (KeyPermanentlyInvalidatedException e) {
      // The biometric set changed after enrollment, so the key can never decrypt again; both
      // entries are dropped and has turns false.
      remove(activity, account, tenant, device);
      callback.onResult(null, "生物特征已变更，免密连接已失效，请先用密码登录后重新开启");
    } catch (Exception e) {
      callback.onResult(null, "生物识别不可用");
    }
  }

  /**
   * Internal prompt result: the authenticated cipher, or null with a message.
   */
  private interface CipherCallback { void onCipher(Cipher cipher, String error); }

  /**
   * Shows a prompt limited to strong biometrics and bound to the cipher through a CryptoObject;
   * every callback runs on the activity's main executor.
   */
  private static void prompt(Activity activity, Cipher cipher,
      String title, CipherCallback callback) {
    BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
        .setTitle(title)
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .setNegativeButton("取消", activity.getMainExecutor(),
            (dialog, which) -> callback.onCipher(null, "已取消"))
        .build();
    prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(),
        activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
      @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        callback.onCipher(result.getCryptoObject().getCipher(), null);
      }
      @Override public void onAuthenticationError(int code, CharSequence message) {
        // The negative button, a user cancel and a framework cancel all give the same cancelled
        // message; other errors pass the system text through.
        String error = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
            || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ? "已取消" : String.valueOf(message);
        callback.onCipher(null, error);
      }
    });
  }
}
