/*
 * An element that must supply its text through getText.
 */
package net.brinevio.reaper.game;

import mojo.Element;

public abstract class Label2 extends Element {
  public abstract String getText();
}
