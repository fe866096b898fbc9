package net.brinevio.reaper.game;

import mojo.DataReader;

public final class TextTrigger extends Trigger {
  public String text;

  public TextTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    // text is stored after passing through localize.
    this.text = localize(data.readAscii());
  }
}
