/*
 * Declares the JNI entry points of the native core, loaded when the class is first used. Most
 * calls return JSON strings that callers parse, such as the status objects whose state, routes and
 * last_error the VPN service reads.
 */
package com.sydedor.app;

/** JNI bridge to the native ztna_core library. */
final class ZtnaCore {
  static {
    // If loading fails, the first use of the class throws an Error, so callers catch Throwable.
    System.loadLibrary("ztna_core");
  }

  private ZtnaCore() {}
  static native String nativeInit(String stateDir, String sealedJson);
  /**
   * Takes the VPN service or null; shutdown passes null before logout.
   */
  static native void nativeSetProtector(Object protector);
  static native String nativeLogin(String account, String secret, String tenant, String purpose, String deviceId);
  static native String nativeBiometricEnroll(byte[] secret);
  static native String nativeBiometricLogin(String account, String tenant, String deviceId, byte[] secret);
  static native String nativeStepUpMFA(String code);
  static native String nativeRefresh();
  static native String nativeOnWake();
  static native String nativeOnNetworkChanged();
  static native void nativeSetPosture(String json);
  static native String nativeStatus();
  static native String nativePortalUrl(String mode);
  static native String nativeDiagnose();
  static native String nativeLogout();
  static native String nativePOPs();
  static native String nativeSelectPOP(String popId);
  static native String nativeReprobePOP();
  static native String nativeTunnelHandoff();
  static native String nativeTunnelStart(String json);
  static native void nativeDetachTun();
  /**
   * Takes ownership of the raw descriptor; the caller reads ok from the reply.
   */
  static native String nativeAttachTun(int fd);
  static native String nativeSetTrafficMode(String mode);
  static native void nativeAckRouteRebuild();
  static native String nativeApps();
  static native String nativeAppLaunchURL(String appId);
  static native String nativeRenewModule(String module, int retryOverSeconds);

  /**
   * Turns any Throwable from the handoff call into a fixed JSON object with ok set to false.
   */
  static String nativeHandoffSafe() {
    try { return nativeTunnelHandoff(); }
    catch (Throwable e) { return "{\"ok\":false,\"error\":\"安全内核调用失败\"}"; }
  }
}
