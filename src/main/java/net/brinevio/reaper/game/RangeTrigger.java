/*
 * Reads an optional index (left at -1 when its flag bit is clear), two localized strings, and an
 * optional int extra that defaults to 0.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class RangeTrigger extends Trigger {
  public String name;
  public String value;
  public int extra;
  public int index = -1;

  public RangeTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    if (data.readBit()) {
      this.index = data.readShort();
    }
    this.name = localize(data.readAscii());
    this.value = localize(data.readAscii());

    if (data.readBit()) {
      this.extra = data.readInt();
    }
  }
}
