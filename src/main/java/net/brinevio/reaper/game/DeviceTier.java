/*
 * detect takes no input, checks nothing and always returns 0.
 */
package net.brinevio.reaper.game;

/**
 * Device performance tier: 1 and 2 are high-end devices. The tree holds no table of devices to
 * classify against, so every device reports tier 0.
 */
public final class DeviceTier {
  public static int detect() {
    return 0;
  }
}
