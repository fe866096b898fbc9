/*
 * Record for one item listed by SyncScreen, with a done flag so its event 1 is posted only once.
 */
package net.brinevio.reaper.game;

import mojo.EventSource;
import mojo.Image;

public final class ItemEntry extends EventSource {
    public String iconUrl;
    public Image image;
    public String description;
    public String name;
    public String imageKey;
    public boolean done;
}
