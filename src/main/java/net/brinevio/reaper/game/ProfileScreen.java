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
	public final void init() {
		super.init();

		goBack();
		((SocialClient) null).addListener(this);
		refresh();
	}

	@Override
	public final void onPause() {
		((SocialClient) null).removeListener(this);

		super.onPause();
	}

	private void refresh() {
		if (!((SocialClient) null).isSessionValid()) {
			if (!Platform.isNetworkConnected())
				showPanel(translate("Connection Failed"), false);
			else {
				showPanel(translate("Connecting..."), true);
				((SocialClient) null).requestSession();
			}
		} else if (pendingProfile != null) {
			showPanel(translate("Updating Profile..."), true);
			((SocialClient) null).setAgentName(pendingProfile);
			pendingProfile = null;
		} else if (pendingPromocode != null) {
			showPanel(translate("Redeeming..."), true);
			((SocialClient) null).redeemCode(pendingPromocode);
			pendingPromocode = null;
		} else {
			usernameItem.setValue(((SocialClient) null).getUserName());
			locationItem.setValue(((SocialClient) null).getLocation());
		}
	}

	@Override
	public final void onEvent(int code, Object source, Object payload) {
		if (source == panel) {
			goBack();
			if (!((SocialClient) null).isSessionValid())
				drawBase();
		} else if (source == null) {
			// social client events carry no source
			switch (code) {
			case 1:
				showPanel(translate("Connection Failed"), false);
				break;

			case 2:
				goBack();
				refresh();
				break;

			case 9:
				showPanel(translate("Cannot Redeem Promocode"), false);
				break;

			case 10:
				showPanel(translate("Promocode Accepted") + "\n" + payload, false);
				break;

			case 11:
				usernameItem.setValue(((SocialClient) null).getUserName());
				showPanel(translate("This username is not available"), false);
				break;

			case 12:
				usernameItem.setValue(((SocialClient) null).getUserName());
				goBack();
				break;
			}
		} else if (source instanceof InputItem) {
			InputItem input = (InputItem) source;

			// item types: 1 username, 3 promocode
			switch (input.getType()) {
			case 1:
				if (code == 1)
					usernameItem.setHint(Platform.toStringSafe(payload));
				else if (!Platform.equalsSafe(((SocialClient) null).getUserName(), payload)) {
					pendingProfile = (String) payload;
					if (GameScreen.instance.currentState() == this)
						refresh();
				}
				break;

			case 3:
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
		switch (id & 0xff) {
		case 1:
			close();
			break;
		}
	}

	@Override
	protected final void addCommands(Container commandsRow) {
		addIconButton(commandsRow, 1);
	}

	@Override
	protected final void addItems(Container contentRow) {
		addTileSized(contentRow, MenuRoot.textColor,
				percentWidth(MenuRoot.highlightColor), MenuRoot.shadowColor);

		usernameItem = new TextInputItem();
		usernameItem.setType(1);
		usernameItem.setEnabled(true);
		usernameItem.setLabel(translate("Username"));
		usernameItem.setValue("-");
		usernameItem.setMaxLength(20);
		usernameItem.addListener(this);

		locationItem = new TextInputItem();
		locationItem.setType(2);
		locationItem.setEnabled(false);
		locationItem.setLabel(translate("Location"));
		locationItem.setValue("-");
		locationItem.setMaxLength(20);
		locationItem.addListener(this);

		ScrollPane scroller = new ScrollPane();
		scroller.setLayout(new BoxLayout(8, 2));
		contentRow.add(scroller);

		LayoutParams labelConstraints = new LayoutParams();
		labelConstraints.align = 3;
		labelConstraints.fill = 1;
		labelConstraints.padding = 8;
		TextMeasurer titleFont = MenuRoot.buttonFont;
		addText(scroller, translate("PROFILE"), titleFont, MenuRoot.borderColor,
				labelConstraints);

		usernameItem.attachTo(this, scroller);

		addDivider(scroller);

		locationItem.attachTo(this, scroller);

		addFocusItem(usernameItem.getRow());

		if (Platform.getSoundSystem() != null) {
			addDivider(scroller);

			redeemItem = new TextInputItem();
			redeemItem.setType(3);
			redeemItem.setEnabled(true);
			redeemItem.setLabel(translate("Redeem Promocode"));
			redeemItem.setValue(translate("Enter the code"));
			redeemItem.setMaxLength(12);
			redeemItem.addListener(this);
			redeemItem.attachTo(this, scroller);

			addFocusItem(redeemItem.getRow());
		}
	}

	private static Separator addDivider(Container parent) {
		Separator divider = new Separator();
		divider.setColor(0x80808080);
		parent.add(divider);
		return divider;
	}
}
