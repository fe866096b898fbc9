package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class Dialogue extends BaseEntry {
  public EntityDef owner;
  public WeightedPicker stockPicker;
  public String lineKey;
  public String lineText;
  public int restockDay;
  public final short[] flags = new short[6];

  public Dialogue() {
    super();
  }

  /**
   * Reads owner, stockPicker, then two texts through localize. restockDay and flags are not read
   * from the data.
   */
  @Override
  public void readFields(DataReader data) {
    owner = (EntityDef) data.readObject();
    stockPicker = (WeightedPicker) data.readObject();
    lineKey = localize(data.readAscii());
    lineText = localize(data.readAscii());
  }
}
