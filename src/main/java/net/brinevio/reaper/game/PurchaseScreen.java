/*
 * Offer screen for the "trial" purchase. readFields loads the localized text lines shown in the
 * message panel. The YEP! button looks up the trial entry and queues this screen as a task whose
 * run asks the sound-system object to start the purchase, and that same object later reports the
 * outcome through event 5. purchaseId marks that a purchase was started during this visit and is
 * cleared on exit.
 */
package net.brinevio.reaper.game;

import mojo.ByteUtils;
import mojo.DataReader;
import mojo.GameScreen;
import mojo.Platform;
import mojo.TextMeasurer;

public final class PurchaseScreen extends MenuScreen2 {
	private String[] trialProductIds;
	private String purchaseId;

	@Override
	public final void readFields(DataReader r) {
		active = true;
		trialProductIds = localizeAll(r.readAsciiArray());
	}

	@Override
	protected final void addItems(Container contentRow) {
		addTileSized(contentRow, MenuRoot.maxRows,
				percentWidth(MenuRoot.columnCount), 0x60);

		ClickablePanel message = new ClickablePanel();
		message.setStyle(1);
		message.setLayoutParams(LayoutParams.EXPAND);
		message.addListener(this);
		contentRow.add(message);
		message.setLayout(new BoxLayout(MenuRoot.rowIndex, 2));

		LayoutParams titleConstraints = MenuScreen2.getTile(0, 3);
		LayoutParams paragraphConstraints = MenuScreen2.getTile(1, 3);

		TextMeasurer headingFont = MenuRoot.footerFont;
		TextMeasurer fontBody = MenuRoot.panelFont;
		// Element 0 is the heading and the rest become paragraphs with blank lines skipped, so the
		// array must hold at least one string.
		MenuScreen2.addText(message, trialProductIds[0], fontBody,
				MenuRoot.frameWidth, titleConstraints);
		for (int i = 1; i < trialProductIds.length; ++i) {
			String line = trialProductIds[i];
			if (ByteUtils.isBlank(line))
				continue;
			MenuScreen2.addTextOpaque(message, line, headingFont,
					MenuRoot.frameHeight, paragraphConstraints);
		}
	}

	@Override
	protected final void addExtraItems(Container commandsRow) {
		addButton(commandsRow, 2, localize("NO"), null,
				0xcccccccc);
		addAltButton(commandsRow, 1, localize("YEP!"), null, -1);
	}

	@Override
	public final void onEvent(int code, Object source, Object payload) {
		if (source == panel)
			drawBase();
		else if (source instanceof Notifier) {
			switch (code) {
			case 5:
				// The payload is a Message array; only the entry keyed "trial" matters, and its
				// isInfo decides success.
				Message variant = Message.findByKey((Message[]) payload,
						"trial");
				if (variant != null) {
					boolean success = variant.isInfo();
					if (success) {
						GameScreen.paused = false;
						GameScreen.instance.showScreen(MenuRoot.pressedColor,
								false);
					}
					// Result panels appear only when this visit started the purchase, while a
					// success unpauses and switches screens either way.
					if (purchaseId != null) {
						if (success)
							showPanel(localize("Thank you for your support!"), false);
						else
							showPanel(localize("Purchase Failed"), false);
					}
				}
				break;
			}
		} else
			super.onEvent(code, source, payload);
	}

	@Override
	protected final void onItemChosen(int id) {
		ItemType trial;

		switch (id & 0xff) {
		case 1:
			trial = ItemType.isBackupEntry("trial");
			Notifier sound = Platform.getSoundSystem();
			if (trial != null && sound != null) {
				showPanel(localize("Requesting Purchase..."), true);
				purchaseId = trial.key;
				// run happens later through the task queue, so purchaseId must already be set
				// here.
				Platform.addTask(this);
			} else
				showPanel(localize("Service Unavailable"), false);
			break;

		case 2:
			super.onBack();
			break;

		default:
			break;
		}
	}

	@Override
	public final void onEnter() {
		super.onEnter();

		goBack();
		Platform.getSoundSystem().addListener(this);
	}

	@Override
	public final void onExit() {
		purchaseId = null;
		Platform.getSoundSystem().removeListener(this);
		// Tracked on every exit, whether or not anything was bought.
		Tracker.instance.trackEvent("/goal/trial");
		super.onExit();
	}

	@Override
	public final void run() {
		Platform.getSoundSystem().onMessage(purchaseId);
	}
}
