/*
 * Cross-fades music on volume channel 0: run reschedules itself with Platform.addTask every tick,
 * lowering the volume from startVolume to 0 over duration ticks, stopping the old sound on the
 * last of them, starting the new sound on the next tick and raising the volume back over fadeTicks
 * ticks. tick -1 marks the fader idle, so only a fade call made while idle schedules the task.
 */
package net.brinevio.reaper.game;

import mojo.ComparableBase;
import mojo.Platform;
import mojo.Sound;

public final class CrossFader extends ComparableBase {
  private static CrossFader instance;
  private int duration, fadeTicks;
  private Sound from, to;
  private int startVolume;
  private int tick = -1;

  public static CrossFader instance() {
    return instance == null ? (instance = new CrossFader()) : instance;
  }

  public final void fade(int fadeInTicks, int fadeOutTicks, Sound from, Sound to) {
    if (tick == -1) {
      tick = 0;
      startVolume = Platform.getVolume(0); // initialize current volume
      Platform.addTask(this);
    } else if (tick > duration) {
      // A fade arriving during the fade-in restarts the fade-out at a tick derived from the
      // current volume, so half the start volume gives tick 25.
      tick = 50 - Platform.getVolume(0) * 50 / startVolume;
    } else {
      // A fade arriving during the fade-out keeps the duration already in use.
      fadeInTicks = duration;
    }
    this.from = from;
    this.to = to;
    fadeTicks = 30;
    duration = fadeInTicks;
  }

  @Override public final void run() {
    tick++;
    if (tick <= duration) {
      int v = MathUtil.interpolate(startVolume, 0, tick, duration);
      Platform.setVolume(0, v);
      if (tick == duration) {
        if (from != null) from.stop();
      }
      Platform.addTask(this);
    } else {
      int v = MathUtil.interpolate(0, startVolume, tick - duration, fadeTicks);
      Platform.setVolume(0, v);
      if (tick == duration + 1) {
        to.play();
      }
      if (v < startVolume) {
        Platform.addTask(this); // still running
      } else {
        tick = -1;
      }
    }
  }
}
