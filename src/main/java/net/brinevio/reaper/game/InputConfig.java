/*
 * A single static flag, read as a global switch.
 */
package net.brinevio.reaper.game;

/**
 * Input mode chosen at start-up: altInput is set for devices driven by a gamepad (platform flag 2),
 * where the battle's on-screen touch controls are neither drawn nor fed with touches.
 */
public final class InputConfig {
  /**
   * Package-private and false by default until start-up code sets it.
   */
  static boolean altInput;
}
