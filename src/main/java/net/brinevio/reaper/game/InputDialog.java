/*
 * Modal text-entry menu that collects one string and reports it through an InputResult. It posts
 * action 0 with the field text on OK or when the text field itself fires, and action 1 with null
 * on Cancel or back. Every exit path goes through postResult, which posts the result first and
 * then closes the screen. While the dialog is open the platform is paused, and it is resumed on
 * exit.
 */
package net.brinevio.reaper.game;

import mojo.GameScreen;
import mojo.InputResult;
import mojo.Platform;
import mojo.TextMeasurer;

public final class InputDialog extends MenuScreen2 {
	private TextField inputField;
	private String title3;
	private String subtitle;
	private String initialText;
	private int maxLength;

	private InputResult result;

	/**
	 * initialText prefills the field and maxLength caps it; TextInputItem passes its hint here as
	 * initialText and null as the subtitle.
	 */
	public InputDialog(String title, String subtitle, String initialText,
			int maxLength) {
		this.title3 = title;
		this.subtitle = subtitle;
		this.initialText = initialText;
		this.maxLength = maxLength;

		active = true;
		result = new InputResult();
	}

	public final InputResult getResult() {
		return result;
	}

	@Override
	protected final void onBack() {
		postResult(1, null);
	}

	@Override
	public final void onEnter() {
		super.onEnter();

		// Paired with resumeAll in onExit, so every entry is balanced by one exit.
		Platform.pauseAll();
		scene.setFocusedChild(inputField);
	}

	@Override
	public final void onExit() {
		Platform.resumeAll();

		super.onExit();
	}

	@Override
	public final int mapKey(int key) {
		return key;
	}

	// action 0 delivers the entered text, action 1 cancels
	private void postResult(int action, String text) {
		result.postEvent(action, text);
		// Closes through the superclass onBack, because this class's own override would post a
		// second cancel and call back into postResult.
		super.onBack();
	}

	@Override
	public final void onEvent(int code, Object source, Object payload) {
		if (source == inputField) {
			// Any event from the field counts as confirmation.
			GameScreen.instance.resetInput();
			postResult(0, inputField.getText());
		} else
			super.onEvent(code, source, payload);
	}

	@Override
	protected final void onItemChosen(int id) {
		// Ids match the buttons added in addExtraItems: 2 is Cancel and 1 is OK.
		if (id == 2) {
			GameScreen.instance.resetInput();
			postResult(1, null);
		} else if (id == 1) {
			GameScreen.instance.resetInput();
			postResult(0, inputField.getText());
		}
	}

	@Override
	protected final void addItems(Container contentRow) {
		addTile(contentRow, 80, percentWidth(15));

		contentRow.setLayout(new BoxLayout(32, 2));

		TextMeasurer titleFont = MenuRoot.smallFont;

		TextMeasurer smallFont = MenuRoot.smallFont;

		if (title3 != null)
			addText(contentRow, title3, titleFont, MenuRoot.borderColor,
					LayoutParams.DEFAULT);

		if (subtitle != null)
			addText(contentRow, subtitle, smallFont, MenuRoot.disabledColor,
					LayoutParams.DEFAULT);

		LayoutParams editConstraints = new LayoutParams();
		editConstraints.hAlign = 5;
		inputField = new TextField();

		inputField.setFont(smallFont);
		inputField.setMaxLength(maxLength);
		inputField.setColor(MenuRoot.disabledColor);
		inputField.setLayoutParams(editConstraints);
		inputField.addListener(this);

		if (initialText != null)
			inputField.setText(initialText);

		contentRow.add(inputField);
	}

	@Override
	protected final void addExtraItems(Container commandsRow) {
		addButton(commandsRow, 2, localize("CANCEL"), null, -1);
		addAltButton(commandsRow, 1, localize("OK"), null, -1);
	}
}
