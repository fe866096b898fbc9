/*
 * Runs the equipment and trading overlay drawn on top of a Scene. open() builds the widgets once,
 * then on each call chooses which of them join the stage depending on whether a Dialogue supplies
 * offered items. Every update() rebuilds the stat table, equipment cells, inventory list and sell
 * button from the shared PlayerStats. Touch, keys, sticks and triggers all end in handleAction,
 * whose ids pack an action in the low byte and a slot index above it. Stat previews put a
 * candidate item into its slot on PlayerStats for a moment and restore the old item before
 * returning. Pause, resume, resize and drawing are passed to the host, which stays visible
 * beneath.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.BaseEntry;
import mojo.TextBuffer;
import mojo.Drawing;
import mojo.FigurePart;
import mojo.FixedMath;
import mojo.Image;
import mojo.NumberUtil;
import mojo.Platform;
import mojo.Rect;
import mojo.Screen;
import mojo.TextMeasurer;
import mojo.Text;

public final class ShopScreen extends Screen {
   /**
    * Single shared instance; its widgets and selection persist between opens, and open() rebinds
    * it to a new host each time.
    */
   private static ShopScreen instance;
   /**
    * Maps an equipment display index (position in equipSlots) to the PlayerStats slot id that cell
    * shows; equipItem searches it in reverse, e.g. slot id 7 is found at index 4.
    */
   private static final int[] SLOT_ORDER = new int[]{0, 5, 6, 1, 7, 4, 3, 2};
   /**
    * Rectangles relative to the panel origin: records 0 to 7 are equipment cells, 8 to 13
    * inventory, 14 to 19 offered items, 20 and 21 the exit and store buttons; layoutPanels offsets
    * each by originX/originY.
    */
   private final RecordTable gridLayout = new RecordTable(24);
   /**
    * Scratch rectangle reused by every lookup in layoutPanels, so each lookup overwrites the
    * previous result before it is offset.
    */
   private final Rect matrix = new Rect();
   private Selector[] equipSlots;
   private Selector[] inventorySlots;
   private Selector[] loadoutSlots;
   private Label buyButton;
   private Label sellButton;
   private ImagePanel buyPanel;
   private ImagePanel sellPanel;
   private Text nameText;
   private Text descText;
   private ValueLabel goldLabel;
   private ValueLabel buyPriceLabel;
   private ValueLabel sellPriceLabel;
   private Text skillsTitle;
   private Text editionText;
   private int textX;
   private int textY;
   private LabelList statsPanel;
   private LabelList infoPanel;
   private LabelList loadoutInfo;
   private LabelPanel premiumBanner;
   private Image frameLeft;
   private Image frameMiddle;
   private Image frameRight;
   private Image emptyFrame;
   private BlankScreen exitButton;
   private BlankScreen storeButton;
   /**
    * Index into equipSlots, not a PlayerStats slot id; -1 means none, and update turns it back
    * into 4.
    */
   private int selectedSlot;
   /**
    * Index into loadoutSlots, or -1 when no offered item is selected.
    */
   private int selectedLoadout;
   private FocusContainer stage;
   private Scene host;
   private Dialogue loadout;
   private PlayerStats playerData;
   private int screenWidth;
   private int screenHeight;
   private int originX;
   private int originY;
   /**
    * Last tier shown in editionText; starting at -1 forces the first update to set the text.
    */
   private int lastLevel = -1;
   /**
    * Previous direction bits of the left stick, right stick and triggers, kept so onKeyStates
    * reacts only to newly set bits.
    */
   private int lastAxisX1;
   private int lastAxisX2;
   private int lastButtons;
   /**
    * Static scratch arrays shared by refreshStats and isUpgrade; each fills them from scratch, so
    * neither depends on what the other left.
    */
   private static final int[] baseStats = new int[44];
   private static final int[] previewStats = new int[44];

   private ShopScreen() {
   }

   public static ShopScreen getInstance() {
      if(instance == null) {
         instance = new ShopScreen();
      }

      return instance;
   }

   @Override
   public final void onPause() {
      // The host is drawn beneath this overlay, so lifecycle calls are passed on to it.
      this.host.onPause();
   }

   @Override
   protected final void onBack() {
      // Closing asks the host to pop this screen; handleAction cases 7 and 8 call this before
      // moving to another screen.
      this.host.onStatePopped(this);
   }

   /**
    * Builds a clickable text label whose id is the handleAction code (2 buy, 3 sell); its events
    * come back to onEvent through this listener.
    */
   private Label createButton(String text, int id, int gravity) {
      TextMeasurer font = MainGame.font;
      LayoutParams params = LayoutParams.of(gravity, 4);
      params.setCells(25, 8, 8, 8);
      Label label = new Label();
      label.setId(id);
      label.setListener(this);
      label.setEnabled(true);
      label.setTextAndFont(text, font);
      label.setColor(-1);
      label.setAlignment(24);
      label.setLayoutParams(params);
      return label;
   }

   /**
    * Wraps a widget in an atlas image panel and passes the given id along, so the buy and sell
    * panels use the same codes as their buttons.
    */
   private static ImagePanel createPanel(Widget content, int id, int imageId) {
      ImagePanel panel = new ImagePanel();
      panel.setLayoutParams(LayoutParams.DEFAULT);
      panel.setContent(content, 0, id, AssetLoader.getAtlasEntry(imageId));
      return panel;
   }

   /**
    * The id packs the action in the low byte and the slot index above it, e.g. inventory slot 2
    * gets (2 << 8) + 5 = 517, which handleAction splits back into action 5 and index 2.
    */
   private Selector createSlot(int id) {
      Selector slot = new Selector();
      slot.setId(id);
      slot.setEnabled(true);
      slot.setListener(this);
      return slot;
   }

   /**
    * Stores a 100 by 70 cell at column * (spacingX + 100) + left, row * (spacingY + 70) + top;
    * equipment slot 4 (column 2, row 1) lands at x 251, y 117 relative to the panel.
    */
   private void layoutSlot(int index, int spacingX, int spacingY, int left, int top, int column, int row) {
      this.gridLayout.addRecord(index, column * spacingX + left + column * 100, row * spacingY + top + row * 70, 100, 70);
   }

   @Override
   public final void onResize(int width, int height) {
      // Forwarded first so the host drawn underneath also adapts; layoutPanels then reads the
      // current screen size itself.
      this.host.onResize(width, height);
      this.layoutPanels();
   }

   private void layoutPanels() {
      this.screenWidth = mojo.GameScreen.screenWidth;
      this.screenHeight = mojo.GameScreen.screenHeight;
      // Centres a 940 by 520 panel, with 55 extra pixels taken out of the vertical centring; a
      // 1280 by 720 screen gives left 170 and top 72.
      int left = (this.screenWidth - 940) / 2;
      int top = (this.screenHeight - 55 - 520) / 2;
      this.originX = left;
      this.originY = top;
      this.stage.setBounds(0, 0, this.screenWidth, this.screenHeight);
      // The stage layout runs before the explicit setBounds calls below, so those fixed positions
      // are applied after it.
      this.stage.layout();
      this.premiumBanner.setBounds(left + 920 - 32, top + 20 - 32, 64, 64);
      int labelY = this.screenHeight - MainGame.font.lineHeight() - 5;
      // Price and gold labels get zero size and only an anchor point; the buy price, with its
      // right-align flag, is drawn leftwards from 8 pixels inside the right edge.
      this.buyPriceLabel.setBounds(this.screenWidth - 8, labelY, 0, 0);
      this.sellPriceLabel.setBounds(8, labelY, 0, 0);
      this.goldLabel.setBounds(left + 334, top + 343, 0, 0);
      this.statsPanel.setBounds(left + 366, top + 16, 230, 520);
      this.infoPanel.setBounds(left + 366, top + 348, 230, 520);
      this.loadoutInfo.setBounds(left + 620, top + 348, 230, 520);
      this.textX = left + 620;
      this.textY = top + 16;
      Rect rect = this.matrix;

      int index;
      for(index = 0; index < 8; ++index) {
         Selector slot = this.equipSlots[index];
         this.gridLayout.lookup(index + 0, rect);
         rect.offset(left, top);
         slot.setBounds(rect);
      }

      // Inventory and offered-item cells share one loop since both number six; offered cells get
      // bounds even when they are not on the stage.
      for(index = 0; index < 6; ++index) {
         Selector inventorySlot = this.inventorySlots[index];
         this.gridLayout.lookup(index + 8, rect);
         rect.offset(left, top);
         inventorySlot.setBounds(rect);
         Selector loadoutSlot = this.loadoutSlots[index];
         this.gridLayout.lookup(index + 14, rect);
         rect.offset(left, top);
         loadoutSlot.setBounds(rect);
      }

      this.gridLayout.lookup(20, rect);
      rect.offset(left, top);
      this.exitButton.setBounds(rect);
      this.gridLayout.lookup(21, rect);
      rect.offset(left, top);
      this.storeButton.setBounds(rect);
   }

   public final void open(Scene scene, Dialogue dialogue) {
      // Widgets and layout records are created only on the first open; later opens reuse them and
      // only refill the stage.
      if(this.stage == null) {
         this.stage = new FocusContainer();
         this.stage.setLayout(new PaddedLayout());
         this.stage.setBounds(0, 0, mojo.GameScreen.screenWidth, mojo.GameScreen.screenHeight);
         this.frameLeft = AssetLoader.getAtlasEntry(7);
         this.frameMiddle = AssetLoader.getAtlasEntry(8);
         this.frameRight = AssetLoader.getAtlasEntry(9);
         this.emptyFrame = AssetLoader.getAtlasEntry(6);
         this.nameText = MainGame.resources.createNode();
         this.descText = MainGame.resources.createNode();
         this.descText.setColor(-3042986);
         this.skillsTitle = MainGame.resources.createNode();
         this.skillsTitle.setText(localize("SKILLS"), 0);
         this.editionText = MainGame.resources.createNode();
         TextMeasurer priceFont = TextMeasurer.get(9);
         this.buyPriceLabel = new ValueLabel(priceFont, -13241, 2);
         this.sellPriceLabel = new ValueLabel(priceFont, -13241, 1);
         this.goldLabel = new ValueLabel(priceFont, -13241, 2);
         this.statsPanel = new LabelList(10);
         this.infoPanel = new LabelList(4);
         this.loadoutInfo = new LabelList(4);
         this.exitButton = new BlankScreen();
         this.exitButton.setId(7);
         this.exitButton.setEnabled(true);
         this.exitButton.setListener(this);
         this.storeButton = new BlankScreen();
         this.storeButton.setId(8);
         this.storeButton.setEnabled(true);
         this.storeButton.setListener(this);
         this.premiumBanner = new LabelPanel();
         this.premiumBanner.setSprite(1427);
         this.premiumBanner.setId(1);
         this.premiumBanner.setEnabled(true);
         this.premiumBanner.setLayoutParams(LayoutParams.DEFAULT);
         this.premiumBanner.setListener(this);
         this.equipSlots = new Selector[8];

         int index;
         for(index = 0; index < 8; ++index) {
            this.equipSlots[index] = this.createSlot((index << 8) + 4);
         }

         // Equipment display index 4 is the default selection; update restores it whenever the
         // selection becomes -1.
         this.selectedSlot = 4;
         this.inventorySlots = new Selector[6];
         this.loadoutSlots = new Selector[6];

         for(index = 0; index < 6; ++index) {
            this.inventorySlots[index] = this.createSlot((index << 8) + 5);
            this.loadoutSlots[index] = this.createSlot((index << 8) + 6);
         }

         this.buyButton = this.createButton(localize("BUY"), 2, 2);
         this.sellButton = this.createButton(localize("SELL"), 3, 1);
         this.buyPanel = createPanel(this.buyButton, 2, 3);
         this.sellPanel = createPanel(this.sellButton, 3, 2);
         // Equipment cells form a 3 by 3 grid with the centre left out, so indices 3 and 4 sit in
         // row 1 at columns 0 and 2; the stick navigation in onKeyStates assumes exactly this
         // arrangement.
         this.layoutSlot(0, 21, 31, 9, 16, 0, 0);
         this.layoutSlot(1, 21, 31, 9, 16, 1, 0);
         this.layoutSlot(2, 21, 31, 9, 16, 2, 0);
         this.layoutSlot(3, 21, 31, 9, 16, 0, 1);
         this.layoutSlot(4, 21, 31, 9, 16, 2, 1);
         this.layoutSlot(5, 21, 31, 9, 16, 0, 2);
         this.layoutSlot(6, 21, 31, 9, 16, 1, 2);
         this.layoutSlot(7, 21, 31, 9, 16, 2, 2);
         // Inventory is 3 columns by 2 rows, matching nextGridIndex(button, current, 3, 2) in
         // onKeyDown.
         this.layoutSlot(8, 4, 4, 26, 348, 0, 0);
         this.layoutSlot(9, 4, 4, 26, 348, 1, 0);
         this.layoutSlot(10, 4, 4, 26, 348, 2, 0);
         this.layoutSlot(11, 4, 4, 26, 348, 0, 1);
         this.layoutSlot(12, 4, 4, 26, 348, 1, 1);
         this.layoutSlot(13, 4, 4, 26, 348, 2, 1);
         // Offered items are 2 columns by 3 rows, matching nextGridIndex(rightChange, current, 2,
         // 3) in onKeyStates.
         this.layoutSlot(14, 4, 4, 727, 67, 0, 0);
         this.layoutSlot(15, 4, 4, 727, 67, 1, 0);
         this.layoutSlot(16, 4, 4, 727, 67, 0, 1);
         this.layoutSlot(17, 4, 4, 727, 67, 1, 1);
         this.layoutSlot(18, 4, 4, 727, 67, 0, 2);
         this.layoutSlot(19, 4, 4, 727, 67, 1, 2);
         this.gridLayout.addRecord(20, 620, 45, 320, 170);
         this.gridLayout.addRecord(21, 620, 348, 320, 170);
      }

      this.loadout = dialogue;
      this.playerData = scene.getStats();
      this.host = scene;
      // The stage is emptied and refilled on every open because the widget set depends on whether
      // a Dialogue is given.
      this.stage.removeAll();
      this.stage.add(this.sellButton);
      this.stage.add(this.sellPanel);
      this.stage.add(this.sellPriceLabel);
      this.stage.add(this.goldLabel);
      this.stage.add(this.infoPanel);
      this.stage.add(this.statsPanel);
      this.stage.addAll(this.equipSlots);
      this.stage.addAll(this.inventorySlots);
      // Reset here so the first update with a Dialogue selects offered slot 0 and fills its info
      // panel.
      this.selectedLoadout = -1;
      if(dialogue != null) {
         this.stage.add(this.buyButton);
         this.stage.add(this.buyPanel);
         this.stage.add(this.buyPriceLabel);
         this.stage.add(this.loadoutInfo);
         this.stage.addAll(this.loadoutSlots);
         // The first six entries of the dialogue's flags are the offered item ids; buyItem zeroes
         // the entry of an item once it is bought.
         short[] flags = dialogue.flags;

         for(int index = 0; index < 6; ++index) {
            ActorDef item = ActorDef.forId(flags[index]);
            Selector slot = this.loadoutSlots[index];
            slot.setTarget(item);
            slot.setHighlighted(false, false);
         }

         // refreshBuyButton still sees selectedLoadout -1 here, so the buy button stays hidden
         // until update selects a slot.
         this.loadoutInfo.reset();
         this.refreshBuyButton();
         this.nameText.setText(dialogue.lineKey, 0);
         this.descText.setText(dialogue.lineText, 0);
      } else {
         this.stage.add(this.exitButton);
         this.stage.add(this.storeButton);
      }

      if(!NameTable.shieldDevice) {
         this.stage.add(this.premiumBanner);
      }

      // Layout runs last so the widgets just added receive their positions.
      this.layoutPanels();
   }

   @Override
   public final void update() {
      // The edition text is only drawn without a Dialogue, and is rebuilt only while the host is
      // the current game screen and its tier has changed.
      if(this.loadout == null && this.host == GameScreen.current) {
         int tier = GameScreen.current.getTier();
         if(this.lastLevel != tier) {
            this.lastLevel = tier;
            String text;
            if(tier == 0) {
               text = localize("FREE EDITION");
               this.editionText.setText(text, 16);
               this.editionText.setColor(-1);
            } else {
               // Above tier 0 the text comes from the store's card for that tier, with line breaks
               // flattened to spaces, and the card's iconId serves as the colour.
               StoreScreen store = (StoreScreen)BaseEntry.get(1241);
               ItemCard card = store.selectItem(tier);
               text = card.title.replace('\n', ' ');
               this.editionText.setText(text, 16);
               this.editionText.setColor(card.iconId);
            }
         }
      }

      if(this.selectedSlot == -1) {
         this.selectedSlot = 4;
      }

      // Info and stat panels are rebuilt every frame from PlayerStats, so they also reflect
      // changes made outside this screen.
      this.fillInfo(this.infoPanel, this.getSelectedItem());
      if(this.loadout != null && this.selectedLoadout == -1) {
         this.selectedLoadout = 0;
         ActorDef first = this.loadoutSlots[0].getTarget();
         this.fillInfo(this.loadoutInfo, first);
         this.refreshBuyButton();
         this.refreshLoadoutButtons();
      }

      this.refreshStats();
      this.refreshSlots();
      this.refreshInventory();
      this.refreshSellButton();
   }

   private void refreshStats() {
      // base ends as the stats with current equipment and preview as the stats with the selected
      // offer in place; with nothing selected both names share one array, so every row gets the
      // unchanged colour.
      int[] base = baseStats;
      Hero.applyBaseStats(base);
      Hero.applyLevelBonuses(this.playerData, base);
      // Endurance is read after level bonuses but before equipment, so it never reacts to items
      // and is always shown in the neutral colour.
      int endurance = base[2] >> 16;
      ActorDef candidate = this.getSelectedLoadoutItem();
      int[] preview;
      if(candidate == null) {
         Hero.applyEquipmentBonuses(this.playerData, base);
         preview = base;
      } else {
         preview = previewStats;
         // preview is copied before equipment is applied to base, so both start from the same
         // level-only stats and differ only in equipment.
         Platform.copyInts(base, 0, preview, 0, base.length);
         Hero.applyEquipmentBonuses(this.playerData, base);
         // The candidate is put into its slot only for the preview pass and the old item is
         // written back, so PlayerStats ends as it began; these four calls must stay in this
         // order.
         short slot = candidate.tier;
         int equipped = this.playerData.getLevelSlot(slot);
         this.playerData.setLevelSlot(slot, candidate.id);
         Hero.applyEquipmentBonuses(this.playerData, preview);
         this.playerData.setLevelSlot(slot, equipped);
      }

      // Stats are 16.16 fixed point and the shift drops the fraction; speed is scaled by 10 first,
      // so 1.5 (98304) shows as 15.
      int armor = preview[0] >> 16;
      int health = preview[2] >> 16;
      int strength = preview[4] >> 16;
      int speed = preview[9] * 10 >> 16;
      int blockChance = preview[13];
      int critChance = preview[14];
      // Scaling by 100 lets percentText show a multiplier as a percentage, e.g. 1.5 in 16.16
      // becomes 150%.
      int critDamage = preview[15] * 100;
      // Damage is stats 3 and 4 summed and multiplied in fixed point by stat 42, computed for both
      // arrays so its colour compares them like the other rows.
      int baseDamage = FixedMath.multiply(base[3] + base[4], base[42]) >> 16;
      int damage = FixedMath.multiply(preview[3] + preview[4], preview[42]) >> 16;
      int damageColor = colorFor(baseDamage, damage);
      this.statsPanel.reset();
      this.statsPanel.addRow(localize("Health"), numberText(health), statColor(base, preview, 2), 2);
      this.statsPanel.addRow(localize("Damage"), numberText(damage), damageColor, 2);
      this.statsPanel.addRow(localize("Armor"), numberText(armor), statColor(base, preview, 0), 2);
      this.statsPanel.addRow(localize("Speed"), numberText(speed), statColor(base, preview, 9), 2);
      this.statsPanel.addRow(localize("Strength"), numberText(strength), statColor(base, preview, 4), 2);
      this.statsPanel.addRow(localize("Endurance"), numberText(endurance), -4933449, 2);
      this.statsPanel.addRow(localize("Block Chance"), percentText(blockChance, 1), statColor(base, preview, 13), 2);
      this.statsPanel.addRow(localize("Critical Chance"), percentText(critChance, 1), statColor(base, preview, 14), 2);
      this.statsPanel.addRow(localize("Critical Damage"), percentText(critDamage, 0), statColor(base, preview, 15), 2);
      // Gold is refreshed here too, so every caller of refreshStats also updates the displayed
      // credit.
      this.goldLabel.setValue(this.playerData.getCredit());
   }

   private static int statColor(int[] base, int[] preview, int stat) {
      return colorFor(base[stat], preview[stat]);
   }

   // grey when unchanged, green when the preview is higher, red when lower
   private static int colorFor(int current, int preview) {
      return current == preview?-4933449:(preview > current?-16711936:-65536);
   }

   /**
    * Each call clears and reuses the shared Transforms.cache buffer, so its text is replaced by
    * the next call to this or percentText.
    */
   private static TextBuffer numberText(int value) {
      TextBuffer buffer = Transforms.cache;
      buffer.clear();
      NumberUtil.appendInt(buffer, value);
      return buffer;
   }

   // formats a 16.16 fixed-point value as a percentage with the given number of decimals
   private static TextBuffer percentText(int value, int decimals) {
      // Truncates to tenths: 5.25 (344064) gives 52 tenths, shown as 5.2% with one decimal or 5%
      // with none.
      int tenths = value * 10 >> 16;
      int whole = tenths / 10;
      int fraction = tenths % 10;
      TextBuffer buffer = Transforms.cache;
      buffer.clear();
      NumberUtil.appendInt(buffer, whole);
      if(decimals > 0) {
         buffer.append('.');
         NumberUtil.appendInt(buffer, fraction);
      }

      buffer.append('%');
      return buffer;
   }

   /**
    * Reports whether equipping itemId would raise at least one stat that the item's own effects
    * name, compared with current equipment. The slot comes from the id, e.g. 305 is slot 2, and
    * PlayerStats is restored before the comparison.
    */
   public static boolean isUpgrade(PlayerStats stats, int itemId) {
      boolean result;
      check: {
         boolean improves = false;
         int[] base = baseStats;
         int[] preview = previewStats;
         Hero.applyBaseStats(base);
         Hero.applyLevelBonuses(stats, base);
         Platform.copyInts(base, 0, preview, 0, base.length);
         Hero.applyEquipmentBonuses(stats, base);
         int slot = itemId / 100 - 1;
         int equipped = stats.getLevelSlot(slot);
         stats.setLevelSlot(slot, itemId);
         Hero.applyEquipmentBonuses(stats, preview);
         stats.setLevelSlot(slot, equipped);
         Modifier[] effects = ActorDef.forId(itemId).effects;

         // Only stats named by the item's effects are compared, so gains elsewhere do not count
         // and an item with no effects is never an upgrade.
         for(int index = 0; index < effects.length; ++index) {
            int key = effects[index].stat;
            if(preview[key] > base[key]) {
               improves = true;
               break;
            }
         }

         if(improves) {
            result = true;
            break check;
         }

         result = false;
      }

      return result;
   }

   private void refreshSlots() {
      // Display index i shows PlayerStats slot SLOT_ORDER[i]; an item id of 0 means the slot is
      // empty and leaves the cell without a target.
      Selector[] slots = this.equipSlots;

      for(int index = 0; index < slots.length; ++index) {
         Selector slot = slots[index];
         int slotId = SLOT_ORDER[index];
         ActorDef item = null;
         int itemId = this.playerData.getLevelSlot(slotId);
         if(itemId != 0) {
            item = ActorDef.forId(itemId);
         }

         slot.setTarget(item);
         slot.setHighlighted(index == this.selectedSlot, item != null);
      }

   }

   /**
    * Lists the known items in the same group (tier) as the selected equipment, filling inventory
    * cells in order and clearing the rest; with nothing selected the tier is -1.
    */
   private void refreshInventory() {
      ActorDef selected = this.getSelectedItem();
      short tier = selected == null?-1:selected.tier;
      int knownCount = this.playerData.getKnownCount();
      int count = 0;

      int index;
      for(index = 0; index < knownCount; ++index) {
         ActorDef item = ActorDef.forId(this.playerData.getKnown(index));
         if(item.tier == tier) {
            Selector slot = this.inventorySlots[count++];
            slot.setTarget(item);
            slot.setHighlighted(selected == item, true);
         }
      }

      for(index = count; index < 6; ++index) {
         this.inventorySlots[index].setTarget(null);
      }

   }

   /**
    * Writes itemId into PlayerStats slot slotId and selects the cell showing that slot, falling
    * back to cell 0 if the id is not in SLOT_ORDER. The refreshes follow the write so each view
    * reads the new state; an itemId of 0 plays no sound.
    */
   private void equipItem(int slotId, int itemId) {
      int index;
      for(index = 0; index < 8 && slotId != SLOT_ORDER[index]; ++index) {
         ;
      }

      if(index >= 8) {
         index = 0;
      }

      ActorDef item = ActorDef.forId(itemId);
      this.playerData.setLevelSlot(slotId, itemId);
      this.selectedSlot = index;
      this.refreshSlots();
      this.refreshInventory();
      this.fillInfo(this.infoPanel, item);
      this.refreshSellButton();
      this.refreshStats();
      if(itemId != 0) {
         AnimationSet.play(1189);
      }

   }

   /**
    * Null when nothing is selected or the selected cell is empty.
    */
   private ActorDef getSelectedItem() {
      return this.selectedSlot == -1?null:this.equipSlots[this.selectedSlot].getTarget();
   }

   /**
    * Sells for half the price rounded down (75 gives 37), then fills the emptied slot with
    * firstInGroup for that tier; the buy button is refreshed because credit and group count
    * changed.
    */
   private void sellItem() {
      ActorDef item = this.getSelectedItem();
      if(item != null) {
         this.playerData.addCredit(item.groupId * 50 / 100);
         this.playerData.removeKnown(item.id);
         this.goldLabel.setValue(this.playerData.getCredit());
         AnimationSet.play(1190);
         short tier = item.tier;
         this.equipItem(tier, this.playerData.firstInGroup(tier));
         if(this.getSelectedLoadoutItem() != null) {
            this.refreshBuyButton();
            this.refreshLoadoutButtons();
         }

         this.host.onInventoryChanged();
      }
   }

   /**
    * Charges the full price, adds and equips the item, then clears its offer in both the cell and
    * the dialogue's flags; only the first cell holding the same ActorDef instance is cleared.
    * selectedLoadout still points at that now-empty cell, so the buy button hides.
    */
   private void buyItem() {
      ActorDef item = this.getSelectedLoadoutItem();
      if(item != null) {
         this.playerData.spendCredit(item.groupId);
         this.playerData.addKnown(item.id);
         this.goldLabel.setValue(this.playerData.getCredit());
         AnimationSet.play(1188);
         this.equipItem(item.tier, item.id);

         for(int index = 0; index < this.loadoutSlots.length; ++index) {
            Selector slot = this.loadoutSlots[index];
            ActorDef offered = slot.getTarget();
            if(offered == item) {
               this.loadout.flags[index] = 0;
               slot.setTarget(null);
               break;
            }
         }

         this.fillInfo(this.loadoutInfo, null);
         this.refreshBuyButton();
         this.refreshLoadoutButtons();
         this.refreshStats();
         this.host.onInventoryChanged();
      }
   }

   private ActorDef getSelectedLoadoutItem() {
      return this.selectedLoadout == -1?null:this.loadoutSlots[this.selectedLoadout].getTarget();
   }

   /**
    * The second highlight flag follows the buy button's enabled state, so refreshBuyButton runs
    * before this wherever both are called.
    */
   private void refreshLoadoutButtons() {
      for(int index = 0; index < this.loadoutSlots.length; ++index) {
         Selector slot = this.loadoutSlots[index];
         slot.setHighlighted(index == this.selectedLoadout, this.buyButton.isEnabled());
      }

   }

   /**
    * Buying needs credit of at least the price and fewer than 6 known items in the item's group,
    * the number of inventory cells; a refused purchase keeps the button visible in the disabled
    * colour.
    */
   private void refreshBuyButton() {
      ActorDef item = this.getSelectedLoadoutItem();
      if(item == null) {
         this.buyPriceLabel.setVisible(false);
         this.buyButton.setVisible(false);
         this.buyButton.setEnabled(false);
      } else {
         boolean canBuy = item.groupId <= this.playerData.getCredit();
         boolean hasRoom;
         if(this.playerData.countInGroup(item.tier) < 6) {
            hasRoom = true;
         } else {
            hasRoom = false;
         }

         canBuy &= hasRoom;
         int color = canBuy?-1:-9408400;
         this.buyPriceLabel.setValue(item.groupId);
         this.buyPriceLabel.setVisible(true);
         this.buyButton.setColor(color);
         this.buyButton.setVisible(true);
         this.buyButton.setEnabled(canBuy);
      }

   }

   /**
    * The shown sell price is half the item price rounded down, and it is hidden whenever selling
    * is not allowed.
    */
   private void refreshSellButton() {
      ActorDef item = this.getSelectedItem();
      if(item == null) {
         this.sellPriceLabel.setVisible(false);
         this.sellButton.setVisible(false);
         this.sellButton.setEnabled(false);
      } else {
         short tier = item.tier;
         boolean canSell = true;
         // the last item of slots 7 and 1 cannot be sold
         if(tier == 7 || tier == 1) {
            // Owned items of the group are counted from their ids with the same id / 100 - 1 rule
            // as isUpgrade.
            int owned = 0;
            int knownCount = this.playerData.getKnownCount();

            for(int index = 0; index < knownCount; ++index) {
               int itemTier = this.playerData.getKnown(index) / 100 - 1;
               if(itemTier == tier) {
                  ++owned;
               }
            }

            if(owned <= 1) {
               canSell = false;
            }
         }

         int color = canSell?-1:-9408400;
         this.sellPriceLabel.setValue(item.groupId * 50 / 100);
         this.sellPriceLabel.setVisible(canSell);
         this.sellButton.setColor(color);
         this.sellButton.setVisible(true);
         this.sellButton.setEnabled(canSell);
      }

   }

   /**
    * Shows the item's name and its properties read as label/value pairs; a value ending in %
    * passes 2 instead of 1, and only infoPanel passes true to showMessage. A null item leaves the
    * list empty, as after a purchase.
    */
   private void fillInfo(LabelList list, ActorDef item) {
      list.reset();
      if(item != null) {
         list.showMessage(item.name, -1, list == this.infoPanel);
         String[] properties = item.properties;
         int count = properties.length / 2;

         for(int index = 0; index < count; ++index) {
            String label = properties[(index << 1) + 0];
            String value = properties[(index << 1) + 1];
            list.addRow(label, -3042986, value, -3042986, value.endsWith("%")?2:1);
         }
      }

   }

   @Override
   public final void onPointerDown(int x, int y) {
      this.stage.touchDown(x, y);
   }

   @Override
   public final void onPointerUp(int x, int y) {
      // The stage handles the release first; only when no child holds focus afterwards is the tap
      // checked against the frame.
      this.stage.touchUp(x, y);
      if(!this.stage.hasFocusedChild()) {
         int localX = x - this.originX;
         int localY = y - this.originY;
         // The frame extent is the three frame images side by side from the panel origin; a tap
         // outside it closes the screen unless it lands in the bottom 100 pixels.
         int frameWidth = this.frameLeft.getWidth() + this.frameMiddle.getWidth() + this.frameRight.getWidth();
         int frameHeight = this.frameLeft.getHeight();
         boolean inside = false;
         if(localX > 0 && localX < frameWidth && localY > 0 && localY < frameHeight) {
            inside = true;
         }

         if(!inside) {
            if(y < mojo.GameScreen.screenHeight - 100) {
               this.onBack();
            }
         }
      }

   }

   @Override
   public final void onPointerMove(int x, int y) {
      this.stage.touchMove(x, y);
   }

   @Override
   public final void onKeyDown(int button) {
      // current is the highlighted inventory cell or -1, on a 3 by 2 grid; moving onto a non-empty
      // cell equips it through action 5.
      int current = selectedIndex(this.inventorySlots);
      int target = nextGridIndex(button, current, 3, 2);
      if(current != target) {
         Selector slot = this.inventorySlots[target];
         if(slot.getTarget() != null) {
            this.handleAction(slot.getId());
         }
      }

      // Codes 14 and 15 are also what onKeyStates passes for the triggers; the visible and enabled
      // checks keep the same rules as tapping the buttons.
      switch(button) {
      case 10:
         if(this.loadout == null) {
            // Action 7 closes and opens skills, only when no Dialogue is shown, matching when the
            // exit button is on the stage.
            this.handleAction(7);
         }
         break;
      case 14:
         if(this.sellButton.isVisible() && this.sellButton.isEnabled()) {
            this.sellItem();
         }
         break;
      case 15:
         if(this.buyButton.isVisible() && this.buyButton.isEnabled()) {
            this.buyItem();
         }
      }

   }

   @Override
   public final void onKeyStates(int[] input) {
      // Each stick becomes direction bits compared with the previous reading, so holding a
      // direction moves only once; the previous values are stored even when a branch below is
      // skipped. At most one of left stick, right stick or triggers is handled per call, in that
      // order.
      int leftFlags = axisFlags(input[0], input[1]);
      int leftChange = firstChangedBit(this.lastAxisX1, leftFlags);
      this.lastAxisX1 = leftFlags;
      int rightFlags = axisFlags(input[2], input[3]);
      int rightChange = firstChangedBit(this.lastAxisX2, rightFlags);
      this.lastAxisX2 = rightFlags;
      if(leftChange != -1) {
         int current = this.selectedSlot;
         // equipment slots sit on a 3x3 grid whose centre cell is skipped
         int cell = current < 4?current:current + 1;
         int row = cell / 3;
         int column = cell % 3;
         // Codes are bit indices from axisFlags: 3 lowers the row, 4 raises it, 5 and 6 do the
         // same for the column. A move onto the centre goes one cell further, e.g. code 3 from
         // slot 6 (row 2, column 1) ends on slot 1.
         switch(leftChange) {
         case 3:
            row = Math.max(row - 1, 0);
            if(row == 1 && column == 1) {
               --row;
            }
            break;
         case 4:
            row = Math.min(row + 1, 2);
            if(row == 1 && column == 1) {
               ++row;
            }
            break;
         case 5:
            column = Math.max(column - 1, 0);
            if(row == 1 && column == 1) {
               --column;
            }
            break;
         case 6:
            column = Math.min(column + 1, 2);
            if(row == 1 && column == 1) {
               ++column;
            }
         }

         // Cells after the centre shift back by one, e.g. cell 5 (row 1, column 2) is slot 4.
         int target = row * 3 + column;
         if(target >= 4) {
            --target;
         }

         if(current != target) {
            this.handleAction(this.equipSlots[target].getId());
         }
      } else if(rightChange != -1 && this.loadout != null) {
         int current = selectedIndex(this.loadoutSlots);
         int target = nextGridIndex(rightChange, current, 2, 3);
         if(current != target) {
            this.handleAction(this.loadoutSlots[target].getId());
         }
      } else {
         int leftTrigger = input[4];
         int rightTrigger = input[5];
         // triggers map to button bits 14 and 15
         int leftBit = (leftTrigger >> 15 & 1 | leftTrigger >> 16) << 14;
         // For example, a left trigger reading of 32768 gives 1 << 14 and a right one 1 << 15.
         int rightBit = (rightTrigger >> 15 & 1 | rightTrigger >> 16) << 15;
         int buttons = leftBit | rightBit;
         int change = firstChangedBit(this.lastButtons, buttons);
         this.lastButtons = buttons;
         if(change != -1) {
            // Passing the bit index reuses onKeyDown's sell (14) and buy (15) handling.
            this.onKeyDown(change);
         }
      }

   }

   // index of the lowest bit that is set in current but differs from previous, or -1
   private static int firstChangedBit(int previous, int current) {
      // Example: previous 01000 and current 10000 give changed 11000; the lowest changed bit (8)
      // was released and is skipped, the next (16) is newly set, so the result is 4.
      int changed = previous ^ current;
      if(changed != 0) {
         do {
            int bit = changed & -changed;
            changed &= ~bit;
            if((bit & current) != 0) {
               return Integer.bitCount(bit - 1);
            }
         } while(changed != 0);
      }

      return -1;
   }

   // direction bits of a stick; on a diagonal only the dominant axis is kept
   private static int axisFlags(int x, int y) {
      // Bits 6 and 5 mark x beyond +15698 or -15698, bits 4 and 3 the same for y; x and y become
      // magnitudes for the diagonal test, and a tie keeps the y bits.
      byte flags = 0;
      if(x > 15698) {
         flags = 64;
      } else if(x < -15698) {
         flags = 32;
         x = -x;
      } else {
         x = 0;
      }

      if(y > 15698) {
         flags |= 16;
      } else if(y < -15698) {
         flags |= 8;
         y = -y;
      } else {
         y = 0;
      }

      if((flags & 24) != 0 && (flags & 96) != 0) {
         flags &= x > y?96:24;
      }

      return flags;
   }

   /**
    * Moves clamp at the grid edges rather than wrapping, and any other code leaves the index as
    * is; code 6 from index 2 in a 3-column grid stays at 2.
    */
   private static int nextGridIndex(int direction, int index, int columns, int rows) {
      int row = index / columns;
      int column = index % columns;
      switch(direction) {
      case 3:
         row = Math.max(row - 1, 0);
         break;
      case 4:
         row = Math.min(row + 1, rows - 1);
         break;
      case 5:
         column = Math.max(column - 1, 0);
         break;
      case 6:
         column = Math.min(column + 1, columns - 1);
      }

      return row * columns + column;
   }

   /**
    * Returns the first highlighted slot, or -1 when none is.
    */
   private static int selectedIndex(Selector[] slots) {
      for(int index = 0; index < slots.length; ++index) {
         if(slots[index].highlighted) {
            return index;
         }
      }

      return -1;
   }

   @Override
   public final void onEvent(int type, Object source, Object data) {
      // Every widget event is routed by the source's id; the event type and data are not used.
      if(source instanceof Widget) {
         this.handleAction(((Widget)source).getId());
      }

   }

   // low byte is the action, the rest is the slot index
   private void handleAction(int action) {
      int index = action >> 8;
      ActorDef item;
      switch(action & 255) {
      case 1:
         this.onBack();
         break;
      case 2:
         this.buyItem();
         break;
      case 3:
         this.sellItem();
         break;
      // Selecting an equipment cell changes only the selection; the inventory then lists that
      // cell's group.
      case 4:
         item = this.equipSlots[index].getTarget();
         this.selectedSlot = index;
         this.refreshSlots();
         this.refreshInventory();
         this.fillInfo(this.infoPanel, item);
         this.refreshSellButton();
         AnimationSet.play(1189);
         break;
      // Picking a known item equips it in its own slot and tells the host the inventory changed;
      // empty cells do nothing.
      case 5:
         item = this.inventorySlots[index].getTarget();
         if(item != null) {
            this.equipItem(item.tier, item.id);
            AnimationSet.play(1189);
            this.host.onInventoryChanged();
         }
         break;
      // Picking the offer already selected deselects it, which hides the buy button and resets the
      // preview colours.
      case 6:
         item = this.loadoutSlots[index].getTarget();
         if(index == this.selectedLoadout) {
            item = null;
            this.selectedLoadout = -1;
         } else {
            this.selectedLoadout = index;
         }

         this.fillInfo(this.loadoutInfo, item);
         this.refreshBuyButton();
         this.refreshLoadoutButtons();
         this.refreshStats();
         AnimationSet.play(1189);
         break;
      case 7:
         this.onBack();
         this.host.openSkills();
         break;
      case 8:
         this.onBack();
         NameTable.instance.pushState((StoreScreen)BaseEntry.get(1241));
         // The host may still be fading in, so the store is pointed back at the host itself.
         ((StoreScreen)BaseEntry.get(1241)).previous = this.host;
      }

   }

   @Override
   public final void onResume() {
      this.host.onResume();
   }

   @Override
   public final void draw() {
      // The host is drawn first so the full-screen box and frame images lie over it.
      this.host.draw();
      Drawing.drawBox(1879048192, 0.0F, 0.0F, mojo.GameScreen.screenWidth, mojo.GameScreen.screenHeight);
      int x = this.originX;
      int y = this.originY;
      this.frameLeft.draw(x, y, 0);
      x += this.frameLeft.getWidth();
      this.frameMiddle.draw(x, y, 0);
      x += this.frameMiddle.getWidth();
      // With a Dialogue the right frame shows its name and text; otherwise the empty frame shows
      // the skills title, an animated figure and the edition with its tier icons.
      if(this.loadout != null) {
         this.frameRight.draw(x, y, 0);
         this.nameText.draw(this.textX, this.textY, 0);
         this.descText.draw(this.textX, this.textY + this.nameText.getHeight(), 0);
      } else {
         this.emptyFrame.draw(x, y, 0);
         this.skillsTitle.draw(this.originX + 770, this.originY + 10, 16);
         FigurePart figure = FigurePart.getSection(850);
         // The frame index follows the global frame counter, so the figure animates without state
         // of its own.
         figure.setPosition(mojo.GameScreen.frameCount % figure.getFrameCount(), this.originX + 770, this.originY + 268);
         // Tier icons are centred under the edition text by moving x left by (tier - 1) * 25; tier
         // 3 puts icons at -50, 0 and +50 from the centre, while tier 0 draws one icon from
         // another section.
         x += this.emptyFrame.getWidth() / 2;
         y += 348;
         this.editionText.draw(x, y, 16);
         int tier = GameScreen.current.getTier();
         x -= Math.max(0, tier - 1) * 50 / 2;
         y += this.editionText.getHeight() + 25;
         figure = FigurePart.getSection(tier == 0?1446:1447);
         int frame = mojo.GameScreen.frameCount % figure.getFrameCount();
         if(tier == 0) {
            figure.setPosition(frame, x, y);
         } else {
            for(int index = 0; index < tier; ++index) {
               figure.setPosition(frame, x, y);
               x += 50;
            }
         }
      }

      // The stage is drawn last so widgets appear over the frames.
      this.stage.draw();
   }
}
