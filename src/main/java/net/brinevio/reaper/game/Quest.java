/*
 * A quest read from data and registered both in a static table and in NameTable, then moved
 * through numbered states by start, begin, updateTasks, finish, reset and clear. start consumes
 * one of remaining per call and enters state 2 with a target once none is left. begin enters state
 * 3 with one bit per task, and updateTasks clears bits as tasks report done, reaching 4 when all
 * are clear. writeState and readState save only what each state needs, and draw animates a marker
 * for state 2 or 3.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class Quest extends BaseEntry {
  /**
   * Every quest read, in read order; NEXT_ID is both the count and the next free slot, so at most
   * 254 can be read.
   */
  private static final Quest[] ALL = new Quest[254];
  private static int NEXT_ID;

  private boolean visible;
  private byte stars;
  private Requirements requirements;
  private Requirements alternatives;
  private Target[] tasks;
  private String title;

  /**
   * 0 as loaded or reset, 1 after a start with stars still left, 2 holding a target, 3 tracking
   * tasks, 4 done.
   */
  private int state;
  private int remaining;
  /**
   * One bit per task, set while that task is still open.
   */
  private int taskMask;
  private EntityDef target;
  private Animation targetMarker;
  private Animation taskMarker;

  public long id;

  public Quest() {
    super();
  }

  @Override
  public void readFields(DataReader input) {
    // Registration happens before any field is read, in the order quests come out of the data.
    ALL[NEXT_ID++] = this;
    id = NameTable.register(input.readAscii(), this);

    stars = 1;
    if (input.readBit()) {
      stars = (byte) input.readByte();
    }
    if (input.readBit()) {
      visible = input.readBoolean();
    }
    requirements = (Requirements) input.readObject();
    alternatives = (Requirements) input.readObject();
    tasks = new Target[input.readShort()];
    int i = 0;
    while (i < tasks.length) {
      tasks[i] = (Target) input.readObject();
      i++;
    }
    title = localize(input.readAscii());

    // start must run stars times before it reaches state 2. For example, with stars 3, remaining
    // goes to 2 (state 1), then 1 (state 1), then 0 (state 2).
    remaining = stars;
  }

  /**
   * Writes the state, then only what that state needs: remaining for 1, the target's hashKey (or
   * 0) for 2, and taskMask for 3. States 0 and 4 add nothing, and readState must read the same
   * layout.
   */
  public void writeState(BitStream output) {
    output.writeShort(state);

    switch (state) {
    case 1:
      output.writeShort(remaining);
      break;
    case 2:
      output.writeLong(target != null ? target.hashKey : 0L);
      break;
    case 3:
      output.writeInt(taskMask);
      break;
    }
  }

  public void readState(BitStream input) {
    state = input.readUnsignedShort();

    switch (state) {
    case 1:
      remaining = input.readUnsignedShort();
      break;
    case 2:
      // With remaining at 0, start() lands in state 2 and rebuilds the target and the target marker.
      remaining = 0;
      start((EntityDef) NameTable.lookup(input.readLong()));
      break;
    case 3:
      // begin sets every task bit and reveals the task objects; the saved mask is read after it so
      // that it replaces begin's full mask.
      begin();
      taskMask = input.readInt();
      break;
    }
  }

  public boolean isVisible() {
    return visible;
  }

  public String getTitle() {
    return title;
  }

  public Requirements getRequirements() {
    return requirements;
  }

  public Requirements getAlternatives() {
    return alternatives;
  }

  public Target[] getTasks() {
    return tasks;
  }

  public boolean isLocked() {
    return state == 0;
  }

  public boolean isAvailable() {
    return state == 2;
  }

  public boolean isInProgress() {
    return state == 3;
  }

  public boolean isCompleted() {
    return state == 4;
  }

  /**
   * True while the quest is as loaded: locked and with every star still remaining. Only other
   * quests are saved.
   */
  public boolean isPristine() {
    return state == 0 && remaining == stars;
  }

  /**
   * Completes the quest at once, whatever tasks are left.
   */
  public void finish() {
    state = 4;
    target = null;
  }

  public boolean hasTarget() {
    return target != null;
  }

  public EntityDef getTarget() {
    return target;
  }

  public boolean hasTaskFlag(int bit) {
    return (taskMask & (1 << bit)) != 0;
  }

  /**
   * Unlike clear, reset also restores remaining to stars.
   */
  public void reset() {
    state = 0;
    target = null;
    remaining = stars;
  }

  public void clear() {
    state = 0;
    target = null;
  }

  public boolean start(EntityDef giver) {
    // Calls made after remaining reaches 0 keep it at 0 and enter state 2 again with the new
    // giver.
    remaining = (byte) Math.max(remaining - 1, 0);

    if (remaining > 0) {
      state = 1;
    } else {
      state = 2;
      target = giver;
      taskMask = 0;

      if (targetMarker == null) {
        targetMarker = new Animation();
        targetMarker.setFrameId(1032);
        targetMarker.restartFrom(0);
        // The marker starts at a random frame of its animation.
        targetMarker.advanceBy(MathUtil.randomUpTo(targetMarker.getFrameCount()));
      }

      // A null giver still enters state 2, but without a target, so draw shows no marker.
      if (target != null) {
        GameScreen.current.revealNode(target);
      }
      return true;
    }

    return false;
  }

  public void begin() {
    target = null;
    state = 3;
    // For example, three tasks give 0b111; with no tasks the mask is 0, and the next updateTasks
    // completes the quest.
    taskMask = (1 << tasks.length) - 1;

    if (taskMarker == null) {
      taskMarker = new Animation();
      taskMarker.setFrameId(1034);
      taskMarker.restartFrom(0);
    }

    GameScreen screen = GameScreen.current;
    for (int i = 0, n = tasks.length; i < n; i++) {
      screen.revealNode(tasks[i].getObject());
    }
  }

  public void updateTasks() {
    if (state == 3) {
      for (int i = 0; i < tasks.length; i++) {
        if ((taskMask & (1 << i)) != 0 && tasks[i].isDone()) {
          // -1 ^ bit is the complement of the bit, so only task i's bit is cleared.
          taskMask &= -1 ^ (1 << i);
        }
      }
      if (taskMask == 0) {
        state = 4;
      }
    }
  }

  public void draw() {
    GameScreen screen;
    EntityDef object;

    // Each entity's score is stamped with the frame count, so it gets at most one marker per frame
    // even when several quests point at it. The shared task marker advances once per frame after
    // all tasks, while the target marker advances only when drawn.
    switch (state) {
    case 2:
      if (target != null && target.score != mojo.GameScreen.frameCount) {
        target.score = mojo.GameScreen.frameCount;
        screen = GameScreen.current;
        targetMarker.setPosition(target.x << 16, target.y << 16);
        if (screen.isVisible(targetMarker)) {
          targetMarker.update();
          targetMarker.advance();
        }
      }
      break;
    case 3:
      screen = GameScreen.current;
      for (int i = 0, n = tasks.length; i < n; i++) {
        object = tasks[i].getObject();
        if (object != null && (taskMask & (1 << i)) != 0 && object.score != mojo.GameScreen.frameCount) {
          object.score = mojo.GameScreen.frameCount;
          taskMarker.setPosition(object.x << 16, object.y << 16);
          if (screen.isVisible(taskMarker)) {
            taskMarker.update();
          }
        }
      }
      taskMarker.advance();
      break;
    }
  }

  /**
   * The quests read so far, in read order.
   */
  public static Quest[] getAll() {
    Quest[] all = new Quest[NEXT_ID];
    mojo.Platform.copyObjects(ALL, 0, all, 0, NEXT_ID);
    return all;
  }
}
