/*
 * Base for one editable row on a menu screen. Owners tag it with a type, and attachTo records the
 * owning screen before buildItem lets a subclass add its widgets.
 */
package net.brinevio.reaper.game;

import mojo.EventNode;
import mojo.Screen;

public abstract class InputItem extends EventNode {
	private int type;
	protected boolean enabled;

	protected Screen view;
	protected String label;

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	protected final void attachTo(Screen view, Container parent) {
		this.view = view;

		buildItem(parent);
	}

	protected void buildItem(Container parent) {
		// Do nothing
	}
}
