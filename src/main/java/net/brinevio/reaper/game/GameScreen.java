/*
 * Runs the overworld map scene: it loads static map data, tracks where the player stands among the
 * fixed EntityDef nodes and the spawned Link encounter nodes in mapNodes, animates travel between
 * them, and hands fights to GameScreen2 before folding the results back in through updateHud and
 * closeResults. The phase field orders everything: 0 means onEnter must rebuild the map, 1 shows
 * fight results, 2 is idle and accepts taps, 3 animates travel inside update, 4 executes scripted
 * Trigger actions, and 5 waits for a launched screen before resuming the script. Quest, shop and
 * fortune scripts pass through queueActions and processQueue, which can pause on a choice panel or
 * a pushed screen. Progress is encoded by saveState into an XOR-keyed saveBuffer, decoded by
 * loadState in the same field order, and copied out by writeSave. Camera, focus and scroll limits
 * are 16.16 fixed-point values shared by the input handlers, update and draw.
 */
package net.brinevio.reaper.game;

public final class GameScreen extends Scene implements mojo.Listener {
    /**
     * Assigned in readFields, and onStatePopped returns to this reference rather than to the
     * popping instance, so the most recently loaded GameScreen is the scene shown again after any
     * pushed screen closes.
     */
    public static GameScreen current;
    private int dragStartTick;
    /**
     * Camera scroll per frame in 16.16 units, set from key input or a fling. Outside travel,
     * update subtracts it from the camera and then shrinks it toward zero by at most 32768 per
     * frame, so 100000 becomes 67232, then 34464, then 1696, then 0.
     */
    private int velocityX;
    private int velocityY;
    private int dragStartX;
    private int dragStartY;
    /**
     * Last drag delta times 21845, roughly a third of a pixel in 16.16 units per pixel moved.
     * onPointerUp copies it into velocity only when the last move came less than 2 frames before
     * release, so a slow release does not fling.
     */
    private int flingX;
    private int flingY;
    private mojo.Image background;
    private final Affine backgroundTransform;
    private SpriteBatch markerLayer;
    private Animation selectionSprite;
    /**
     * Player marker position in 16.16 units. enterMap sets it from currentNode, update
     * interpolates it during travel, compare sorts highlight nodes by distance from it, and nodeAt
     * is called with it after the link under the player is removed.
     */
    int focusX;
    int focusY;
    /**
     * Node the player stands on. It can be a map node, a Link spawned for an encounter, or the
     * shared tempNode when nodeAt finds no map node at the given coordinates; saveState writes a
     * Link's origin coordinates instead of its own.
     */
    EntityDef currentNode;
    private Animation playerSprite;
    /**
     * visitedQuests holds quests offered on the map and findQuestAt searches it by target;
     * activeQuests holds accepted quests. acceptQuest moves a quest from the first list to the
     * second, and draw shows visited quests only while no quest is active.
     */
    private final ObjectList visitedQuests;
    private final ObjectList activeQuests;
    /**
     * Node the player has selected, which drives updateButtons and the selection sprite in draw. A
     * won fight sets it to null, and arrive then resets it to currentNode.
     */
    EntityDef targetNode;
    /**
     * Scratch node handed out by nodeAt when no map node sits at the requested coordinates. There
     * is only one, so each such call overwrites the coordinates stored by the previous one.
     */
    private EntityDef tempNode;
    private FocusContainer stage;
    /**
     * 1 when a touch went down on a HUD child that took focus, so the matching release goes to
     * stage.touchUp instead of picking a map node; 0 means the touch belongs to the map.
     */
    private int touchState;
    private LabelPanel menuButton;
    private LabelPanel infoButton;
    private Widget nextButton;
    private Widget questButton;
    private Widget travelButton;
    private Widget combatButton;
    private Widget shopButton;
    private Widget fortuneButton;
    /**
     * Id of the last button that showButton made visible, or -1. In phase 2, key 7 sends this id
     * to handleAction, so Enter triggers whichever button was shown last.
     */
    private int selectedButton;
    /**
     * Widest button label measured by addButton. start adds every button before it creates
     * infoPanel, so the panel is sized from this value plus 8.
     */
    private int labelWidth;
    private ChoiceScreen choicePanel;
    private ItemInfoPanel infoPanel;
    private MessageScreen encounterPanel;
    private FadingTrail messageBox;
    private int choiceCount;
    /**
     * Option triggers gathered by a type 73 prompt. The choice panel reports an index into this
     * array, and handleAction case 11 or processQueue type 76 queues the children of the chosen
     * entry.
     */
    private final GroupedTrigger[] choices;
    /**
     * Live Link nodes, meaning encounters spawned along routes or at nodes. Links come from
     * LinkPool in createNode and go back through release whenever they are removed from this list.
     */
    private final ObjectList mapNodes;
    private final MapContext reportData;
    /**
     * Scratch arrays for pickEvent. They are allocated at events.length on the first call and
     * reused, with only the first n2 slots meaningful on each call.
     */
    private int[] eventWeights;
    private ScaledActionTrigger[] eligibleEvents;
    /**
     * Camera position when travel began and the step counter. travelTo sets travelStep to -1 and
     * update increments it before use, so the first travel frame interpolates at step 0.
     */
    int travelStartX;
    int travelStartY;
    int travelStep;
    int travelSteps;
    /**
     * Length in map pixels of the current travel leg. It decides whether a leg counts as long,
     * which costs days and adds to travelled, and closeResults adds it to travelled after a win.
     */
    private int distance;
    private EntityDef fromNode;
    private EntityDef toNode;
    /**
     * Set when travelTo is called with 30 units per step, the retreat speed. While it is set,
     * update does not intercept the player with links and arrive neither engages a link nor counts
     * the distance.
     */
    private boolean retreating;
    private XpBar xpBar;
    /**
     * IdPool handle to experience earned but not yet paid into playerStats. update drains it a
     * slice per frame, and autosave waits until it reaches zero.
     */
    private int pendingCount;
    private boolean won;
    private ResultScreen scoreBoard;
    private Quest activeQuest;
    private ObjectList questQueue;
    private ObjectList actionQueue;
    /**
     * True while processQueue is looping. queueActions called from inside an action only swaps the
     * lists and lets the running loop pick them up, so scripts never recurse into processQueue.
     */
    private boolean queueRunning;
    /**
     * When set, the end of processQueue re-enters combat on the current link or refreshes the map
     * view and may open the next place via visitQuestIfNeeded.
     */
    private boolean questStarting;
    private GameConfig statsTable;
    final PlayerStats playerStats;
    private boolean needsRedraw;
    private final mojo.Rect measuredSize;
    /**
     * IdPool handle holding the highest unlocked tier. saveState stores it as one byte, and reset
     * leaves it alone so unlocked tiers survive a new game.
     */
    private int tierState;
    /**
     * Bit 0x1 is set when result.introCleared and bit 0x2 when result.tutorialCleared; loadState
     * starts the quest from BaseEntry 1061 only while 0x2 is clear.
     */
    private int flags;
    private int goldTotal;
    private int killCount;
    private int streak;
    private int travelled;
    private int day;
    private int lastDay;
    /**
     * Popup or screen whose closing onEnter still has to report to onStatePopped when this scene
     * becomes current again.
     */
    private mojo.Screen pendingState;
    private boolean dirty;
    /**
     * Set by markDirty to the current wall-clock time and saved first in the stream; 0 means no
     * progress has been made since the last reset, which is what hasStartTime reports.
     */
    private long startTime;
    private int lastSaveTick;
    /**
     * Random 32-bit key picked by the last saveState and applied to saveBuffer; writeSave needs
     * the same key.
     */
    private int saveKey;
    private long lastSaveStamp;
    private final BitStream saveBuffer;
    private final BitStream scratchBuffer;
    /**
     * Consecutive frames of strong key input. Each one adds 1 to the scroll speed, up to 30.
     */
    private int swipeStreak;
    /**
     * Position in highlightNodes for the next cycleHighlights step; -1 forces the list to be
     * rebuilt on the next call. tourLabel is the quest title shown while touring, or null.
     */
    private int tourIndex;
    private String tourLabel;
    private final ObjectList highlightNodes;
    private ConfirmDialog2 restPopup;
    private ConfirmDialog2 confirmPopup;
    private EntityTable gameData;
    /**
     * Inputs to the random-encounter chance in moveToNode: baseChance plus chanceScale times
     * distance divided by distanceScale, clamped to 0..100.
     */
    private int distanceScale;
    private int baseChance;
    private int chanceScale;
    private ScaledActionTrigger[] events;
    private Dialogue[] shops;
    private Stage[] fortuneTellers;
    /**
     * Every gameData entry whose flags equal 22, collected once in start. Tap picking, nodeAt and
     * saveState walk this array.
     */
    private EntityDef[] nodes;
    private int phase;
    private int screenWidth;
    private int screenHeight;
    private int frameCounter;
    /**
     * Top-left of the view in 16.16 units, always clamped to 0..maxScrollX and 0..maxScrollY by
     * every path that writes it.
     */
    private int camX;
    private int camY;
    private int viewWidth;
    private int viewHeight;
    private int minScrollX;
    private int maxScrollX;
    private int minScrollY;
    private int maxScrollY;
    private boolean dragging;
    /**
     * Horizontal pixel movement a touch must exceed before it becomes a drag; set in start from
     * the screen scale.
     */
    private int dragThreshold;

    /**
     * Only the final containers are created here. Everything that depends on loaded data or the
     * screen size waits for start, which builds it once while stage is null.
     */
    public GameScreen() {
        this.backgroundTransform = new Affine();
        this.visitedQuests = new ObjectList();
        this.activeQuests = new ObjectList();
        this.choices = new GroupedTrigger[4];
        this.mapNodes = new ObjectList();
        this.reportData = new MapContext();
        this.questQueue = new ObjectList(8);
        this.actionQueue = new ObjectList(16);
        this.playerStats = new PlayerStats();
        this.measuredSize = new mojo.Rect();
        this.saveBuffer = new BitStream(4096);
        this.scratchBuffer = new BitStream(4096);
        this.highlightNodes = new ObjectList();
    }

    @Override
    public final void readFields(final mojo.DataReader stream) {
        current = this;
        this.gameData = (EntityTable) stream.readObjectRef();
        this.distanceScale = stream.readInt();
        this.baseChance = stream.readShort();
        this.chanceScale = stream.readShort();
        int count = stream.readInt();
        this.events = new ScaledActionTrigger[count];
        int i = 0;
        while (i < count) {
            final ScaledActionTrigger trigger = new ScaledActionTrigger();
            trigger.readFields(stream);
            this.events[i] = trigger;
            ++i;
        }
        count = stream.readInt();
        this.shops = new Dialogue[count];
        i = 0;
        while (i < count) {
            final Dialogue shop = new Dialogue();
            shop.readFields(stream);
            this.shops[i] = shop;
            ++i;
        }
        count = stream.readInt();
        this.fortuneTellers = new Stage[count];
        i = 0;
        while (i < count) {
            final Stage teller = new Stage();
            teller.readFields(stream);
            this.fortuneTellers[i] = teller;
            ++i;
        }
        count = stream.readInt();
        i = 0;
        // The final block carries no data of its own; each referenced node is only flagged pinned.
        while (i < count) {
            ((EntityDef) stream.readObjectRef()).pinned = true;
            ++i;
        }
    }

    public final boolean isTiered() {
        return IdPool.get(this.tierState) > 0;
    }

    public final int getTier() {
        return IdPool.get(this.tierState);
    }

    /**
     * Returns null when the unlocked tier already reaches requiredTier. Otherwise it builds "tier"
     * followed by the required tier and, if nonzero, the current one in the shared
     * Transforms.cache: requiredTier 2 with tier 1 gives "tier21", with tier 0 gives "tier2".
     */
    public final String buildTierMessage(final int requiredTier) {
        final int tier = IdPool.get(this.tierState);
        if (tier >= requiredTier) {
            return null;
        }
        final mojo.TextBuffer t = Transforms.cache;
        t.clear();
        t.append("tier");
        mojo.NumberUtil.appendInt(t, requiredTier);
        if (tier > 0) {
            mojo.NumberUtil.appendInt(t, tier);
        }
        return t.toString();
    }

    /**
     * Raises the tier from from to to by queueing each tier's unlock script in turn. Unlocking
     * from 0 to 2 queues the entries of BaseEntry 1110 and then 1111, since tier - 1 + 1110 maps
     * tier 1 to 1110. Nothing happens when from is not below to.
     */
    private void unlockTiers(final int from, final int to, final boolean notify) {
        if (from < to) {
            // queueActions forces phase 4, so the phase is saved here and restored after the loop;
            // this lets an unlock arriving during another phase leave that phase in place.
            final int phase = this.phase;
            for (int tier = from + 1; tier <= to; ++tier) {
                this.queueActions(((Requirements) mojo.BaseEntry.get(tier - 1 + 1110)).entries, false);
            }
            this.phase = phase;
            // The confirmation dialog is posted only on the first unlock out of tier 0, and only
            // when notify is true, which applyPurchase passes and reset does not.
            if (notify && from == 0) {
                final String[] texts = ((StringArrayHolder) mojo.BaseEntry.get(1115)).values;
                final ItemEntry confirmDialog = new ItemEntry();
                confirmDialog.name = texts[0];
                confirmDialog.description = texts[1];
                SyncScreen.instance.post(confirmDialog);
            }
            // On the first unlock out of tier 0, if group 7 holds fewer than six entries, id 888
            // becomes known and replaces 801 in level slot 7 when 801 is the current choice.
            if (from == 0 && this.playerStats.countInGroup(7) < 6) {
                this.playerStats.addKnown(888);
                if (this.playerStats.getLevelSlot(7) == 801) {
                    this.playerStats.setLevelSlot(7, 888);
                }
            }
            // The new tier is stored only after the scripts are queued, so code running from those
            // scripts still reads the old tier.
            IdPool.set(this.tierState, to);
        }
    }

    @Override
    public final PlayerStats getStats() {
        return this.playerStats;
    }

    public final boolean hasStartTime() {
        return this.startTime != 0L;
    }

    /**
     * A ConfirmDialog2 over the map draws the map behind it.
     */
    @Override
    public final void onFrame() {
        this.draw();
    }

    @Override
    public final void onResult(final boolean ok) {
    }

    @Override
    public final void onEvent(final int n, final Object o, final Object o2) {
        if (o instanceof Widget) {
            this.handleAction(((Widget) o).getId());
        }
        else if (o instanceof Notifier) {
            switch (n) {
                // The whole batch of purchases is applied before saving, so several tier purchases
                // in one message produce a single save.
                case 5: {
                    boolean unlocked = false;
                    final Message[] purchases = (Message[]) o2;
                    for (int i = 0; i < purchases.length; ++i) {
                        unlocked |= this.applyPurchase(purchases[i]);
                    }
                    if (unlocked) {
                        // A purchase that raised the tier is saved and persisted at once instead
                        // of waiting for the idle autosave in update; lastSaveTick is reset so
                        // that autosave does not persist again right away.
                        this.dirty = false;
                        this.lastSaveTick = mojo.GameScreen.frameCount;
                        this.saveState();
                        NameTable.persist();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        else if (o == this.confirmPopup) {
            // Accepting opens the store screen from BaseEntry 1241. pendingState remembers the
            // popup so onEnter reports its closing once this scene is current again; declining
            // reports it immediately.
            if (n == 1) {
                this.pendingState = this.confirmPopup;
                final StoreScreen guideScreen = (StoreScreen) mojo.BaseEntry.get(1241);
                guideScreen.previous = this;
                mojo.GameScreen.instance.setState(guideScreen);
            }
            else {
                this.onStatePopped(this.confirmPopup);
            }
        }
        else if (o == this.restPopup) {
            // engage has already prepared GameScreen2 before showing this popup, so declining goes
            // straight into the fight while accepting detours through the store first.
            // pendingState is recorded in both cases so the return is reported via onEnter.
            final boolean accepted = n == 1;
            this.pendingState = this.restPopup;
            if (accepted) {
                final StoreScreen guideScreen = (StoreScreen) mojo.BaseEntry.get(1241);
                guideScreen.previous = this;
                mojo.GameScreen.instance.setState(guideScreen);
            }
            else {
                GameScreen2.instance.previous = this;
                mojo.GameScreen.instance.setState(GameScreen2.instance);
            }
        }
    }

    /**
     * Returns true only when the purchase is an info message whose text parses to an ItemType
     * named like "tier3" and that tier is above the current one. For example, "tier3" with current
     * tier 1 unlocks tiers 2 and 3 with notification; the same purchase at tier 3 returns false.
     */
    private boolean applyPurchase(final Message purchase) {
        if (!purchase.isInfo()) {
            return false;
        }
        final ItemType product = ItemType.parseBackupStamp(purchase.getText());
        if (product == null) {
            return false;
        }
        final int tier = tierOf(product);
        if (tier == -1) {
            return false;
        }
        final int currentTier = IdPool.get(this.tierState);
        if (currentTier >= tier) {
            return false;
        }
        this.unlockTiers(currentTier, tier, true);
        return true;
    }

    /**
     * The timestamp is also what saveState writes first, so every dirtying action refreshes the
     * saved start time.
     */
    public final void markDirty() {
        this.dirty = true;
        this.startTime = mojo.Platform.currentTimeMillis();
    }

    /**
     * Appends the last encoded state to bitStream and applies xorCipher with the same saveKey that
     * saveState applied to saveBuffer, on the copied bytes only. When nothing has been encoded
     * yet, only lastSaveTick changes.
     */
    public final void writeSave(final BitStream bitStream) {
        this.lastSaveTick = mojo.GameScreen.frameCount;
        final int size = this.saveBuffer.size();
        if (size != 0) {
            final int offset = bitStream.size();
            bitStream.writeBytes(this.saveBuffer.getBytes(), 0, size);
            RequestSigner.xorCipher(this.saveKey, bitStream.getBytes(), offset, size);
        }
    }

    /**
     * Encodes the whole game in the order loadState reads it: start time, tier byte, player stats,
     * flags, gold, kills, streak, travelled, day, changed nodes, links, shops, changed quests,
     * then the player position. Any change to one side must be mirrored on the other.
     */
    private void saveState() {
        final BitStream saveBuffer = this.saveBuffer;
        saveBuffer.reset();
        this.lastSaveStamp = this.startTime;
        saveBuffer.writeLong(this.lastSaveStamp);
        saveBuffer.writeByte(IdPool.get(this.tierState));
        this.playerStats.save(saveBuffer);
        saveBuffer.writeShort(this.flags);
        saveBuffer.writeInt(this.goldTotal);
        saveBuffer.writeInt(this.killCount);
        saveBuffer.writeShort(this.streak);
        saveBuffer.writeInt(this.travelled);
        saveBuffer.writeInt(this.day);
        // Two bytes are reserved here for the node count, which is known only after the loop; the
        // toggleMark, writeShort, toggleMark sequence after the loop places the count in that slot
        // so loadState can read it ahead of the entries.
        saveBuffer.pushMark();
        saveBuffer.skip(2);
        int n = 0;
        // Only nodes that report hasEffect are stored, keyed by id; all other nodes keep the
        // values from load.
        for (int j = 0; j < this.nodes.length; ++j) {
            final EntityDef entityDef = this.nodes[j];
            if (entityDef.hasEffect()) {
                saveBuffer.writeLong(entityDef.hashKey);
                entityDef.write(saveBuffer);
                ++n;
            }
        }
        saveBuffer.toggleMark();
        saveBuffer.writeShort(n);
        saveBuffer.toggleMark();
        // Links are saved in full and rebuilt by loadState, which drops any that come back
        // defeated.
        final int linkCount = this.mapNodes.size();
        saveBuffer.writeShort(linkCount);
        for (int i = 0; i < linkCount; ++i) {
            ((Link) this.mapNodes.get(i)).write(saveBuffer);
        }
        saveBuffer.writeShort(this.shops.length);
        for (int k = 0; k < this.shops.length; ++k) {
            final Dialogue shop = this.shops[k];
            saveBuffer.writeInt(shop.restockDay);
            // Each shop stores exactly six stock ids, and loadState reads the same six.
            for (int s = 0; s < 6; ++s) saveBuffer.writeShort(shop.flags[s]);
        }
        // Same reserved-count pattern as for nodes: only quests that are not pristine are written,
        // each keyed by its id.
        saveBuffer.pushMark();
        saveBuffer.skip(2);
        final Quest[] x = Quest.getAll();
        int i = 0;
        for (int l = 0; l < x.length; ++l) {
            final Quest quest = x[l];
            if (!quest.isPristine()) {
                saveBuffer.writeLong(quest.id);
                quest.writeState(saveBuffer);
                ++i;
            }
        }
        saveBuffer.toggleMark();
        saveBuffer.writeShort(i);
        saveBuffer.toggleMark();
        // A Link is saved by its origin's coordinates. loadState first looks for a rebuilt Link at
        // those coordinates and otherwise falls back to the map node there.
        EntityDef currentNode = this.currentNode;
        if (this.currentNode instanceof Link) {
            currentNode = ((Link) this.currentNode).origin;
        }
        saveBuffer.writeShort(currentNode.x);
        saveBuffer.writeShort(currentNode.y);
        // A fresh key is drawn on every save and the buffer is ciphered in place, so saveBuffer
        // never holds the plain encoding between saves.
        this.saveKey = MathUtil.nextBits(32);
        RequestSigner.xorCipher(this.saveKey, saveBuffer.getBytes(), 0, saveBuffer.size());
    }

    /**
     * The first call builds the HUD, panels, sprites and node table while stage is still null;
     * later calls skip that and only load or reset. A non-empty bitStream is decoded, otherwise a
     * new game starts.
     */
    public final void start(final BitStream bitStream, final int n) {
        if (this.stage == null) {
            getThruster();
            this.saveBuffer.reset();
            this.scratchBuffer.reset();
            // The screen scale is clamped to 100..250 and mapped onto 4..8 pixels, so denser
            // screens need a longer move before a touch counts as a drag.
            this.dragThreshold = MathUtil.interpolate(4, 8, MathUtil.clampToRange(mojo.Platform.getScreenScale(), 100, 250) - 100, 150);
            this.statsTable = (GameConfig) mojo.BaseEntry.get(762);
            this.playerStats.init(this.statsTable);
            this.stage = new FocusContainer();
            this.stage.setLayout(new PaddedLayout());
            this.stage.setBounds(0, 0, mojo.GameScreen.screenWidth, mojo.GameScreen.screenHeight);
            this.nextButton = this.addButton(this.stage, 9, this.localize("Next"));
            this.travelButton = this.addButton(this.stage, 5, this.localize("Travel"));
            this.combatButton = this.addButton(this.stage, 6, this.localize("Combat"));
            this.questButton = this.addButton(this.stage, 4, this.localize("Quest"));
            this.shopButton = this.addButton(this.stage, 7, this.localize("Shop"));
            this.fortuneButton = this.addButton(this.stage, 8, this.localize("Fortune"));
            this.menuButton = this.addMarker(this.stage, 2, 1437);
            this.menuButton.setPadding(10, 20, 20, 10);
            this.infoButton = this.addMarker(this.stage, 14, 1436);
            this.infoPanel = new ItemInfoPanel(this.labelWidth + 8);
            this.scoreBoard = new ResultScreen();
            this.scoreBoard.setId(13);
            this.scoreBoard.setListener(this);
            this.choicePanel = new ChoiceScreen();
            this.choicePanel.setId(11);
            this.choicePanel.setListener(this);
            this.encounterPanel = new MessageScreen();
            this.encounterPanel.setId(12);
            this.encounterPanel.setListener(this);
            this.messageBox = new FadingTrail();
            this.xpBar = new XpBar();
            this.xpBar.bind(this.playerStats);
            this.xpBar.setId(3);
            this.xpBar.setLayoutParams(LayoutParams.DEFAULT);
            this.xpBar.setListener(this);
            this.tierState = IdPool.acquire(0);
            this.pendingCount = IdPool.acquire(0);
            this.selectionSprite = new Animation();
            this.selectionSprite.setFrameId(1030);
            this.selectionSprite.setFrame(0);
            this.playerSprite = new Animation();
            this.playerSprite.setFrameId(1011);
            this.playerSprite.setFrame(0);
            this.tempNode = new EntityDef();
            this.tempNode.revealed = false;
            // Two passes over gameData: the first counts entries with flags 22 to size nodes, the
            // second copies them, taking each node's integer position from its scene animation
            // (16.16 shifted right by 16) and its sprite id from the animation's current state.
            final SceneNode[] entities = this.gameData.entries;
            int n2 = 0;
            for (int i = 0; i < entities.length; ++i) {
                if (entities[i].flags == 22) {
                    ++n2;
                }
            }
            this.nodes = new EntityDef[n2];
            int n3 = 0;
            for (int j = 0; j < entities.length; ++j) {
                final SceneNode entry = entities[j];
                if (entry.flags == 22) {
                    final EntityDef node = (EntityDef) entry;
                    final Animation animation = (Animation) node.getScene();
                    node.x = (short) (animation.posX >> 16);
                    node.y = (short) (animation.posY >> 16);
                    node.spriteId = (short) animation.applyState().id;
                    this.nodes[n3] = node;
                    ++n3;
                }
            }
            final int nodeCount = this.nodes.length;
            if (this.markerLayer == null) {
                this.markerLayer = new SpriteBatch();
            }
            final SpriteBatch markerLayer = this.markerLayer;
            markerLayer.setAtlas(mojo.FigurePart.getSheet(), 0);
            markerLayer.reserve(nodeCount);
        }
        // After a load the state is re-encoded at once, so saveBuffer and saveKey hold valid data
        // before the first writeSave.
        if (bitStream != null && bitStream.length() != 0) {
            this.loadState(bitStream);
            this.saveState();
        }
        else {
            this.reset(true, true, false);
        }
    }

    /**
     * Decodes the stream written by saveState, field for field in the same order. Nodes and quests
     * are found through NameTable.lookup by their saved 64-bit key, so the stored keys must match
     * the loaded game data.
     */
    private void loadState(final BitStream bitStream) {
        this.startTime = bitStream.readLong();
        final int tier = bitStream.readByte();
        IdPool.set(this.tierState, tier);
        this.playerStats.load(bitStream);
        this.flags = bitStream.readShort();
        this.goldTotal = bitStream.readInt();
        this.killCount = bitStream.readInt();
        this.streak = bitStream.readShort();
        this.travelled = bitStream.readInt();
        this.day = bitStream.readInt();
        final int nodeCount = bitStream.readUnsignedShort();
        for (int k = 0; k < nodeCount; ++k) {
            final EntityDef entityDef = (EntityDef) NameTable.lookup(bitStream.readLong());
            entityDef.read(bitStream);
            // revealed is cleared before revealNode because revealNode does nothing for an already
            // revealed node; this way each restored node also gets a new marker sprite.
            if (entityDef.revealed) {
                entityDef.revealed = false;
                this.revealNode(entityDef);
            }
        }
        final int linkCount = bitStream.readUnsignedShort();
        for (int k = 0; k < linkCount; ++k) {
            final Link newLink = createNode();
            newLink.read(bitStream);
            newLink.refresh();
            // Defeated links are not re-added to mapNodes.
            if (!newLink.isDefeated()) {
                this.mapNodes.push(newLink);
            }
        }
        final int shopCount = bitStream.readUnsignedShort();
        for (int k = 0; k < shopCount; ++k) {
            final Dialogue shop = this.shops[k];
            shop.restockDay = bitStream.readInt();
            for (int s = 0; s < 6; ++s) shop.flags[s] = (short) bitStream.readShort();
        }
        // Available quests go back to visitedQuests only if they are visible, and in-progress
        // quests to activeQuests; other states are restored on the quest but listed nowhere.
        final int questCount = bitStream.readUnsignedShort();
        for (int k = 0; k < questCount; ++k) {
            final Quest quest = (Quest) NameTable.lookup(bitStream.readLong());
            quest.readState(bitStream);
            if (quest.isAvailable()) {
                if (quest.isVisible()) {
                    this.visitedQuests.push(quest);
                }
            }
            else if (quest.isInProgress()) {
                this.activeQuests.push(quest);
            }
        }
        // Clears any half-run script state, since script progress itself is not saved.
        this.clearQuestState();
        final int x = bitStream.readUnsignedShort();
        final int y = bitStream.readUnsignedShort();
        // A Link at the saved position becomes the current node with a route from the previous
        // current node; otherwise nodeAt returns the map node there or the shared tempNode.
        final Link link = this.findNodeAt(x, y);
        if (link != null) {
            link.setRoute(this.currentNode, link);
            this.currentNode = link;
        }
        else {
            this.currentNode = this.nodeAt(x, y);
        }
        // Phase 0 makes the next onEnter run enterMap.
        this.phase = 0;
        // While tutorial flag 0x2 is clear and no quest is active, the quest at BaseEntry 1061 is
        // accepted when no quest has been offered yet or the only offered one is introQuest.
        if ((this.flags & 0x2) == 0x0 && this.activeQuests.isEmpty()) {
            final int count = this.visitedQuests.size();
            if (count <= 1) {
                final Quest introQuest = (Quest) mojo.BaseEntry.get(1037);
                if (count == 0 || this.visitedQuests.first() == introQuest) {
                    this.acceptQuest((Quest) mojo.BaseEntry.get(1061));
                }
            }
        }
        // From tier 2 on, when node 725 is revealed and the last active quest has no task aimed at
        // it, introQuest is started at that node and listed as visited unless it already is.
        if (IdPool.get(this.tierState) >= 2) {
            final EntityDef entityDef2 = (EntityDef) mojo.BaseEntry.get(725);
            if (entityDef2.revealed) {
                final Quest lastQuest = (Quest) this.activeQuests.peekOrNull();
                if (lastQuest != null) {
                    final Target[] steps = lastQuest.getTasks();
                    for (int l = 0; l < steps.length; ++l) {
                        if (steps[l].getObject() == entityDef2) {
                            return;
                        }
                    }
                }
                final Quest introQuest = (Quest) mojo.BaseEntry.get(1037);
                if (!this.visitedQuests.contains(introQuest)) {
                    introQuest.start(entityDef2);
                    introQuest.start(entityDef2);
                    this.visitedQuests.push(introQuest);
                }
            }
        }
    }

    public final void reload() {
        this.reset(true, true, false);
    }

    /**
     * Returns all nodes, links, shops, quests and counters to a new game, with the player at
     * BaseEntry 616 on day 1. tierState is not touched, so unlocked tiers are kept.
     */
    private void reset(final boolean b, final boolean b2, final boolean b3) {
        this.playerStats.reset();
        this.markerLayer.reserve(this.nodes.length);
        for (int i = 0; i < this.nodes.length; ++i) {
            final EntityDef entityDef = this.nodes[i];
            entityDef.markerId = 0;
            entityDef.revealed = false;
            entityDef.encounterBonus = 0;
            entityDef.arrivalEncounter = null;
            entityDef.approachEncounter = null;
        }
        this.mapNodes.clear();
        for (int j = 0; j < this.shops.length; ++j) {
            this.shops[j].restockDay = 0;
        }
        final Quest[] x = Quest.getAll();
        for (int k = 0; k < x.length; ++k) {
            x[k].reset();
        }
        this.currentNode = (EntityDef) mojo.BaseEntry.get(616);
        this.visitedQuests.clear();
        this.activeQuests.clear();
        this.startTime = 0L;
        this.lastSaveStamp = 0L;
        this.travelled = 0;
        this.day = 1;
        this.clearQuestState();
        // When b2 is set, the start script at BaseEntry 1081 is queued and the unlock scripts for
        // every already owned tier are replayed from tier 0 without a dialog.
        if (b2) {
            this.queueActions(((Requirements) mojo.BaseEntry.get(1081)).entries, false);
            this.unlockTiers(0, IdPool.get(this.tierState), false);
        }
        this.phase = 0;
    }

    /**
     * Creates a text button that reports clicks to onEvent under id n; labelWidth keeps the widest
     * label seen so far.
     */
    private Widget addButton(final Container container, final int n, final String text) {
        final mojo.TextMeasurer font = MainGame.buttonFont;
        this.labelWidth = Math.max(this.labelWidth, font.measureWidth(text));
        final Label labelPanel = new Label();
        labelPanel.setEnabled(true);
        labelPanel.setTextAndFont(text, font);
        labelPanel.setColor(-1);
        labelPanel.setMinHeight(48);
        labelPanel.setLayoutParams(LayoutParams.DEFAULT);
        labelPanel.setId(n);
        labelPanel.setListener(this);
        container.add(labelPanel);
        return labelPanel;
    }

    /**
     * Creates an icon button drawn from sprite n2 that reports clicks under id n.
     */
    private LabelPanel addMarker(final Container container, final int n, final int n2) {
        final LabelPanel iconButton = new LabelPanel();
        iconButton.setEnabled(true);
        iconButton.setSprite(n2);
        iconButton.setLayoutParams(LayoutParams.DEFAULT);
        iconButton.setId(n);
        iconButton.setListener(this);
        container.add(iconButton);
        return iconButton;
    }

    /**
     * Sizes a widget from its measured width and height plus n4 padding on both sides, then
     * anchors it at (n, n2). Bit 0x10 centers and 0x2 right-aligns horizontally; 0x20 centers and
     * 0x8 bottom-aligns vertically; otherwise the anchor is the top-left. A 100 by 48 label with
     * padding 16 and anchor bits 10 becomes 132 by 80, placed so its bottom-right corner sits at
     * the anchor.
     */
    private void layoutButton(final Widget widget, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        widget.measure(this.measuredSize, this.screenWidth, this.screenHeight);
        final int n6 = n4 * 2 + this.measuredSize.left;
        final int n7 = n4 * 2 + this.measuredSize.top;
        int n8;
        if ((n3 & 0x10) != 0x0) {
            n8 = -(n6 >> 1);
        }
        else if ((n3 & 0x2) != 0x0) {
            n8 = -n6;
        }
        else {
            n8 = 0;
        }
        if ((n3 & 0x20) != 0x0) {
            n5 = -(n7 >> 1);
        }
        else if ((n3 & 0x8) != 0x0) {
            n5 = -n7;
        }
        widget.setBounds(n8 + n, n5 + n2, n6, n7);
    }

    @Override
    public final void onResize(final int n, final int n2) {
        mojo.GameScreen.instance.resetInput();
        this.layoutHud();
    }

    private void layoutHud() {
        this.screenWidth = mojo.GameScreen.screenWidth;
        this.screenHeight = mojo.GameScreen.screenHeight;
        // The menu button sits at the top-left, the info button is centered at the top, and the XP
        // bar is right-aligned at the top, inset by 16 on screens where platform flag 10 is set.
        this.layoutButton(this.menuButton, 0, 0, 5, 0);
        this.layoutButton(this.infoButton, this.screenWidth / 2, 0, 20, 10);
        final int n = (mojo.Platform.hasFlag(10) ? 16 : 0);
        this.layoutButton(this.xpBar, this.screenWidth - n, n, 6, 0);
        this.choicePanel.setBounds(0, 0, this.screenWidth, this.screenHeight);
        this.scoreBoard.setBounds(0, 0, this.screenWidth, this.screenHeight);
        this.encounterPanel.setBounds(0, 0, this.screenWidth, this.screenHeight);
        this.stage.setBounds(0, 0, this.screenWidth, this.screenHeight);
        this.messageBox.setBounds(0, 94, this.screenWidth - 16, this.screenHeight);
        final int panelHeight = this.infoPanel.getHeight();
        this.infoPanel.setBounds(0, mojo.GameScreen.screenHeight - panelHeight, mojo.GameScreen.screenWidth, panelHeight);
        // All six action buttons share the same bottom-right slot; updateButtons attaches only
        // those that apply, so they do not normally appear together.
        this.layoutButton(this.nextButton, this.screenWidth, this.screenHeight, 10, 16);
        this.layoutButton(this.questButton, this.screenWidth, this.screenHeight, 10, 16);
        this.layoutButton(this.travelButton, this.screenWidth, this.screenHeight, 10, 16);
        this.layoutButton(this.combatButton, this.screenWidth, this.screenHeight, 10, 16);
        this.layoutButton(this.shopButton, this.screenWidth, this.screenHeight, 10, 16);
        this.layoutButton(this.fortuneButton, this.screenWidth, this.screenHeight, 10, 16);
        // The map extent is 134217728 in 16.16 units, which is 2048 pixels; the scroll limits are
        // that extent minus the view, never below zero.
        this.viewWidth = this.screenWidth << 16;
        this.viewHeight = this.screenHeight << 16;
        this.minScrollX = 0;
        this.minScrollY = 0;
        this.maxScrollX = Math.max(0, 134217728 - this.viewWidth);
        this.maxScrollY = Math.max(0, 134217728 - this.viewHeight);
    }

    @Override
    public final void onEnter() {
        if (this.background == null) {
            if (NameTable.lowMemory) {
                this.background = mojo.AssetLoader.getFigure(244);
                this.backgroundTransform.setScale(131072);
            }
            else {
                this.background = mojo.AssetLoader.getFigure(243);
            }
        }
        // Phase 0 rebuilds the map view, phase 5 resumes the script that launched another screen,
        // and any other phase reports a pending popup or screen closing.
        if (this.phase == 0) {
            this.enterMap();
        }
        else if (this.phase == 5) {
            this.phase = 4;
            this.processQueue();
        }
        else if (this.pendingState != null) {
            this.onStatePopped(this.pendingState);
            this.pendingState = null;
        }
    }

    /**
     * Rebuilds the stage from scratch, re-centers on the current node and sets phase 2. The last
     * day seen is reset so arriving on the same day does not reopen the place, and quest
     * completion is checked before the buttons are shown.
     */
    private void enterMap() {
        this.layoutHud();
        this.suspended = false;
        this.needsRedraw = true;
        this.stage.removeAll();
        this.stage.add(this.messageBox);
        this.stage.add(this.xpBar);
        // When NameTable.shieldDevice is set, the menu and info buttons are never added to the
        // stage.
        if (!NameTable.shieldDevice) {
            this.stage.add(this.menuButton);
            this.stage.add(this.infoButton);
        }
        this.messageBox.reset();
        this.lastDay = this.day;
        this.focusX = this.currentNode.x << 16;
        this.focusY = this.currentNode.y << 16;
        this.fromNode = this.currentNode;
        this.toNode = this.currentNode;
        this.distance = 0;
        this.tourIndex = -1;
        IdPool.set(this.pendingCount, 0);
        this.targetNode = this.currentNode;
        this.centerOn(this.currentNode);
        this.showNode(this.currentNode);
        this.dirty = false;
        this.phase = 2;
        this.checkQuestCompletion();
        this.updateButtons();
    }

    @Override
    public final void onKeyDown(final int n) {
        if (!getThruster().tryBoostOn(n)) {
            if (this.phase == 2) {
                switch (n) {
                    case 7: {
                        if (this.selectedButton != -1) {
                            this.handleAction(this.selectedButton);
                            return;
                        }
                        break;
                    }
                    case 10:
                    case 65615: {
                        this.handleAction(14);
                        return;
                    }
                    case 11:
                    case 65609: {
                        this.handleAction(3);
                        return;
                    }
                    default:
                        break;
                }
            }
            this.stage.keyPressed(n);
        }
    }

    @Override
    public final void onKeyStates(final int[] array) {
        super.onKeyStates(array);
        if (!this.choicePanel.isAttached() && !this.encounterPanel.isAttached()) {
            final int n = array[0];
            final int n2 = array[1];
            final int max = Math.max(Math.abs(n), Math.abs(n2));
            int speed = 12;
            // Input below 32768 on both axes resets the acceleration. Stronger input raises the
            // speed from 12 by one per consecutive frame, capped at 30, so the fifth strong frame
            // scrolls at 17.
            if (max < 32768) {
                this.swipeStreak = 0;
            }
            else {
                ++this.swipeStreak;
                speed = Math.min(this.swipeStreak + 12, 30);
            }
            final int n4 = speed * n2;
            this.velocityX = -(n * speed);
            this.velocityY = -n4;
        }
    }

    @Override
    public final boolean onTouch(final int n, final int n2, final int[] array, final int[] array2) {
        final int n3 = n ^ n2;
        final int bitCount = Integer.bitCount(n2 | n);
        final int h = mojo.GameScreen.scaleX;
        final int h2 = mojo.GameScreen.scaleY;
        if (bitCount == 1) {
            if (n2 != 0) {
                final int numberOfTrailingZeros = Integer.numberOfTrailingZeros(n2);
                final int n4 = array[numberOfTrailingZeros] * h >> 16;
                final int n5 = array2[numberOfTrailingZeros] * h2 >> 16;
                if (n == 0) {
                    this.onPointerDown(n4, n5);
                }
                else {
                    this.onPointerMove(n4, n5);
                }
            }
            else {
                final int numberOfTrailingZeros2 = Integer.numberOfTrailingZeros(n3);
                this.onPointerUp(array[numberOfTrailingZeros2] * h >> 16, array2[numberOfTrailingZeros2] * h2 >> 16);
            }
        }
        else if ((~n2 & n3) != 0x0) {
            if (n2 == 0) {
                final int numberOfTrailingZeros3 = Integer.numberOfTrailingZeros(n3);
                this.onPointerUp(array[numberOfTrailingZeros3] * h >> 16, array2[numberOfTrailingZeros3] * h2 >> 16);
            }
            else if (Integer.bitCount(n2) == 1) {
                final int numberOfTrailingZeros4 = Integer.numberOfTrailingZeros(n2);
                final int n6 = array[numberOfTrailingZeros4] * h >> 16;
                final int n7 = array2[numberOfTrailingZeros4] * h2 >> 16;
                this.onPointerUp(n6, n7);
                this.onPointerDown(n6, n7);
            }
        }
        return true;
    }

    @Override
    public final void onPointerDown(final int n, final int n2) {
        this.touchState = 0;
        this.stage.touchDown(n, n2);
        if (this.stage.hasFocusedChild()) {
            this.touchState = 1;
            return;
        }
        if (this.phase == 3) {
            return;
        }
        this.dragging = false;
        this.velocityX = 0;
        this.velocityY = 0;
        this.dragStartX = n;
        this.dragStartY = n2;
        this.flingX = 0;
        this.flingY = 0;
    }

    @Override
    public final void onPointerMove(final int n, final int n2) {
        if (this.touchState != 0 || this.phase == 3) {
            return;
        }
        final int n3 = n - this.dragStartX;
        final int n4 = n2 - this.dragStartY;
        this.dragStartTick = this.frameCounter;
        this.flingX = n3 * 21845;
        this.flingY = n4 * 21845;
        // Only horizontal movement beyond dragThreshold starts a drag; once started, vertical
        // movement scrolls too.
        if (!this.dragging) {
            this.dragging = (Math.abs(n3) > this.dragThreshold);
        }
        if (!this.dragging) {
            return;
        }
        // The anchor moves with the pointer, so each move scrolls by the delta since the previous
        // move rather than since touch down.
        this.dragStartX = n;
        this.dragStartY = n2;
        this.camX = MathUtil.clampToRange(this.camX - (n3 << 16), 0, this.maxScrollX);
        this.camY = MathUtil.clampToRange(this.camY - (n4 << 16), 0, this.maxScrollY);
    }

    @Override
    public final void onPointerUp(final int n, final int n2) {
        if (this.dragging) {
            if (this.frameCounter - this.dragStartTick < 2) {
                this.velocityX = this.flingX;
                this.velocityY = this.flingY;
            }
            this.dragging = false;
            return;
        }
        if (this.phase == 3) {
            return;
        }
        if (this.touchState == 1) {
            this.stage.touchUp(n, n2);
            return;
        }
        // A candidate must lie within 80 pixels of the tap, a squared distance of at most 6400.
        // Links are checked before map nodes, and ties keep the earlier candidate because the
        // comparison is strict.
        if (this.phase == 2) {
            int n3 = Integer.MAX_VALUE;
            EntityDef entityDef = null;
            for (int i = this.mapNodes.size(), a = 0; a < i; ++a) {
                final Link link = (Link) this.mapNodes.get(a);
                final int score = this.scoreNode(link, n, n2);
                if (score >= 0 && score <= 6400 && score < n3) {
                    n3 = score;
                    entityDef = link;
                }
            }
            for (int j = this.nodes.length, k = 0; k < j; ++k) {
                final EntityDef entityDef2 = this.nodes[k];
                final int score2 = this.scoreNode(entityDef2, n, n2);
                if (score2 >= 0 && score2 <= 6400 && score2 < n3) {
                    entityDef = entityDef2;
                    n3 = score2;
                }
            }
            if (entityDef != null) {
                this.targetNode = entityDef;
                this.showNode(entityDef);
                this.updateButtons();
                this.tourIndex = -1;
                AnimationSet.play(1192);
            }
        }
    }

    @Override
    protected final void onBack() {
        if (this.phase == 1) {
            this.closeResults();
            return;
        }
        super.onBack();
    }

    /**
     * Maps widget and key ids to actions. Travel (5) and combat (6) both call moveToNode, so the
     * same routing decides whether a trip is plain travel or runs into an encounter.
     */
    private void handleAction(final int n) {
        switch (n) {
            case 2: {
                this.onBack();
                break;
            }
            // Id 3 works only in phase 2. With unspent skill points and an unmet goal it opens the
            // prompt; otherwise it opens the shop screen with no shop attached.
            case 3: {
                if (this.phase == 2) {
                    NameTable.instance.playClick();
                    this.clearPanels();
                    if (this.playerStats.getSkillPoints() > 0 && this.playerStats.hasUnmetGoal()) {
                        this.openPrompt(true);
                        break;
                    }
                    final ShopScreen shopScreen = ShopScreen.getInstance();
                    shopScreen.open(this, null);
                    this.onStatePushed(shopScreen);
                }
                break;
            }
            case 4: {
                NameTable.instance.playClick();
                this.openQuest(this.findQuestAt(this.currentNode));
                break;
            }
            case 5: {
                NameTable.instance.playClick();
                this.markDirty();
                // Trips longer than 160 pixels cost two extra days, which also makes
                // visitQuestIfNeeded react on arrival.
                if (distance(this.currentNode, this.targetNode) > 160) {
                    this.day += 2;
                }
                this.moveToNode(this.targetNode);
                break;
            }
            case 6: {
                NameTable.instance.playClick();
                this.moveToNode(this.targetNode);
                break;
            }
            case 7: {
                NameTable.instance.playClick();
                this.openShop(this.findShop(this.currentNode));
                break;
            }
            case 8: {
                NameTable.instance.playClick();
                this.visitFortune(this.findFortuneTeller(this.currentNode));
                break;
            }
            case 9: {
                NameTable.instance.playClick();
                this.cycleHighlights(false);
                break;
            }
            // Id 11 is the choice panel closing. With no options gathered it was a plain message
            // and the script simply resumes; otherwise the chosen option's children replace the
            // pending script.
            case 11: {
                this.showHud();
                if (this.choiceCount == 0) {
                    this.processQueue();
                    break;
                }
                final int selection = this.choicePanel.getSelectedOption();
                this.queueActions(this.choices[selection].children, false);
                break;
            }
            case 12: {
                NameTable.instance.playClick();
                this.engage((Link) this.currentNode);
                break;
            }
            case 13: {
                NameTable.instance.playClick();
                this.closeResults();
                break;
            }
            case 14: {
                NameTable.instance.playClick();
                this.cycleHighlights(true);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final int compare(final Object o, final Object o2) {
        final EntityDef entityDef = (EntityDef) o;
        final EntityDef entityDef2 = (EntityDef) o2;
        final int n = this.focusX >> 16;
        final int n2 = this.focusY >> 16;
        final int n3 = entityDef.x - n;
        final int n4 = entityDef.y - n2;
        final int n5 = n3 * n3 + n4 * n4;
        final int n6 = entityDef2.x - n;
        final int n7 = entityDef2.y - n2;
        final int n8 = n6 * n6 + n7 * n7;
        int n9;
        if (n5 == 0) {
            n9 = Integer.MAX_VALUE;
        }
        else {
            n9 = n5;
        }
        int n10;
        if (n8 == 0) {
            n10 = Integer.MAX_VALUE;
        }
        else {
            n10 = n8;
        }
        return n9 - n10;
    }

    /**
     * Steps the camera and selection through a list of interesting nodes, wrapping around. With
     * three nodes the steps visit indexes 0, 1, 2 and then 0 again.
     */
    private void cycleHighlights(final boolean b) {
        // The list is rebuilt only when tourIndex is -1, which selecting a node, arriving,
        // entering the map or accepting a quest sets.
        if (this.tourIndex == -1) {
            this.highlightNodes.clear();
            final Quest quest = (Quest) this.activeQuests.peekOrNull();
            if (quest != null) {
                // With an active quest, the list is the last active quest's task targets whose
                // task flag is set, in task order, and its title becomes the tour label.
                final Target[] steps = quest.getTasks();
                for (int i = 0; i < steps.length; ++i) {
                    final EntityDef target = steps[i].getObject();
                    if (target != null && quest.hasTaskFlag(i)) {
                        this.highlightNodes.push(target);
                    }
                }
                this.tourLabel = quest.getTitle();
            }
            else {
                // Without an active quest, the list is the distinct quest givers of visited
                // quests, sorted nearest first by compare, with no label.
                for (int a2 = this.visitedQuests.size(), j = 0; j < a2; ++j) {
                    final EntityDef giver = ((Quest) this.visitedQuests.get(j)).getTarget();
                    if (giver != null && !this.highlightNodes.contains(giver)) {
                        this.highlightNodes.push(giver);
                    }
                }
                this.highlightNodes.sort(this);
                this.tourLabel = null;
            }
            this.tourIndex = 0;
        }
        final int a3 = this.highlightNodes.size();
        if (this.tourIndex < a3) {
            final EntityDef entityDef = (EntityDef) this.highlightNodes.get(this.tourIndex);
            if (entityDef == null) {
                return;
            }
            this.tourIndex = (this.tourIndex + 1) % a3;
            // If a Link sits on the highlighted node's coordinates, the Link is selected instead,
            // so the buttons offer the fight there.
            final EntityDef nodeAt = this.findNodeAt(entityDef.x, entityDef.y);
            this.targetNode = ((nodeAt != null) ? nodeAt : entityDef);
            if (b && this.tourLabel != null) {
                this.messageBox.addText(this.tourLabel, -1);
            }
            this.centerOn(this.targetNode);
            this.showNode(this.targetNode);
            this.updateButtons();
        }
    }

    @Override
    public final void update() {
        ++this.frameCounter;
        this.stage.update();
        switch (this.phase) {
            case 3: {
                ++this.travelStep;
                final int min = Math.min(this.travelStep, this.travelSteps);
                final EntityDef fromNode = this.fromNode;
                final EntityDef toNode = this.toNode;
                // Focus and camera move linearly over travelSteps steps. travelStep is clamped, so
                // the frame after the last step keeps the destination position while arrival is
                // detected.
                this.focusX = (int) MathUtil.interpolate((long) (fromNode.x << 16), (long) (toNode.x << 16), (long) min, (long) this.travelSteps);
                this.focusY = (int) MathUtil.interpolate((long) (fromNode.y << 16), (long) (toNode.y << 16), (long) min, (long) this.travelSteps);
                final int clampToRange = MathUtil.clampToRange((toNode.x << 16) - this.viewWidth / 2, 0, this.maxScrollX);
                final int clampToRange2 = mojo.FixedMath.toCell(MathUtil.clampToRange((toNode.y << 16) - this.viewHeight / 3, 0, this.maxScrollY));
                this.camX = (int) MathUtil.interpolate((long) this.travelStartX, (long) clampToRange, (long) min, (long) this.travelSteps);
                this.camY = (int) MathUtil.interpolate((long) this.travelStartY, (long) clampToRange2, (long) min, (long) this.travelSteps);
                // A revealed, undefeated Link within 23 pixels of the moving player (squared
                // distance under 529) interrupts the trip, unless it is the destination or shares
                // either coordinate with the starting node; the player then stops at it and combat
                // starts.
                if (!this.retreating) {
                    final int n = this.focusX >> 16;
                    final int n2 = this.focusY >> 16;
                    Link hit = null;
                    for (int i = this.mapNodes.size(), j = 0; j < i; ++j) {
                        final Link link = (Link) this.mapNodes.get(j);
                        if (link.revealed) {
                            final int n3 = n - link.x;
                            final int n4 = n2 - link.y;
                            if (n3 * n3 + n4 * n4 < 529) {
                                hit = link;
                                break;
                            }
                        }
                    }
                    if (hit != null && hit.x != fromNode.x && hit.y != fromNode.y && hit != toNode && !hit.isDefeated()) {
                        this.phase = 2;
                        this.currentNode = hit;
                        hit.setRoute(toNode, fromNode);
                        this.enterCombat(hit);
                        break;
                    }
                }
                // travelStep runs from 0 to travelSteps, and arrival happens on the following
                // frame. With 3 steps, the player arrives on the fifth update after travelTo.
                if (this.travelStep > this.travelSteps) {
                    this.phase = 2;
                    this.currentNode = toNode;
                    this.arrive();
                }
                break;
            }
            default: {
                // Outside travel, the camera drifts by velocity and friction reduces each axis by
                // at most 32768 per frame.
                this.camX = MathUtil.clampToRange(this.camX - this.velocityX, 0, this.maxScrollX);
                this.camY = MathUtil.clampToRange(this.camY - this.velocityY, 0, this.maxScrollY);
                this.velocityX += MathUtil.clampToRange(-this.velocityX, -32768, 32768);
                this.velocityY += MathUtil.clampToRange(-this.velocityY, -32768, 32768);
                break;
            }
        }
        int pending = IdPool.get(this.pendingCount);
        // Pending experience is paid out while results are not on screen, at most one sixty-fourth
        // of the current level span per frame. With a span of 6400 that is 100 per frame, and each
        // successful tryLevelUp grants a skill point.
        if (this.phase != 1 && pending > 0) {
            final int min2 = Math.min(pending, (this.playerStats.nextThreshold - this.playerStats.threshold) / 64);
            if (this.playerStats.tryLevelUp(min2)) {
                this.playerStats.addSkillPoint(1);
                AnimationSet.play(1191);
            }
            pending -= min2;
            IdPool.set(this.pendingCount, pending);
        }
        // Autosaves only when idle on the map, with no experience pending and no pushed screen.
        // The state is encoded every time, but NameTable.persist runs only if more than 9000
        // GameScreen.frameCount units have passed since the last call.
        if (this.dirty && this.phase == 2 && pending == 0 && !this.suspended) {
            this.dirty = false;
            this.saveState();
            if (mojo.GameScreen.frameCount - this.lastSaveTick > 9000) {
                this.lastSaveTick = mojo.GameScreen.frameCount;
                NameTable.persist();
            }
        }
    }

    public final EntityDef getCurrentNode() {
        return this.currentNode;
    }

    /**
     * Returns -1 when the node is off-screen or not revealed, otherwise the squared distance in
     * screen pixels between the node and the tap.
     */
    private int scoreNode(final EntityDef entityDef, final int n, final int n2) {
        final int n3 = entityDef.x - (this.camX >> 16);
        final int n4 = entityDef.y - (this.camY >> 16);
        if (!Transforms.inRange(n3, n4, 0, 0, this.screenWidth, this.screenHeight)) {
            return -1;
        }
        if (entityDef.revealed) {
            final int n5 = n3 - n;
            final int n6 = n4 - n2;
            return n5 * n5 + n6 * n6;
        }
        return -1;
    }

    /**
     * Puts the node in the horizontal middle of the view and a third of the way down, clamped to
     * the scroll limits; a node at x 100 in an 800-pixel view therefore leaves camX at 0.
     */
    private void centerOn(final EntityDef entityDef) {
        this.camX = MathUtil.clampToRange((entityDef.x << 16) - this.viewWidth / 2, 0, this.maxScrollX);
        this.camY = MathUtil.clampToRange((entityDef.y << 16) - this.viewHeight / 3, 0, this.maxScrollY);
    }

    /**
     * Does nothing for an already revealed node. Otherwise it adds one marker sprite built from
     * the first vertex of the node's sprite section and keeps its id in markerId, which type 85
     * uses to remove it.
     */
    public final void revealNode(final EntityDef entityDef) {
        if (!entityDef.revealed) {
            entityDef.revealed = true;
            final mojo.FigurePart part = mojo.FigurePart.getSection(entityDef.spriteId);
            final int frame = part.getVertexIndex(0);
            final int offset = part.getVertexData(0);
            entityDef.markerId = (short) this.markerLayer.addSprite(entityDef.x, entityDef.y, 0, -1, frame, (short) (offset >> 16), (short) (offset & 0xFFFF));
        }
    }

    /**
     * The panel is closed and re-inserted at the front of the stage's child list each time, so it
     * always shows the given node.
     */
    private void showNode(final EntityDef node) {
        this.infoPanel.close();
        this.infoPanel.setItem(node);
        this.stage.insert(0, this.infoPanel);
    }

    /**
     * Returns the map node at exactly these coordinates, or else the shared tempNode moved to
     * them.
     */
    private EntityDef nodeAt(final int n, final int n2) {
        EntityDef entityDef = null;
        for (int i = 0; i < this.nodes.length; ++i) {
            final EntityDef candidate = this.nodes[i];
            if (candidate.x == n && candidate.y == n2) {
                entityDef = candidate;
                break;
            }
        }
        if (entityDef == null) {
            this.tempNode.x = (short) n;
            this.tempNode.y = (short) n2;
            entityDef = this.tempNode;
        }
        return entityDef;
    }

    /**
     * Decides what a trip to entityDef really is, trying in order: an existing Link route from
     * here to there, a revealed Link lying on the straight path, any Link that targets the
     * destination, the destination's approachEncounter, and finally a random encounter roll. A
     * Link target is simply travelled to.
     */
    private void moveToNode(final EntityDef entityDef) {
        this.activeQuest = null;
        if (!(entityDef instanceof Link)) {
            final EntityDef currentNode = this.currentNode;
            Link link = null;
            // An existing Link from the current node to the destination is travelled to first, so
            // the fight happens on the way.
            for (int i = this.mapNodes.size(), j = 0; j < i; ++j) {
                final Link candidate = (Link) this.mapNodes.get(j);
                if (candidate.origin == currentNode && candidate.target == entityDef) {
                    link = candidate;
                    break;
                }
            }
            if (link != null) {
                link.setRoute(entityDef, this.currentNode);
                this.travelTo(link, 7);
                return;
            }
            final short o = this.currentNode.x;
            final short p3 = this.currentNode.y;
            final short o2 = entityDef.x;
            final short p4 = entityDef.y;
            final int n = o2 - o;
            final int n2 = p4 - p3;
            final int n3 = n * n + n2 * n2;
            Link link2 = null;
            for (int k = this.mapNodes.size(), n4 = 0; n4 < k; ++n4) {
                final Link link3 = (Link) this.mapNodes.get(n4);
                if (link3.revealed) {
                    final short o3 = link3.x;
                    final short p5 = link3.y;
                    if (o != o3 || p3 != p5) {
                        // Projects each revealed Link onto the straight path, with the parameter
                        // scaled to 0..1024 and clamped to the segment, then compares squared
                        // distance with 529. From (0,0) to (100,0), a Link at (50,10) projects to
                        // 512, the nearest point is (50,0), and 100 < 529 selects it; update then
                        // stops the player there.
                        final int clampToRange = Math.max(0, Math.min(1024, (int) (((o3 - o) * n + (p5 - p3) * n2) * 1024L / n3)));
                        final int n5 = n * clampToRange / 1024 + o - o3;
                        final int n6 = clampToRange * n2 / 1024 + p3 - p5;
                        if (n5 * n5 + n6 * n6 < 529) {
                            link2 = link3;
                            break;
                        }
                    }
                }
            }
            if (link2 != null) {
                link2.setRoute(entityDef, this.currentNode);
                this.travelTo(entityDef, 7);
                return;
            }
            // A Link already aimed at the destination from elsewhere makes a new Link on this
            // route with the same encounter, or a freshly picked random event when that Link is
            // random.
            Link link4 = null;
            for (int n7 = this.mapNodes.size(), n8 = 0; n8 < n7; ++n8) {
                final Link candidate = (Link) this.mapNodes.get(n8);
                if (candidate.target == entityDef) {
                    link4 = candidate;
                    break;
                }
            }
            if (link4 != null) {
                ActionTrigger encounter;
                if (!link4.isRandom()) {
                    encounter = link4.getEncounter();
                }
                else {
                    encounter = this.pickEvent(this.playerStats.getLevelIndex());
                }
                this.travelTo(this.spawnNode(false, true, this.currentNode, entityDef, encounter), 7);
                return;
            }
            if (entityDef.approachEncounter != null) {
                this.travelTo(this.spawnNode(false, true, this.currentNode, entityDef, entityDef.approachEncounter), 7);
                return;
            }
            // Legs under 160 pixels have no random chance, but the destination's encounterBonus
            // still applies. With baseChance 10, chanceScale 20, distanceScale 400, a 400-pixel
            // trip and bonus 5, the chance is 35; the bonus is spent only when the roll hits.
            final int distance = distance(this.currentNode, entityDef);
            final int clampToRange2 = MathUtil.clampToRange(this.baseChance + this.chanceScale * distance / this.distanceScale, 0, 100);
            boolean b = false;
            int n9;
            if (distance < 160) {
                n9 = 0;
            }
            else {
                n9 = clampToRange2;
            }
            final int n10 = n9 + entityDef.encounterBonus;
            if (MathUtil.randomUpTo(99) < n10) {
                entityDef.encounterBonus = 0;
                final ScaledActionTrigger pickEvent = this.pickEvent(this.playerStats.getLevelIndex());
                if (pickEvent != null) {
                    final Link spawned = this.spawnNode(false, true, this.currentNode, entityDef, pickEvent);
                    // spawnDistance records travelled at spawn time, which arrive uses to expire
                    // random links after 1500 more units of travel.
                    spawned.spawnDistance = this.travelled;
                    this.travelTo(spawned, 7);
                    b = true;
                }
            }
            if (!b) {
                this.travelTo(entityDef, 7);
            }
        }
        else {
            // A Link keeps its destination only if it was spawned during the current leg, that is
            // with spawnDistance still equal to travelled; older links forget where they led.
            final Link link5 = (Link) entityDef;
            link5.setRoute((link5.spawnDistance == this.travelled) ? link5.destination : null, this.currentNode);
            this.travelTo(entityDef, 7);
        }
    }

    /**
     * Returns null when no event covers the level. Otherwise it returns an event chosen by weight
     * among eligible ones and gives it a random label from BaseEntry 1108; the label is written
     * onto the shared event object.
     */
    private ScaledActionTrigger pickEvent(final int n) {
        if (this.eligibleEvents == null) {
            this.eventWeights = new int[this.events.length];
            this.eligibleEvents = new ScaledActionTrigger[this.events.length];
        }
        final int[] eventWeights = this.eventWeights;
        final ScaledActionTrigger[] eligibleEvents = this.eligibleEvents;
        int i = 0;
        int n2 = 0;
        int n3 = 0;
        while (i < this.events.length) {
            final ScaledActionTrigger scaledActionTrigger = this.events[i];
            // An event is eligible when the level lies in the inclusive range from its x field to
            // its speed field, with scaleValue(level) as its weight.
            if (scaledActionTrigger.x <= n && n <= scaledActionTrigger.speed) {
                final int weight = scaledActionTrigger.scaleValue(n);
                eligibleEvents[n2] = scaledActionTrigger;
                eventWeights[n2] = weight;
                n3 += weight;
                ++n2;
            }
            ++i;
        }
        if (n2 == 0) {
            return null;
        }
        final ScaledActionTrigger scaledActionTrigger2 = eligibleEvents[MathUtil.pickWeighted(eventWeights, n2, n3, 0)];
        final String[] names = ((StringArrayHolder) mojo.BaseEntry.get(1108)).values;
        scaledActionTrigger2.label = names[MathUtil.randomUpTo(names.length - 1)];
        return scaledActionTrigger2;
    }

    /**
     * Straight-line distance in map pixels, computed with the library's integer square root.
     */
    private static int distance(final EntityDef entityDef, final EntityDef entityDef2) {
        final int n = entityDef2.x - entityDef.x;
        final int n2 = entityDef2.y - entityDef.y;
        return mojo.FixedMath.sqrt(n * n + n2 * n2);
    }

    /**
     * n is map pixels per frame, with 7 for normal moves and 30 for a retreat. The trip takes
     * ceil(distance / n) steps, at least one: a 100-pixel leg at 7 takes 15 steps.
     */
    private void travelTo(final EntityDef toNode, final int n) {
        final EntityDef currentNode = this.currentNode;
        this.retreating = (n == 30);
        this.fromNode = currentNode;
        this.toNode = toNode;
        // Travelling to the current node, or to a different node at the same spot, skips the
        // animation and calls arrive directly.
        if (currentNode == toNode) {
            this.distance = 0;
            this.arrive();
            return;
        }
        final int n2 = toNode.x - currentNode.x;
        final int n3 = toNode.y - currentNode.y;
        final int distance = mojo.FixedMath.sqrt(n2 * n2 + n3 * n3);
        this.distance = distance;
        if (distance == 0) {
            this.currentNode = toNode;
            this.arrive();
            return;
        }
        this.clearPanels();
        final short o = currentNode.x;
        final short p2 = currentNode.y;
        final int n4 = this.camX >> 16;
        final int n5 = this.camY >> 16;
        // The camera re-centers on the start only when it lies more than 32 pixels outside the
        // view, where the bottom 100 pixels do not count as view.
        if (!(o - 32 <= n4 + this.screenWidth && o + 32 >= n4 && p2 - 32 <= n5 + this.screenHeight - 100 && p2 + 32 >= n5)) {
            this.centerOn(currentNode);
        }
        this.phase = 3;
        this.travelStartX = this.camX;
        this.travelStartY = this.camY;
        this.travelStep = -1;
        this.travelSteps = Math.max((distance + n - 1) / n, 1);
        this.velocityX = 0;
        this.velocityY = 0;
    }

    /**
     * Removes every Link sharing this Link's encounter, including the Link itself. The list is
     * walked backwards so removals do not skip entries, and onCleared runs after all copies are
     * gone.
     */
    private void removeRoutesTo(final Link link) {
        final ActionTrigger encounter = link.getEncounter();
        for (int i = this.mapNodes.size() - 1; i >= 0; --i) {
            final Link link2 = (Link) this.mapNodes.get(i);
            if (link2.getEncounter() == encounter) {
                this.mapNodes.remove(link2);
                link2.release();
            }
        }
        link.onCleared();
    }

    /**
     * Settles the player after a trip: drops stale links, starts a fight or engages when standing
     * on a Link, counts long legs, fires any arrival encounter, and finally checks quests and
     * possibly opens the place.
     */
    private void arrive() {
        this.tourIndex = -1;
        boolean b = false;
        // Defeated links and random links aimed at this node are released; if the player stood on
        // one, the position falls back to the node under the focus point.
        for (int i = this.mapNodes.size() - 1; i >= 0; --i) {
            final Link link = (Link) this.mapNodes.get(i);
            if (link.isDefeated() || (link.isRandom() && link.target == this.currentNode)) {
                this.mapNodes.remove(link);
                b |= (this.currentNode == link);
                link.release();
            }
        }
        if (b) {
            this.currentNode = this.nodeAt(this.focusX >> 16, this.focusY >> 16);
        }
        // An unrevealed Link shows the encounter panel first; a revealed one, unless the player is
        // retreating, goes straight into the fight.
        if (this.currentNode instanceof Link) {
            final Link link2 = (Link) this.currentNode;
            if (link2.isDefeated()) {
                this.currentNode = this.nodeAt(this.focusX >> 16, this.focusY >> 16);
            }
            else {
                if (!link2.revealed) {
                    this.enterCombat(link2);
                    return;
                }
                if (!this.retreating) {
                    this.engage(link2);
                    return;
                }
            }
        }
        if (this.targetNode == null) {
            this.targetNode = this.currentNode;
        }
        this.showNode(this.targetNode);
        this.updateButtons();
        if (this.retreating) {
            return;
        }
        // Only legs over 160 pixels add to travelled, and random links spawned more than 1500
        // units of travel ago then expire.
        if (this.distance > 160) {
            this.travelled += this.distance;
            boolean b2 = false;
            for (int j = this.mapNodes.size() - 1; j >= 0; --j) {
                final Link link3 = (Link) this.mapNodes.get(j);
                if (link3.isRandom() && link3.spawnDistance + 1500 < this.travelled) {
                    this.mapNodes.remove(link3);
                    b2 |= (this.currentNode == link3);
                    link3.release();
                }
            }
            if (b2) {
                this.currentNode = this.nodeAt(this.focusX >> 16, this.focusY >> 16);
            }
        }
        // An arrival encounter on the node turns the node into a fight: a hidden Link is spawned
        // on the node itself and combat starts instead of the quest checks.
        if (this.currentNode.arrivalEncounter != null) {
            this.currentNode = this.spawnNode(false, false, this.fromNode, this.currentNode, this.currentNode.arrivalEncounter);
            ((Link) this.currentNode).setRoute(this.toNode, this.currentNode);
            this.enterCombat((Link) this.currentNode);
            return;
        }
        this.checkQuestCompletion();
        if (this.phase == 2) {
            this.visitQuestIfNeeded();
        }
    }

    private Link findNodeAt(final int n, final int n2) {
        for (int i = this.mapNodes.size(), j = 0; j < i; ++j) {
            final Link link = (Link) this.mapNodes.get(j);
            if (link.x == n && link.y == n2) {
                return link;
            }
        }
        return null;
    }

    /**
     * Links are pooled, so every field a Link needs must be set by the caller; spawnNode and
     * loadState do that.
     */
    private static Link createNode() {
        final Link link = LinkPool.obtain();
        link.title = "";
        link.spriteId = 1020;
        return link;
    }

    /**
     * When b is set, the Link is placed two thirds of the way from entityDef to entityDef2, so a
     * trip from (0,0) to (90,30) meets it at (60,20); otherwise it sits on entityDef2.
     */
    private Link spawnNode(final boolean revealed, final boolean b, final EntityDef entityDef, final EntityDef entityDef2, final ActionTrigger encounter) {
        int n = entityDef2.x;
        int n2 = entityDef2.y;
        if (b) {
            n = MathUtil.interpolate(entityDef.x, entityDef2.x, 2, 3);
            n2 = MathUtil.interpolate(entityDef.y, entityDef2.y, 2, 3);
        }
        final Link node = createNode();
        node.x = (short) n;
        node.y = (short) n2;
        node.revealed = revealed;
        node.retries = 0;
        node.init(entityDef, entityDef2, encounter);
        node.refresh();
        this.mapNodes.push(node);
        return node;
    }

    /**
     * Callers set currentNode to this Link first, because accepting the panel (id 12) engages
     * currentNode. Showing the panel also reveals the Link.
     */
    private void enterCombat(final Link link) {
        this.hideHud();
        this.clearPanels();
        this.encounterPanel.close();
        this.encounterPanel.setMessage(link.subtitle);
        this.stage.add(this.encounterPanel);
        this.stage.setFocusedChild(this.encounterPanel);
        link.revealed = true;
        AnimationSet.play(1187);
    }

    /**
     * Opens GameScreen2 with map view 570 and report data built from the player's level only,
     * returning here afterwards.
     */
    public final void openReport() {
        this.reportData.baseValue = this.playerStats.getLevelIndex();
        this.reportData.cooldown = this.playerStats.getLevelIndex();
        this.reportData.remaining = 0;
        this.reportData.percent = 0;
        this.reportData.setup(mojo.Platform.currentTimeMillis(), null);
        GameScreen2.instance.enter(this, (MapView) mojo.BaseEntry.get(570), this.reportData);
        GameScreen2.instance.previous = this;
    }

    /**
     * Builds the fight parameters from the encounter and the player's level, prepares GameScreen2,
     * and then either asks about resting first or switches to the fight.
     */
    private void engage(final Link link) {
        this.markDirty();
        this.clearPanels();
        link.spawnDistance = this.travelled;
        final ActionTrigger encounter = link.getEncounter();
        final int level = this.playerStats.getLevelIndex();
        // Strength is read from the encounter's path table between its x and speed fields at the
        // player's level, or 0 without a table, then scaled by playerStats; percent is flagsA
        // percent of it, so strength 200 with flagsA 25 gives 50.
        final int strength = this.playerStats.scale(encounter.path != null && encounter.path.length != 0 ? MathUtil.interpolateTable(encounter.path, encounter.x, encounter.speed, level) : 0);
        final int max = Math.max(this.playerStats.getLevelValue() + level + encounter.flagsB, 0);
        final int n = encounter.flagsA * strength / 100;
        this.reportData.baseValue = level;
        this.reportData.cooldown = max;
        this.reportData.remaining = strength;
        this.reportData.percent = n;
        this.reportData.setup(link.seed, link.modifiers);
        this.reportData.scaleReward();
        GameScreen2.instance.restart(this, encounter.spriteSet, this.reportData);
        // The rest popup only defers the switch; onEvent later sends the player either to the
        // store or into the already prepared fight.
        if (this.canRest()) {
            this.restPopup = new ConfirmDialog2(StringArrayHolder.getValues(1249), this);
            this.restPopup.addListener(this);
            this.onStatePushed(this.restPopup);
        }
        else {
            mojo.GameScreen.instance.setState(GameScreen2.instance);
        }
    }

    /**
     * True only at tier 0 from level 10 on. It gates the rest popup in engage and, in updateHud,
     * zeroes score and experience.
     */
    private boolean canRest() {
        final int tier = IdPool.get(this.tierState);
        final int level = this.playerStats.getLevelIndex();
        return tier == 0 && level >= 10;
    }

    /**
     * In GameScreen2 mode 1, only a win on day 1 with exactly 1000 gold pays out gold, and nothing
     * else changes. Otherwise the results are tallied and shown in phase 1.
     */
    @Override
    public final void updateHud(final boolean b, final boolean won, int score, int gold, int experience) {
        if (GameScreen2.mode == 1) {
            final boolean firstDay = this.day == 1 && this.playerStats.getCredit() == 1000;
            if (won && firstDay) {
                this.goldTotal += gold;
                this.playerStats.addCredit(gold);
                this.markDirty();
            }
            if (won) {
                AnimationSet.play(1193);
            }
            return;
        }
        this.hideHud();
        this.clearPanels();
        final ResultData result = GameScreen2.result;
        final int defeated = result.enemiesDefeated;
        this.goldTotal += gold;
        this.killCount += defeated;
        if (result.introCleared) {
            this.flags |= 0x1;
        }
        if (result.tutorialCleared) {
            this.flags |= 0x2;
        }
        this.playerStats.addEnemiesDefeated(defeated);
        // The level changes by 1 on a win, by 0 on a non-win with b set, and by -2 otherwise.
        final int outcome = won ? 1 : b ? 0 : -2;
        this.playerStats.changeLevel(outcome);
        if (won) {
            this.playerStats.addVictory();
            ++this.streak;
            this.day += 11;
            AnimationSet.play(1193);
        }
        else {
            // A loss keeps a tenth of the score and a fifth of the experience, drops all gold and
            // costs 4 days instead of the 11 a win advances; a 500 score and 100 experience become
            // 50 and 20.
            this.playerStats.addLoss();
            score /= 10;
            experience /= 5;
            this.streak = 0;
            this.day += 4;
            AnimationSet.play(1186);
            gold = 0;
        }
        // While canRest holds, fights yield no score or experience, though gold still counts.
        if (this.canRest()) {
            experience = 0;
            score = 0;
        }
        this.phase = 1;
        this.won = won;
        // update pays this experience out once the phase leaves 1.
        IdPool.set(this.pendingCount, experience);
        this.scoreBoard.setResult(won);
        this.playerStats.setTimer(score);
        this.playerStats.addCredit(gold);
        final mojo.TextBuffer t = Transforms.cache;
        t.clear();
        t.appendChar('+');
        mojo.NumberUtil.appendInt(t, score);
        this.scoreBoard.addRow(this.localize("SCORE"), -2031700, t, -2031700);
        // After a loss gold is 0, so the gold row still appears as "+0".
        if (gold >= 0) {
            t.clear();
            t.appendChar('+');
            mojo.NumberUtil.appendInt(t, gold);
            this.scoreBoard.addRow(this.localize("GOLD COLLECTED"), -79296, t, -79296);
        }
        t.clear();
        t.appendChar('+');
        mojo.NumberUtil.appendInt(t, experience);
        this.scoreBoard.addRow(this.localize("EXPERIENCE GAINED"), -1, t, -1);
        this.clearPanels();
        this.scoreBoard.refresh();
        this.scoreBoard.layout();
        this.stage.add(this.scoreBoard);
        this.stage.setFocusedChild(this.scoreBoard);
        this.messageBox.reset();
        this.messageBox.setVisible(false);
        this.markDirty();
    }

    /**
     * Leaves the results view. For a fight on a Link, a win continues the trip, a loss tied to a
     * defeat quest restarts the story, and any other loss retreats to the Link's origin.
     */
    private void closeResults() {
        this.needsRedraw = true;
        this.scoreBoard.refresh();
        this.phase = 2;
        this.showHud();
        this.messageBox.setVisible(true);
        if (!(this.currentNode instanceof Link)) {
            return;
        }
        final Link link = (Link) this.currentNode;
        final ActionTrigger encounter = link.getEncounter();
        // On a win the leg counts toward travelled, all links of this encounter are removed, and
        // travel continues to the stored destination or the node under the Link.
        if (this.won) {
            this.travelled += this.distance;
            this.removeRoutesTo(link);
            this.targetNode = null;
            final EntityDef destination = link.destination;
            this.travelTo(destination == null ? this.nodeAt(this.currentNode.x, this.currentNode.y) : destination, 7);
        }
        else if (encounter.linkedQuest != null && !this.activeQuests.isEmpty()) {
            // A loss with a defeat quest restarts the story. The first active quest is reset and
            // dropped, and linkedQuest is advanced and opened from the link's origin.
            this.currentNode = link.origin;
            this.targetNode = this.currentNode;
            this.removeRoutesTo(link);
            final Quest quest = (Quest) this.activeQuests.first();
            quest.reset();
            this.activeQuests.removeSwap(quest);
            this.visitedQuests.removeSwap(quest);
            this.applyQuestStep(encounter.linkedQuest, null);
            this.openQuest(encounter.linkedQuest);
        }
        else {
            // The Link stays selected after a loss; every eighth loss resets its retry counter and
            // refreshes it. Retreating uses speed 30, which disables interception and engagement
            // on arrival.
            this.targetNode = link;
            if (++link.retries >= 8) {
                link.retries = 0;
                link.refresh();
            }
            if (link.origin != link) {
                this.travelTo(link.origin, 30);
                return;
            }
            this.showNode(this.targetNode);
            this.updateButtons();
        }
    }

    @Override
    public final void openSkills() {
        this.clearPanels();
        final SkillsScreen skillsScreen = SkillsScreen.getInstance();
        skillsScreen.open(this);
        this.onStatePushed(skillsScreen);
    }

    /**
     * The stock is re-picked only after the shop's restock day has passed, then fixed for 12 days:
     * on day 14 with restockDay 0 it refreshes and sets restockDay to 26.
     */
    private void openShop(final Dialogue shop) {
        this.clearPanels();
        if (this.day > shop.restockDay) {
            shop.restockDay = this.day + 12;
            shop.stockPicker.pickTiles(this.playerStats, 1, shop.flags);
        }
        final ShopScreen shopScreen = ShopScreen.getInstance();
        shopScreen.open(this, shop);
        this.onStatePushed(shopScreen);
    }

    /**
     * Runs the fortune teller's reward script; questStarting makes the end of the script refresh
     * the map and possibly open the next place.
     */
    private void visitFortune(final Stage fortuneTeller) {
        this.clearPanels();
        this.questStarting = true;
        this.queueActions(fortuneTeller.rewards, false);
    }

    /**
     * Opens the select screen with caption 1258 when b is set and 1257 otherwise, under title
     * 1256.
     */
    private void openPrompt(final boolean b) {
        this.clearPanels();
        final SelectScreen storeScreen = SelectScreen.getInstance();
        storeScreen.open(this, Caption.getText(b ? 1258 : 1257), Caption.getText(1256));
        this.onStatePushed(storeScreen);
    }

    @Override
    public final void onStatePushed(final mojo.Screen state) {
        this.messageBox.setVisible(false);
        this.suspended = true;
        state.previous = this;
        state.setActive(true);
        mojo.GameScreen.instance.setState(state);
    }

    @Override
    public final void onStatePopped(final mojo.Screen state) {
        this.messageBox.setVisible(true);
        this.suspended = false;
        state.setActive(false);
        mojo.GameScreen.instance.setState(current);
        // Closing the select screen at tier 0 from level 6 on pushes the confirmation popup
        // instead of resuming.
        if (state == SelectScreen.getInstance()) {
            final int tier = IdPool.get(this.tierState);
            final int level = this.playerStats.getLevelIndex();
            if (tier == 0 && level >= 6) {
                this.confirmPopup = new ConfirmDialog2(StringArrayHolder.getValues(1259), this);
                this.confirmPopup.setTitle2(Caption.getText(1260));
                this.confirmPopup.addListener(this);
                this.onStatePushed(this.confirmPopup);
                return;
            }
        }
        if (!this.isQueueIdle()) {
            this.processQueue();
        }
        else if (this.targetNode != null) {
            this.showNode(this.targetNode);
            this.updateButtons();
        }
    }

    /**
     * Runs the quest's requirement script, which may offer choices and accept the quest.
     */
    private void openQuest(final Quest quest) {
        this.markDirty();
        this.infoPanel.close();
        this.runQuestScript(quest, quest.getRequirements());
    }

    /**
     * Reacts at most once per change of day: on a day the player has already been handled,
     * arriving does not reopen the place. A quest here wins over a shop, and a shop over a fortune
     * teller.
     */
    private void visitQuestIfNeeded() {
        if (this.lastDay == this.day) {
            return;
        }
        this.lastDay = this.day;
        final Quest quest = this.findQuestAt(this.currentNode);
        if (quest != null) {
            // A quest opens by itself only when it is visible, available, not the quest just
            // worked on, and no quest is active.
            if (quest != this.activeQuest && quest.isVisible() && quest.isAvailable() && this.activeQuests.isEmpty()) {
                this.openQuest(quest);
            }
        }
        else {
            final Dialogue shop = this.findShop(this.currentNode);
            if (shop != null) {
                this.openShop(shop);
            }
            else {
                final Stage fortuneTeller = this.findFortuneTeller(this.currentNode);
                if (fortuneTeller != null) {
                    this.visitFortune(fortuneTeller);
                }
            }
        }
    }

    /**
     * All active quests update their tasks, then at most one completed quest, the last one found,
     * is removed and runs its alternatives script.
     */
    private void checkQuestCompletion() {
        final int count = this.activeQuests.size();
        for (int i = 0; i < count; ++i) {
            ((Quest) this.activeQuests.get(i)).updateTasks();
        }
        for (int j = count - 1; j >= 0; --j) {
            final Quest quest = (Quest) this.activeQuests.get(j);
            if (quest.isCompleted()) {
                this.activeQuests.remove(quest);
                this.runQuestScript(quest, quest.getAlternatives());
                break;
            }
        }
    }

    private void clearQuestState() {
        this.activeQuest = null;
        this.queueRunning = false;
        this.questStarting = false;
        this.questQueue.clear();
        this.actionQueue.clear();
    }

    private void runQuestScript(final Quest quest, final Requirements script) {
        this.activeQuest = quest;
        this.questStarting = true;
        this.queueActions(script.entries, false);
    }

    /**
     * Nested lists run before the interrupted list, which goes onto questQueue and resumes after
     * them. A non-nested call discards everything pending and replaces it. Inside a running loop
     * nothing is started here; the loop picks up the new list itself.
     */
    private void queueActions(final Trigger[] actions, final boolean nested) {
        this.phase = 4;
        if (nested) {
            this.questQueue.push(this.actionQueue);
            this.actionQueue = new ObjectList(actions.length);
            this.actionQueue.addAll(actions, 0, actions.length);
        }
        else {
            this.questQueue.clear();
            this.actionQueue.clear();
            this.actionQueue.addAll(actions, 0, actions.length);
        }
        if (!this.queueRunning) {
            this.processQueue();
        }
    }

    /**
     * Idle means the phase is not 4 and both the current and saved action lists are empty.
     */
    private boolean isQueueIdle() {
        return this.phase != 4 && this.actionQueue.isEmpty() && this.questQueue.isEmpty();
    }

    /**
     * Pops and executes Trigger actions until the script ends or an action has to wait for the
     * player, which leaves next false and stops the loop with the remaining actions kept for
     * later.
     */
    private void processQueue() {
        this.queueRunning = true;
        while (true) {
            final Trigger action = (Trigger) this.actionQueue.pop();
            // When the current list runs dry, the list a nested script interrupted is resumed;
            // only when none is left does the script end and phase return to 2.
            if (action == null) {
                final ObjectList outer = (ObjectList) this.questQueue.pop();
                if (outer != null) {
                    this.actionQueue = outer;
                    continue;
                }
                this.phase = 2;
                // The follow-up can queue new actions, for example through visitQuestIfNeeded, and
                // the loop then continues with them instead of stopping.
                if (this.questStarting) {
                    if (this.currentNode instanceof Link && !((Link) this.currentNode).isDefeated()) {
                        this.enterCombat((Link) this.currentNode);
                    }
                    else {
                        if (this.targetNode != null) {
                            this.showNode(this.targetNode);
                            this.updateButtons();
                        }
                        this.visitQuestIfNeeded();
                    }
                }
                if (!this.isQueueIdle()) {
                    continue;
                }
                break;
            }
            boolean next;
            switch (action.type) {
                // A prompt collects the consecutive type 74 entries at the end of actionQueue as
                // its options, shows them in the choice panel and pauses the script. Those entries
                // are later popped and skipped as type 74.
                case 73: {
                    final RangeTrigger prompt = (RangeTrigger) action;
                    this.clearPanels();
                    int i = this.actionQueue.size() - 1;
                    int count = 0;
                    while (i >= 0) {
                        final Trigger option = (Trigger) this.actionQueue.get(i);
                        if (option.type != 74) {
                            break;
                        }
                        this.choices[count] = (GroupedTrigger) option;
                        --i;
                        ++count;
                    }
                    this.choiceCount = count;
                    this.choicePanel.setup(prompt.name, prompt.index, prompt.value, prompt.extra, this.choices, this.choiceCount);
                    this.stage.add(this.choicePanel);
                    this.stage.setFocusedChild(this.choicePanel);
                    this.hideHud();
                    next = false;
                    break;
                }
                case 74:
                    next = true;
                    break;
                // A chain either finishes the current quest and starts and opens the next one, or,
                // with no next quest, replaces the pending script with its fallback step.
                case 75: {
                    final QuestStepTrigger chain = (QuestStepTrigger) action;
                    final Quest nextQuest = chain.quest;
                    if (nextQuest != null) {
                        this.activeQuest.finish();
                        this.activeQuests.removeSwap(this.activeQuest);
                        this.visitedQuests.removeSwap(this.activeQuest);
                        this.applyQuestStep(nextQuest, null);
                        this.openQuest(nextQuest);
                    }
                    else {
                        final GroupedTrigger fallback = chain.step;
                        if (fallback != null) {
                            this.queueActions(fallback.children, false);
                        }
                    }
                    next = true;
                    break;
                }
                case 76: {
                    final int selection = this.choicePanel.getSelectedOption();
                    this.queueActions(this.choices[selection].children, false);
                    next = true;
                    break;
                }
                case 77: {
                    final QuestTrigger accept = (QuestTrigger) action;
                    this.acceptQuest(accept.quest != null ? accept.quest : this.activeQuest);
                    next = true;
                    break;
                }
                case 78:
                    this.activeQuest.finish();
                    this.activeQuests.removeSwap(this.activeQuest);
                    this.visitedQuests.removeSwap(this.activeQuest);
                    next = true;
                    break;
                case 79: {
                    final MaskedRangeTrigger reward = (MaskedRangeTrigger) action;
                    // getMin is the gold change, which may be negative, and getMax the experience;
                    // each nonzero amount prints its own message line.
                    final int gold = reward.getMin();
                    final int experience = reward.getMax();
                    this.playerStats.addCredit(gold);
                    // Experience is not added directly. It goes into pendingCount, and update pays
                    // it out gradually.
                    IdPool.add(this.pendingCount, experience);
                    if (gold > 0) {
                        final String template = this.localize("You got $1 gold coins.");
                        final mojo.TextBuffer t = Transforms.cache;
                        t.clear();
                        t.replace(template, "$1", String.valueOf(gold));
                        this.messageBox.addImage(t, -79296);
                    }
                    if (gold < 0) {
                        final String template = this.localize("You paid $1 gold coins.");
                        final mojo.TextBuffer t = Transforms.cache;
                        t.clear();
                        t.replace(template, "$1", String.valueOf(-gold));
                        this.messageBox.addImage(t, -79296);
                    }
                    if (experience > 0) {
                        final String template = this.localize("You have gained $1 experience points.");
                        final mojo.TextBuffer t = Transforms.cache;
                        t.clear();
                        t.replace(template, "$1", String.valueOf(experience));
                        this.messageBox.addImage(t, -1);
                    }
                    next = true;
                    break;
                }
                case 80: {
                    final String text = ((TextTrigger) action).text;
                    this.messageBox.addText(text, -1);
                    next = true;
                    break;
                }
                // Type 82 sets an arrival encounter and type 81 an approach encounter on the given
                // node, or on the current node when none is given.
                case 81:
                case 82: {
                    final ActionTrigger encounter = (ActionTrigger) action;
                    EntityDef node;
                    if (encounter.entity == null) {
                        node = this.currentNode;
                    }
                    else {
                        node = encounter.entity;
                    }
                    if (encounter.type == 82) {
                        node.arrivalEncounter = encounter;
                    }
                    else if (encounter.type == 81) {
                        node.approachEncounter = encounter;
                    }
                    // An arrival encounter on the current node takes effect at once: a revealed
                    // Link is spawned on the spot and becomes the current node.
                    if (node == this.currentNode && encounter.type == 82) {
                        final Link link = this.spawnNode(true, false, this.currentNode, this.currentNode, encounter);
                        link.setRoute(node, this.currentNode);
                        this.currentNode = link;
                    }
                    next = true;
                    break;
                }
                // Picks one of the listed nodes at random, gives it a random event as arrival
                // encounter and makes it the first task target of the current quest.
                case 83: {
                    final ShortArrayTrigger randomTarget = (ShortArrayTrigger) action;
                    final int index = MathUtil.randomUpTo(randomTarget.values.length - 1);
                    final EntityDef node = (EntityDef) mojo.BaseEntry.get(randomTarget.values[index]);
                    node.arrivalEncounter = this.pickEvent(this.playerStats.getLevelIndex());
                    ((ObjectTarget) this.activeQuest.getTasks()[0]).object = node;
                    next = true;
                    break;
                }
                // Without a quest it only reveals the item node; with one it starts that quest at
                // the item node.
                case 84: {
                    final QuestItemTrigger progress = (QuestItemTrigger) action;
                    final Quest quest = progress.quest;
                    if (quest == null) {
                        this.revealNode(progress.item);
                    }
                    else {
                        this.applyQuestStep(quest, progress.item);
                    }
                    next = true;
                    break;
                }
                // Hides the node and removes its marker sprite, and withdraws any offered quest
                // whose target it is.
                case 85: {
                    final ItemTrigger removal = (ItemTrigger) action;
                    final EntityDef node = removal.item;
                    if (node.revealed) {
                        node.revealed = false;
                        this.markerLayer.removeSprite(node.markerId);
                    }
                    final Quest quest = this.findQuestAt(removal.item);
                    if (quest != null) {
                        this.visitedQuests.remove(quest);
                    }
                    next = true;
                    break;
                }
                // Grants a skill point and pauses the script behind the prompt; closing the prompt
                // resumes it through onStatePopped.
                case 86:
                    this.playerStats.addSkillPoint(1);
                    this.openPrompt(false);
                    next = false;
                    break;
                // Launching a screen pauses the script in phase 5, so onEnter resumes it when this
                // scene returns. Count 10 hands MainMenuScreen to the launcher instead of this
                // scene.
                case 87: {
                    final CountTrigger screenAction = (CountTrigger) action;
                    // Phase 5 tells onEnter to resume the queue when this scene is shown again.
                    this.phase = 5;
                    final mojo.Screen target = screenAction.count == 10 ? MainMenuScreen.instance : this;
                    ScreenLauncher.launch(screenAction.count, target);
                    next = false;
                    break;
                }
                // Stores the extra encounter chance that moveToNode adds for trips to the item
                // node, until the next roll hits.
                case 88: {
                    final ItemCountTrigger chance = (ItemCountTrigger) action;
                    chance.item.encounterBonus = (byte) chance.amount;
                    next = true;
                    break;
                }
                // Runs the primary script when every condition is satisfied, otherwise the
                // secondary one, as a nested list so the rest of the current script continues
                // afterwards.
                case 89: {
                    final GroupTrigger condition = (GroupTrigger) action;
                    boolean allMet = true;
                    for (int i = 0; i < condition.conditions.length; ++i) {
                        if (!condition.conditions[i].isSatisfied()) {
                            allMet = false;
                            break;
                        }
                    }
                    final Requirements script = allMet ? condition.primary : condition.secondary;
                    if (script != null && script.entries.length != 0) {
                        this.queueActions(script.entries, true);
                    }
                    next = true;
                    break;
                }
                default:
                    next = true;
                    break;
            }
            if (!next) {
                break;
            }
        }
        this.queueRunning = false;
    }

    /**
     * Starts a quest unless it is already available or in progress; a completed quest is reset
     * first so it can run again. It is listed as visited only if it starts and is visible, and the
     * marker layer is flushed to pick up the change.
     */
    private void applyQuestStep(final Quest quest, final EntityDef entityDef) {
        if (quest.isAvailable() || quest.isInProgress()) {
            return;
        }
        if (quest.isCompleted()) {
            quest.reset();
        }
        if (!quest.start(entityDef)) {
            return;
        }
        if (quest.isVisible() && !this.visitedQuests.contains(quest)) {
            this.visitedQuests.push(quest);
        }
        this.markerLayer.flush();
    }

    /**
     * Begins the quest and moves it from the offered list to the active list, forcing the
     * highlight tour to rebuild.
     */
    private void acceptQuest(final Quest quest) {
        quest.begin();
        this.activeQuests.push(quest);
        this.visitedQuests.remove(quest);
        this.markerLayer.flush();
        this.tourIndex = -1;
        this.messageBox.addText(quest.getTitle(), -1);
    }

    /**
     * Returns the first offered quest whose target is this node, or null.
     */
    private Quest findQuestAt(final EntityDef o) {
        for (int a = this.visitedQuests.size(), i = 0; i < a; ++i) {
            final Quest quest = (Quest) this.visitedQuests.get(i);
            if (o == quest.getTarget()) {
                return quest;
            }
        }
        return null;
    }

    private Dialogue findShop(final EntityDef entityDef) {
        for (int i = 0; i < this.shops.length; ++i) {
            final Dialogue shop = this.shops[i];
            if (shop.owner == entityDef) {
                return shop;
            }
        }
        return null;
    }

    /**
     * Fortune tellers are found only while the player has an unmet goal; otherwise this always
     * returns null, which hides the button and the automatic visit.
     */
    private Stage findFortuneTeller(final EntityDef entityDef) {
        if (this.playerStats.hasUnmetGoal()) {
            for (int i = 0; i < this.fortuneTellers.length; ++i) {
                final Stage fortuneTeller = this.fortuneTellers[i];
                if (fortuneTeller.target == entityDef) {
                    return fortuneTeller;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Compares the sprite bounds with the current view, both in 16.16 units.
     */
    public final boolean isVisible(final Animation sprite) {
        final IntRect bounds = sprite.getBounds();
        final int camX = this.camX;
        final int camY = this.camY;
        return bounds.overlaps(camX, camY, (mojo.GameScreen.screenWidth << 16) + camX, (mojo.GameScreen.screenHeight << 16) + camY);
    }

    private void showHud() {
        this.menuButton.setVisible(true);
        this.infoButton.setVisible(true);
        this.xpBar.setVisible(true);
        this.messageBox.setVisible(true);
    }

    private void hideHud() {
        this.menuButton.setVisible(false);
        this.infoButton.setVisible(false);
        this.xpBar.setVisible(false);
        this.messageBox.setVisible(false);
    }

    /**
     * Hides both panels and every action button; updateButtons or showNode later show what
     * applies.
     */
    private void clearPanels() {
        this.infoPanel.close();
        this.encounterPanel.close();
        this.selectedButton = -1;
        this.showButton(this.shopButton, false);
        this.showButton(this.fortuneButton, false);
        this.showButton(this.questButton, false);
        this.showButton(this.combatButton, false);
        this.showButton(this.travelButton, false);
        this.showButton(this.nextButton, false);
    }

    /**
     * Showing attaches the widget if needed, focuses it if focusable and records its id as
     * selected; hiding also drops stage focus if the widget held it.
     */
    private void showButton(final Widget widget, final boolean b) {
        if (b) {
            if (!widget.isAttached()) {
                this.stage.add(widget);
                if (widget.isFocusable()) {
                    this.stage.setFocusedChild(widget);
                }
            }
            this.selectedButton = widget.getId();
        }
        else {
            widget.hide();
            if (widget == this.stage.getFocusedChild()) {
                this.stage.setFocusedChild(null);
            }
        }
    }

    /**
     * Draws the world shifted by the camera: background and node markers always, then, unless
     * suspended, quest markers, revealed links, the selection and the player; the HUD is drawn
     * last in screen space.
     */
    @Override
    public final void draw() {
        mojo.Gfx.translate(-this.camX, -this.camY);
        this.background.setColor(-1);
        this.background.draw(this.backgroundTransform);
        this.markerLayer.draw(0, 0);
        if (this.suspended) {
            mojo.Gfx.reset();
            return;
        }
        if (this.needsRedraw) {
            final int a = this.activeQuests.size();
            for (int i = 0; i < a; ++i) {
                ((Quest) this.activeQuests.get(i)).draw();
            }
            // While the choice panel is closed, offered quests are drawn only when none is active;
            // with an active quest only introQuest is drawn, and only while it is available.
            if (!this.choicePanel.isAttached()) {
                if (a == 0) {
                    final int a2 = this.visitedQuests.size();
                    for (int j = 0; j < a2; ++j) {
                        ((Quest) this.visitedQuests.get(j)).draw();
                    }
                }
                else {
                    final Quest quest = (Quest) mojo.BaseEntry.get(1037);
                    if (quest.isAvailable()) {
                        quest.draw();
                    }
                }
            }
            for (int a3 = this.mapNodes.size(), n = 0; n < a3; ++n) {
                final Link link = (Link) this.mapNodes.get(n);
                if (link.revealed) {
                    link.draw();
                }
            }
            if (this.targetNode != null && this.targetNode.revealed) {
                this.selectionSprite.setPosition(this.targetNode.x << 16, this.targetNode.y << 16);
                this.selectionSprite.advance();
                this.selectionSprite.update();
            }
            this.playerSprite.setPosition(this.focusX, this.focusY);
            this.playerSprite.advance();
            this.playerSprite.update();
        }
        mojo.Gfx.reset();
        this.stage.draw();
        flushThruster();
    }

    /**
     * Chooses which action buttons to show. A revealed Link as target offers combat; another node
     * offers travel; standing on the target offers quest, shop or fortune; a Link at the player's
     * spot limits the choice to passing it.
     */
    private void updateButtons() {
        boolean canFight;
        boolean canTravel;
        if (this.targetNode != null) {
            if (this.targetNode instanceof Link && this.targetNode.revealed) {
                canFight = true;
            }
            else {
                canFight = false;
            }
            canTravel = !canFight && this.targetNode != this.currentNode;
        }
        else {
            canTravel = false;
            canFight = false;
        }
        final Link nodeAt = this.findNodeAt(this.currentNode.x, this.currentNode.y);
        boolean blocked;
        boolean canQuest;
        boolean canShop;
        boolean canFortune;
        // A Link at the player's position that is not the target blocks quest, shop and fortune,
        // and allows travel or combat only when it is passable.
        if (nodeAt != null && this.targetNode != nodeAt) {
            canFight &= nodeAt.isPassable();
            canTravel &= nodeAt.isPassable();
            blocked = true;
            canQuest = false;
            canShop = false;
            canFortune = false;
        }
        else if (!canFight && this.targetNode == this.currentNode) {
            final Quest findQuestAt = this.findQuestAt(this.currentNode);
            final Quest introQuest = (Quest) mojo.BaseEntry.get(1037);
            // A quest offer needs an available quest here and either no active quest or the quest
            // being introQuest; a quest offer hides shop and fortune.
            if (findQuestAt != null && findQuestAt.isAvailable() && (this.activeQuests.isEmpty() || findQuestAt == introQuest)) {
                canQuest = true;
            }
            else {
                canQuest = false;
            }
            canShop = !canQuest && this.findShop(this.currentNode) != null;
            canFortune = !canQuest && this.findFortuneTeller(this.currentNode) != null;
            blocked = false;
        }
        else {
            blocked = false;
            canQuest = false;
            canShop = false;
            canFortune = false;
        }
        // Buttons are shown in this order and each shown one overwrites selectedButton, so Enter
        // picks combat over travel over quest. Next appears only when nothing else applies, so
        // there is always a button to cycle highlights.
        this.selectedButton = -1;
        this.showButton(this.shopButton, canShop);
        this.showButton(this.fortuneButton, canFortune);
        this.showButton(this.questButton, canQuest);
        this.showButton(this.travelButton, canTravel);
        this.showButton(this.combatButton, canFight);
        this.showButton(this.nextButton, !(blocked || canShop || canFortune || canQuest || canTravel || canFight));
    }

    /**
     * Reads the tier from the fifth character of names starting with "tier", so "tier3" gives 3
     * and "tier12" gives 1; any other name gives -1.
     */
    public static int tierOf(final ItemType product) {
        int n = -1;
        final String name = product.name;
        if (name.startsWith("tier") && name.length() >= 5) {
            final char char1 = name.charAt(4);
            if (char1 >= '0' && char1 <= '9') {
                n = char1 - '0';
            }
        }
        return n;
    }
}
