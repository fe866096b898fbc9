package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class Dialogue extends BaseEntry {
  public EntityDef owner;
  public WeightedPicker speaker;
  public String lineKey;
  public String lineText;
  public int lineIndex;
  public final short[] flags = new short[6];

  public Dialogue() {
    super();
  }

  /**
   * Reads owner, speaker, then two texts through resolve. lineIndex and flags are not read from
   * the data.
   */
  @Override
  public void readFields(DataReader data) {
    owner = (EntityDef) data.readObject();
    speaker = (WeightedPicker) data.readObject();
    lineKey = localize(data.readAscii());
    lineText = localize(data.readAscii());
  }
}
