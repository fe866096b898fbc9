/*
 * Menu row showing a label and a value, which opens a text editor when tapped. A tap first posts
 * event 1 with the current value so the owner can set the hint. If the row is enabled, it then
 * opens either a platform editor or an InputDialog prefilled with that hint and listens to the
 * returned InputResult. A confirmed entry that differs from the hint is posted as event 2, while
 * cancels and unchanged entries post nothing.
 */
package net.brinevio.reaper.game;

import mojo.GameScreen;
import mojo.InputResult;
import mojo.Platform;
import mojo.TextMeasurer;

public final class TextInputItem extends InputItem {
	private int maxLength;
	private String value;
	private String hint;
	private InputResult field;
	private Container row;
	private Label inputView;

	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public final void setValue(String value) {
		// Before buildItem runs, the value is only stored; afterwards the shown label is updated
		// too, and an equal value skips the redraw.
		if (!Platform.equalsSafe(value, this.value)) {
			this.value = value;
			if (inputView != null) {
				inputView.setText(value);
				inputView.invalidate(true);
			}
		}
	}

	public final void setHint(String hint) {
		this.hint = hint;
	}

	public final Widget getRow() {
		return row;
	}

	@Override
	protected final void buildItem(Container parent) {
		TextMeasurer smallFont = MenuRoot.smallFont;

		LayoutParams labelLayout = MenuScreen2.getTile(1, 3);
		LayoutParams contentLayout = MenuScreen2.getTile(5, 3);

		BoxLayout rowLayout = new BoxLayout(0, 2);
		ClickablePanel row = new ClickablePanel();
		row.setLayout(rowLayout);
		row.setLayoutParams(contentLayout);
		row.setFlags(1073741824);
		row.addListener(this);

		if (value == null)
			value = "";
		MenuScreen2.addText(row, label, smallFont, MenuRoot.borderColor,
				labelLayout);
		inputView = MenuScreen2.addText(row, value, smallFont,
				MenuRoot.disabledColor, labelLayout);

		parent.add(row);
		this.row = row;
	}

	@Override
	public final void onEvent(int code, Object source, Object payload) {
		if (source instanceof ClickablePanel) {
			postEvent(1, value);
			if (enabled) {
				GameScreen.instance.resetInput();

				String title = label;
				String subtitle = hint;
				InputResult result;
				// When these flag checks fail, an InputDialog is pushed with view as its previous
				// screen and the hint as its initial text.
				if (Platform.hasFlag(4) && Platform.hasFlag(8)
						|| !Platform.hasFlag(3) && !Platform.hasFlag(9))
					result = Platform.openConnection(title, null, subtitle,
							maxLength);
				else {
					InputDialog dialog = new InputDialog(title, null, subtitle,
							maxLength);
					dialog.previous = view;
					GameScreen.instance.pushState(dialog);
					result = dialog.getResult();
				}

				field = result;
				field.addListener(this);
			}
		} else if (source == field) {
			if (code == 0) {
				String newValue = (String) payload;
				if (!Platform.equalsSafe(newValue, hint))
					postEvent(2, newValue);
			}
		}
	}
}
