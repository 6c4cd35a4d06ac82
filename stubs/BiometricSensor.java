package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the biometric sensor, a shadow of BiometricPrompt: the prompt waits until the
 * user's finger or face matches, which hands the CryptoObject back, or until the user cancels.
 */
@Implements(BiometricPrompt.class)
public class BiometricSensor {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation protected void authenticate(BiometricPrompt.CryptoObject cryptoObject,
      CancellationSignal cancel, Executor callbackExecutor, BiometricPrompt.AuthenticationCallback answer) {
    crypto = cryptoObject;
    executor = callbackExecutor;
    callback = answer;
  }

  public static boolean showing() { return callback != null; }

  /** A strong biometric match. */
  public static void match() {
    BiometricPrompt.AuthenticationCallback answer = callback;
    BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
        crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    callback = null;
    executor.execute(() -> answer.onAuthenticationSucceeded(result));
  }

  public static void cancel() {
    BiometricPrompt.AuthenticationCallback answer = callback;
    callback = null;
    executor.execute(() -> answer.onAuthenticationError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "canceled"));
  }

  @Resetter public static void reset() { callback = null; }
}
