package com.sydedor.app;

/** Visible app version. */
final class BuildInfo {
  /**
   * Display version only; nothing shown here parses or compares it.
   */
  static final String VERSION = "3.8.0";

  private BuildInfo() {}
}
