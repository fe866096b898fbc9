/*
 * Store menu that shows one ItemCard per tier plus an info overlay, and runs purchases through the
 * Notifier returned by Platform.getSoundSystem(). readFields must run first because it builds the
 * cards and the InfoPanel. startPurchase stores the product key in pendingProductId, shows a
 * waiting panel and queues this screen as a task; run then hands the key to the notifier, and the
 * replies come back through onEvent. While the overlay is attached, every other scene child is
 * disabled until hideInfo enables them again.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;
import mojo.Platform;
import mojo.SpriteFrames;
import mojo.SpriteSheet;

public final class StoreScreen extends MenuScreen2 {

  private ItemCard[] items3;
  private InfoPanel infoPanel;
  private Notifier billing;
  /**
   * -1 means no card is highlighted; the keyboard keeps it within 0..2.
   */
  private int selectedIndex = -1;
  /**
   * Set by startPurchase and cleared on enter and exit; a reply is only acted on while it is set.
   */
  private String pendingProductId;

  @Override
  public final void readFields(DataReader in) {
    int numItems = in.readShort();
    items3 = new ItemCard[numItems];
    for (int i = 0; i < items3.length; i++) {
      ItemCard card = new ItemCard();
      card.readData(in);
      items3[i] = card;
    }
    infoPanel = new InfoPanel();
    infoPanel.readData(in);
  }

  /**
   * Returns the first card whose tier matches, or null if none does.
   */
  public final ItemCard selectItem(int tier) {
    for (int i = 0; i < items3.length; i++) {
      ItemCard card = items3[i];
      if (card.tier == tier) {
        return card;
      }
    }
    return null;
  }

  @Override
  protected final void addItems(Container panel) {
    super.addTileSized(panel, 10, 0, 30);
    Container topRow = new Container();
    topRow.setLayout(new BoxLayout(40));
    topRow.setLayoutParams(LayoutParams.of(0, 0));
    for (int i = 0; i < items3.length; i++) {
      ItemCard card = items3[i];
      card.layout();
      // The id packs the card index above the low byte and op 2 in it; card 2 gets 0x202, which
      // onItemChosen splits again.
      card.setId(i << 8 | 2);
      card.setListener(this);
      topRow.add(card);
    }
    infoPanel.layout();
    infoPanel.setId(4);
    infoPanel.setListener(this);
    panel.add(topRow);
  }

  @Override
  protected final void addExtraItems(Container panel) {
    addIconButton(panel, 1);
    addAltButton(panel, 3, localize("INFO"), null, -1);
  }

  @Override
  public final void onKeyDown(int key) {
    // Any key above 2 closes an open overlay rather than acting on the cards.
    if (key > 2 && infoPanel.isAttached()) {
      hideInfo();
    } else {
      switch (key) {
      case 6:
        // The first arrow press lands on the middle card; later presses move one step and are
        // clamped to 0..2.
        if (selectedIndex == -1) {
          selectedIndex = 1;
        } else {
          selectedIndex = Math.min(selectedIndex + 1, 2);
        }
        highlightSelected();
        NameTable.instance.playClick();
        break;

      case 5:
        if (selectedIndex == -1) {
          selectedIndex = 1;
        } else {
          selectedIndex = Math.max(selectedIndex - 1, 0);
        }
        highlightSelected();
        NameTable.instance.playClick();
        break;

      case 7:
        if (selectedIndex != -1) {
          startPurchase(items3[selectedIndex]);
        }
        break;

      default:
        super.onKeyDown(key);
      }
    }
  }

  private void highlightSelected() {
    // Visits indices 0 to 2, the same range selectedIndex is held in.
    for (int i = 0; i < 3; i++) {
      boolean sel = i == selectedIndex;
      items3[i].setHighlighted(sel);
    }
  }

  private void hideInfo() {
    scene.remove(infoPanel);
    for (int i = 0, n = scene.getChildCount(); i < n; i++) {
      scene.getChild(i).setEnabled(true);
    }
  }

  @Override
  public final void onBack() {
    if (infoPanel.isAttached()) {
      hideInfo();
    } else {
      super.onBack();
    }
  }

  @Override
  public final void onEnter() {
    super.onEnter();
    pendingProductId = null;
    SpriteSheet atlas = SpriteFrames.getAtlas();
    // A one-bit mask is built from the atlas frame index of sprite 40's first frame, so the card
    // icon frames are loaded before drawing.
    int menuFlag = 1 << atlas.getFrameIndex(SpriteFrames.getSprite(40).getSpriteIndex(0));
    atlas.loadFrames(menuFlag);
    selectedIndex = -1;
    // In key mode the middle card starts highlighted, so arrows and key 7 work at once.
    if (MenuScreen2.keyMode) {
      selectedIndex = 1;
    }
    highlightSelected();
    goBack();
    // The notifier is fetched once; if none exists, an error is shown and the screen does not
    // register as a listener.
    if (billing == null) {
      billing = Platform.getSoundSystem();
      if (billing == null) {
        showPanel(localize("Service Unavailable"), false);
        return;
      }
    }
    billing.addListener(this);
    // A notifier that is not yet enabled gets a waiting panel and an onFlush call.
    if (!billing.isEnabled()) {
      String msg = localize("Connecting...");
      showPanel(msg, true);
      billing.onFlush();
    }
  }

  @Override
  public final void onExit() {
    pendingProductId = null;
    if (billing != null) {
      billing.removeListener(this);
    }
    super.onExit();
  }

  @Override
  public final void run() {
    // Runs as the task queued by startPurchase and passes the pending key to the notifier.
    Notifier notifier = Platform.getSoundSystem();
    notifier.onMessage(pendingProductId);
  }

  @Override
  public final void onEvent(int msg, Object sender, Object data) {
    if (sender == panel) {
      // Dismissing the panel while a purchase is pending calls goBack; otherwise it calls
      // drawBase.
      if (pendingProductId != null) {
        goBack();
      } else {
        drawBase();
      }
    } else
    if (sender == billing) {
      Message[] messages = null;
      switch (msg) {
      case 1:
        String err = localize("Service Unavailable");
        showPanel(err, false);
        break;

      case 2:
        goBack();
        break;

      // The reply carries a Message array. A message matching the pending key whose text parses to
      // an ItemType with a known tier shows caption 1250 plus that tier; tier 2, for example,
      // gives 1252.
      case 5:
        messages = (Message[]) data;
        if (pendingProductId != null) {
          goBack();
          Message message = Message.findByText(messages, pendingProductId);
          if (message != null && message.isInfo()) {
            ItemType itemType = ItemType.parseBackupStamp(message.getText());
            if (itemType != null) {
              int tier = GameScreen.tierOf(itemType);
              if (tier != -1) {
                tier += 1251;
                showPanel(Caption.getText(tier - 1), false);
              }
            }
          }
        }
        break;
      }
    } else {
      super.onEvent(msg, sender, data);
    }
  }

  @Override
  protected final void onItemChosen(int index) {
    // The low byte selects the operation, and for op 2 the bits above it give the card index.
    int op = index & 0xff;
    switch (op) {
    case 1:
      onBack();
      break;

    case 2:
      ItemCard card = items3[index >> 8];
      startPurchase(card);
      break;

    case 3:
      NameTable.instance.playClick();
      // Every existing child is disabled before the overlay is added, so the overlay itself stays
      // enabled.
      for (int i = 0, n = scene.getChildCount(); i < n; i++) {
        scene.getChild(i).setEnabled(false);
      }
      scene.add(infoPanel);
      break;

    case 4:
      NameTable.instance.playClick();
      hideInfo();
      break;
    }
  }

  private void startPurchase(ItemCard card) {
    GameScreen gs = GameScreen.current;
    // A purchase only starts when the tier message maps to an ItemType; otherwise the call does
    // nothing.
    ItemType itemType = ItemType.isBackupEntry(gs.buildTierMessage(card.tier));
    if (itemType != null) {
      pendingProductId = itemType.key;
      Notifier notifier = this.billing;
      String msg2 = localize("Requesting Purchase...");
      showPanel(msg2, true);
      Platform.addTask(this);
    }
  }
}
