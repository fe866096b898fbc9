/*
 * Profile menu that shows the social account's username and location and lets the user rename the
 * account or redeem a promocode. Edits from TextInputItem rows are queued in pendingProfile or
 * pendingPromocode. refresh sends at most one request per call: it first makes sure a session
 * exists, then sends the rename, then the code, and copies the account fields into the rows only
 * when nothing is pending. SocialClient answers with events that show a result panel or, on a new
 * session, call refresh again so queued work continues.
 */
package net.brinevio.reaper.game;

import mojo.GameScreen;
import mojo.Platform;
import mojo.TextMeasurer;

public final class ProfileScreen extends MenuScreen2 {
	public static ProfileScreen INSTANCE = new ProfileScreen();
	private TextInputItem usernameItem;
	private TextInputItem locationItem;
	private TextInputItem redeemItem;

	private String pendingProfile;
	private String pendingPromocode;

	public ProfileScreen() {
		active = true;
	}

	@Override
	public final void onEnter() {
		super.onEnter();

		goBack();
		// Removed again in onExit.
		SocialClient.instance.addListener(this);
		refresh();
	}

	@Override
	public final void onExit() {
		SocialClient.instance.removeListener(this);

		super.onExit();
	}

	private void refresh() {
		// Each branch that sends a request clears its pending field right after, so the next
		// refresh moves on to the next job, and a pending rename goes out before a pending
		// promocode.
		if (!SocialClient.instance.isSessionValid()) {
			if (!Platform.isNetworkConnected())
				showPanel(localize("Connection Failed"), false);
			else {
				showPanel(localize("Connecting..."), true);
				SocialClient.instance.requestSession();
			}
		} else if (pendingProfile != null) {
			showPanel(localize("Updating Profile..."), true);
			SocialClient.instance.setAgentName(pendingProfile);
			pendingProfile = null;
		} else if (pendingPromocode != null) {
			showPanel(localize("Redeeming..."), true);
			SocialClient.instance.redeemCode(pendingPromocode);
			pendingPromocode = null;
		} else {
			usernameItem.setValue(SocialClient.instance.getUserName());
			locationItem.setValue(SocialClient.instance.getLocation());
		}
	}

	@Override
	public final void onEvent(int code, Object source, Object payload) {
		if (source == panel) {
			goBack();
			if (!SocialClient.instance.isSessionValid())
				drawBase();
		} else if (source == SocialClient.instance) {
			// social client events
			switch (code) {
			case 1:
				showPanel(localize("Connection Failed"), false);
				break;

			case 2:
				// Code 2 arrives once the session is up, and refreshing again sends any edit that
				// was queued while connecting.
				goBack();
				refresh();
				break;

			case 9:
				showPanel(localize("Cannot Redeem Promocode"), false);
				break;

			case 10:
				showPanel(localize("Promocode Accepted") + "\n" + payload, false);
				break;

			case 11:
				// Code 11 rejects the name, so the row reverts to the name the client still holds.
				usernameItem.setValue(SocialClient.instance.getUserName());
				showPanel(localize("This username is not available"), false);
				break;

			case 12:
				usernameItem.setValue(SocialClient.instance.getUserName());
				goBack();
				break;
			}
		} else if (source instanceof InputItem) {
			InputItem input = (InputItem) source;

			// item types: 1 username, 3 promocode
			switch (input.getType()) {
			case 1:
				// Code 1 comes when the row is tapped and carries its current value; making that
				// value the hint prefills the editor with the existing name.
				if (code == 1)
					usernameItem.setHint(Platform.toStringSafe(payload));
				else if (!Platform.equalsSafe(SocialClient.instance.getUserName(), payload)) {
					pendingProfile = (String) payload;
					// While another screen such as the editor is on top, the edit stays queued for
					// a later refresh.
					if (GameScreen.instance.currentState() == this)
						refresh();
				}
				break;

			case 3:
				// An empty hint opens the code editor blank, and TextInputItem drops an empty
				// entry because it equals the hint.
				if (code == 1)
					redeemItem.setHint("");
				else {
					pendingPromocode = (String) payload;
					if (GameScreen.instance.currentState() == this)
						refresh();
				}
				break;
			}
		} else if (source instanceof Widget) {
			onItemChosen(((Widget) source).getId());
		}
	}

	@Override
	protected final void onItemChosen(int id) {
		// Only the low byte selects the action, and id 1 is the icon button from addExtraItems,
		// which leaves the screen.
		switch (id & 0xff) {
		case 1:
			onBack();
			break;
		}
	}

	@Override
	protected final void addExtraItems(Container commandsRow) {
		addIconButton(commandsRow, 1);
	}

	@Override
	protected final void addItems(Container contentRow) {
		addTileSized(contentRow, MenuRoot.textColor,
				percentWidth(MenuRoot.highlightColor), MenuRoot.shadowColor);

		usernameItem = new TextInputItem();
		usernameItem.setType(1);
		usernameItem.setEnabled(true);
		usernameItem.setLabel(localize("Username"));
		usernameItem.setValue("-");
		usernameItem.setMaxLength(20);
		usernameItem.addListener(this);

		locationItem = new TextInputItem();
		locationItem.setType(2);
		// Disabled, so tapping it never opens an editor, and its type 2 has no case in onEvent.
		locationItem.setEnabled(false);
		locationItem.setLabel(localize("Location"));
		locationItem.setValue("-");
		locationItem.setMaxLength(20);
		locationItem.addListener(this);

		ScrollPane scroller = new ScrollPane();
		scroller.setLayout(new BoxLayout(8, 2));
		contentRow.add(scroller);

		LayoutParams labelConstraints = new LayoutParams();
		labelConstraints.vAlign = 3;
		labelConstraints.hAlign = 1;
		labelConstraints.setCells(8, 8, 8, 8);
		TextMeasurer titleFont = MenuRoot.buttonFont;
		addText(scroller, localize("PROFILE"), titleFont, MenuRoot.borderColor,
				labelConstraints);

		usernameItem.attachTo(this, scroller);

		addDivider(scroller);

		locationItem.attachTo(this, scroller);

		addFocusList(usernameItem.getRow());

		// The promocode row appears only when Platform.getSoundSystem() returns an object.
		if (Platform.getSoundSystem() != null) {
			addDivider(scroller);

			redeemItem = new TextInputItem();
			redeemItem.setType(3);
			redeemItem.setEnabled(true);
			redeemItem.setLabel(localize("Redeem Promocode"));
			redeemItem.setValue(localize("Enter the code"));
			redeemItem.setMaxLength(12);
			redeemItem.addListener(this);
			redeemItem.attachTo(this, scroller);

			addFocusList(redeemItem.getRow());
		}
	}

	private static Separator addDivider(Container parent) {
		Separator divider = new Separator();
		divider.setColor(0x80808080);
		parent.add(divider);
		return divider;
	}
}
