/*
 * Runs a level-based campaign hub. readFields loads a table of loot entries, and fillLoot draws a
 * weighted batch of them for the current level into the loot list. Action 5 launches GameScreen2
 * with the top entry's reward type and scaled amounts. When that game reports back through
 * updateHud, a win pops the entry; once the list is empty the level advances and the list is
 * refilled, while a loss redraws the whole batch at the same level. writeState and loadState save
 * and restore per-run progress, and ensureInitialized must run before any widget is touched.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.TextBuffer;
import mojo.DataReader;
import mojo.GameScreen;
import mojo.NumberUtil;
import mojo.Platform;
import mojo.Rect;
import mojo.Screen;

public final class BattleScreen extends Scene {

  /**
   * Set by readFields; MainMenuScreen pushes this screen through it.
   */
  public static BattleScreen instance;

  /**
   * Only elements 0 and 1 are read, picked by the parity of victories plus losses in
   * showRewardDialog.
   */
  private short[] outcomeIds;
  /**
   * Batch size per level; levels past the last element reuse the last value (see lootCountFor).
   */
  private byte[] lootCounts;
  private LootEntry[] lootTable;

  private int level;
  /**
   * Sum of rounded kill scores from wins in the current batch; scaled by mastery when the batch is
   * finished, or subtracted from the timer and zeroed on a loss.
   */
  private int pendingScore;
  /**
   * Losses within the current level; lowers the mastery percent and resets when the level is
   * completed.
   */
  private int failures;
  private int rounds;
  /**
   * True from launching a reward battle until updateHud runs; while it is set, writeState records
   * zero loot entries, so loading that save counts a loss and draws a fresh batch.
   */
  private boolean rewardGiven;
  private long roundStartTime;
  private long seed;
  /**
   * 0 after reset (onEnter then shows the score board), 1 while the result panel is up, 2 once the
   * score board is showing.
   */
  private int state;
  /**
   * 0 means nothing pending, 2 means the press went to the focused widget, 4 means a press on the
   * left half of the screen with nothing focused.
   */
  private int touchState;
  private LabelPanel hud;
  private LevelSummaryScreen scoreBoard;
  private int screenWidth;
  private int screenHeight;
  private final MapContext reward = new MapContext();
  private final PlayerStats playerStats = new PlayerStats();
  private final Rect screenSize = new Rect();
  private FocusContainer stage;
  private int tick;
  /**
   * Scratch arrays sized to lootTable on the first fillLoot call and reused afterwards.
   */
  private int[] weights;
  private LootEntry[] candidates;
  private final ObjectList loot = new ObjectList(16);
  private final Dialogue shopText = new Dialogue();
  /**
   * Cleared on every resetTimer and handed to the reward context when a battle starts.
   */
  private final BitStream eventQueue = new BitStream(8 * 1024);
  private final BitStream textBuffer = new BitStream(4 * 1024);

  private ResultScreen resultPanel;
  private boolean victory;
  private GameConfig config;
  private TileBackground music;

  @Override
  public final void readFields(DataReader in) {
    instance = this;
    outcomeIds = in.readShortArray();
    lootCounts = in.readByteArray();
    // The entry count is read as a short; each entry then holds level bounds, weight and amount
    // tables, an optional percent, and a reward object.
    int numOutcomes = in.readShort();
    lootTable = new LootEntry[numOutcomes];
    for (int i = 0; i < numOutcomes; i++) {
      LootEntry entry = new LootEntry();
      entry.minLevel = (short) in.readByte();
      entry.maxLevel = (short) in.readByte();
      entry.weights = in.readShortArray();
      entry.amounts = in.readShortArray();
      // The percent byte is present only when this flag bit is set; otherwise the field keeps its
      // default of 0.
      if (in.readBit()) {
        entry.bonusPercent = (short) in.readUnsignedByte();
      }
      entry.rewardType = (MapView) in.readObject();
      // Stored weights are multiplied by 32 in place, so a stored 5 becomes 160 before any
      // weighted pick.
      for (int j = 0; j < entry.weights.length; j++) {
        entry.weights[j] *= 32;
      }
      lootTable[i] = entry;
    }
  }

  @Override
  public final void onEvent(int msg, Object sender, Object data) {
    if (sender instanceof Widget) {
      onAction(((Widget) sender).getId());
    }
  }

  /**
   * The field order here must match loadState exactly: seed, stats, level, score, failures,
   * rounds, count, then each entry.
   */
  public final void writeState(BitStream out) {
    out.writeLong(seed);
    playerStats.save(out);
    out.writeShort(level);
    out.writeInt(pendingScore);
    out.writeShort(failures);
    out.writeShort(rounds);
    int lootCount = loot.size();
    if (rewardGiven) {
      lootCount = 0;
    }
    out.writeShort(lootCount);
    for (int i = 0; i < lootCount; i++) {
      LootEntry entry = (LootEntry) loot.get(i);
      // Each reward type is saved by its sourceId and resolved again through NameTable.lookup on
      // load; weights are not saved, because restored entries are only played, never re-drawn.
      out.writeLong(entry.rewardType.sourceId);
      out.writeByte(entry.minLevel);
      out.writeByte(entry.maxLevel);
      out.writeShortArray(entry.amounts);
      out.writeByte(entry.bonusPercent);
      out.writeByte(entry.bonusFlat);
    }
  }

  public final void loadState(BitStream in, int version) {
    ensureInitialized();
    // A missing or empty stream starts a new game instead of reading fields.
    if (in == null || in.length() == 0) {
      startNewGame();
    } else {
      seed = in.readLong();
      playerStats.load(in);
      level = in.readUnsignedShort();
      pendingScore = in.readInt();
      failures = in.readShort();
      rounds = in.readShort();
      // Saves of version 1 or older carry an extra block after rounds, which is skipped.
      if (version <= 1) {
        in.skip(24);
      }
      int lootCount = in.readUnsignedShort();
      // A zero count, which includes saves taken while a reward battle was running, is booked as a
      // loss and a fresh batch is drawn for the saved level.
      if (lootCount == 0) {
        playerStats.addLoss();
        fillLoot(loot, level);
      } else {
        loot.clear();
        // The restored count is capped at the batch size for the level; any entries beyond the cap
        // stay unread.
        lootCount = Math.min(lootCount, lootCountFor(level));
        for (int i = 0; i < lootCount; i++) {
          LootEntry entry = new LootEntry();
          entry.rewardType = (MapView) NameTable.lookup(in.readLong());
          entry.minLevel = (short) in.readUnsignedByte();
          entry.maxLevel = (short) in.readUnsignedByte();
          entry.amounts = in.readShortArray();
          entry.bonusPercent = (short) in.readUnsignedByte();
          entry.bonusFlat = (short) in.readByte();
          loot.push(entry);
        }
      }
    }
  }

  @Override
  public final PlayerStats getStats() { return playerStats; }

  public final void startNewGame() {
    ensureInitialized();
    reset(true);
  }

  /**
   * Returns progress to level 0 and draws its batch; state 0 makes the next onEnter show the score
   * board.
   */
  private void reset(boolean startOver) {
    playerStats.reset();
    state = 0;
    resetTimer();
    level = 0;
    pendingScore = 0;
    failures = 0;
    rounds = 0;
    fillLoot(loot, level);
  }

  private void ensureInitialized() {
    // The null check on stage makes this body run only once per instance.
    if (stage == null) {
      config = (GameConfig) BaseEntry.get(762);
      playerStats.init(config);
      stage = new FocusContainer();
      stage.setLayout(new PaddedLayout());
      stage.setBounds(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // result panel
      {
        // The result panel is only created here; updateHud adds it to the stage when a battle
        // ends.
        resultPanel = new ResultScreen();
        resultPanel.setId(6);
        resultPanel.setListener(this);
      }
      // hud
      {
        Container panel = stage;
        LabelPanel hud = new LabelPanel();
        hud.invalidate(true);
        hud.setSprite(1437);
        hud.setLayoutParams(LayoutParams.DEFAULT);
        hud.setId(1);
        hud.setListener(this);
        panel.add(hud);
        this.hud = hud;
        hud.setPadding(10, 20, 20, 10);
      }
      scoreBoard = new LevelSummaryScreen();
      scoreBoard.setId(5);
      scoreBoard.setListener(this);
      shopText.lineKey = localize("ITEMS FOR SALE");
      shopText.lineText = localize("Gear up for battle!");
    }
  }

  @Override
  public final void onResize(int w, int h) {
    GameScreen.instance.setupResolution();
    layoutScreen();
  }

  private void layoutScreen() {
    screenWidth = GameScreen.screenWidth;
    screenHeight = GameScreen.screenHeight;
    Widget hud = this.hud;
    // measure writes the HUD's preferred size into screenSize, whose left and top then serve as
    // width and height.
    hud.measure(screenSize, screenWidth, screenHeight);
    hud.setBounds(0, 0, screenSize.left + 0, screenSize.top + 0);
    resultPanel.setBounds(0, 0, screenWidth, screenHeight);
    stage.setBounds(0, 0, screenWidth, screenHeight);
  }

  @Override
  public final void onEnter() {
    // Only a freshly reset run opens the score board on entry; states 1 and 2 keep whatever is
    // already shown.
    if (state == 0) {
      showShop();
    }
  }

  private void showScore() {
    // levelLoot is the number of finished battles in the batch. For example, a batch of 4 with 3
    // entries left shows battle 2 of 4, and the level is shown 1-based.
    int totalLoot = lootCountFor(level);
    int levelLoot = totalLoot - loot.size();
    scoreBoard.showLevel(level + 1, levelLoot + 1, totalLoot);
    int color = -2031700;
    TextBuffer buf = Transforms.cache;
    buf.clear();
    NumberUtil.appendInt(buf, playerStats.getTimer());
    scoreBoard.addRow(localize("SCORE"), color, buf, color);

    color = -79296;
    buf.clear();
    NumberUtil.appendInt(buf, playerStats.getCreditEarned());
    scoreBoard.addRow(localize("LOOT"), color, buf, color);

    color = ~0;
    buf.clear();
    NumberUtil.appendInt(buf, playerStats.getEnemiesDefeated());
    scoreBoard.addRow(localize("KILLS"), color, buf, color);

    buf.clear();
    NumberUtil.appendInt(buf, playerStats.getVictories());
    scoreBoard.addRow(localize("VICTORY"), color, buf, color);

    buf.clear();
    NumberUtil.appendInt(buf, playerStats.getLosses());
    scoreBoard.addRow(localize("DEFEATS"), color, buf, color);
  }

  private void showShop() {
    // The background is fetched and loaded once, on the first call.
    if (music == null) {
      music = (TileBackground) BaseEntry.get(743);
      music.ensureLoaded();
    }
    layoutScreen();
    suspended = false;
    stage.removeAll();
    stage.add(scoreBoard);
    // The HUD is only added when NameTable.shieldDevice is false.
    if (!NameTable.shieldDevice) {
      stage.add(hud);
    }
    state = 2;
    stage.setFocusedChild(scoreBoard);
    showScore();
  }

  @Override
  public final void onKeyDown(int key) {
    // Keys consumed by the thruster go no further; key 11 acts like action 4, and the stage gets
    // everything else.
    if (!getThruster().tryBoostOn(key)) {
      switch (key) {
      case 11:
        onAction(4);
        break;
  
      default:
        stage.keyPressed(key);
        break;
      }
    }
  }

  @Override
  public final void onPointerDown(int x, int y) {
    touchState = 0;
    stage.touchDown(x, y);
    // A press that leaves a child focused is routed to the stage on release. Otherwise a press on
    // the left half is remembered, so a release also on the left half triggers action 4.
    if (stage.hasFocusedChild()) {
      touchState = 2;
    } else if (x < screenWidth / 2) {
      touchState = 4;
    }
  }

  @Override
  public final void onPointerMove(int x, int y) {
    if (touchState != 0) {
    }
  }

  @Override
  public final void onPointerUp(int x, int y) {
    if (touchState == 2) {
      stage.touchUp(x, y);
    } else if (touchState == 4) {
      if (x < screenWidth / 2) {
        onAction(4);
      }
    }
  }

  @Override
  protected final void onBack() {
    // While results are shown, back moves on to the score board instead of leaving the screen.
    if (state == 1) {
      showResults();
    } else {
      super.onBack();
    }
  }

  private void onAction(int action) {
    GameScreen.instance.playClick();
    switch (action) {
    case 1:
      onBack();
      break;

    case 4:
      disableControls();
      // Pending skill points take the player through the level-completed dialog before the shop.
      if (playerStats.getSkillPoints() > 0) {
        showLevelCompleted();
      } else {
        ShopScreen shop = ShopScreen.getInstance();
        shop.open(this, null);
        onStatePushed(shop);
      }
      break;

    case 5:
      LootEntry entry = (LootEntry) loot.peekOrNull();
      int levelIndex = playerStats.getLevelIndex();
      int amount;
      // The amount is interpolated over the entry's level range at the player's level index, and
      // an empty table gives 0.
      if (entry.amounts.length == 0) {
        amount = 0;
      } else {
        amount = MathUtil.interpolateTable(entry.amounts,
            entry.minLevel, entry.maxLevel, levelIndex);
      }
      // The flat bonus is offset by the level index and clamped at 0; for example, bonusFlat -3
      // with level index 1 gives 0.
      int flat = entry.bonusFlat + levelIndex;
      flat = Math.max(flat, 0);

      int percent = entry.bonusPercent;
      // The percent becomes an absolute value; an amount of 200 with bonusPercent 15 gives 30, and
      // integer division drops any fraction.
      percent = amount * percent / 100;

      MapContext conductor = reward;
      conductor.baseValue = levelIndex;
      conductor.cooldown = flat;
      conductor.remaining = amount;
      conductor.percent = percent;
      // The timer is restarted before setup so the reward context gets a fresh start time and an
      // empty event queue.
      resetTimer();
      conductor.setup(roundStartTime, eventQueue);
      conductor.scaleReward();
      GameScreen2 screen = GameScreen2.instance;
      screen.restart(this, entry.rewardType, conductor);
      NameTable.instance.pushState(screen);
      rewardGiven = true;
      break;

    case 6:
      showResults();
      break;
    }
  }

  @Override
  public final void update() {
    tick++;
    music.scroll();
    stage.update();
  }

  private void resetTimer() {
    roundStartTime = Platform.currentTimeMillis();
    eventQueue.reset();
    eventQueue.rewind();
  }

  private int lootCountFor(int level) {
    // The level is clamped to the last index; with 5 counts, level 9 uses lootCounts[4].
    int limit = lootCounts.length - 1;
    level = Math.min(level, limit);
    return lootCounts[level];
  }

  private void fillLoot(ObjectList out, int level) {
    int want = lootCountFor(level);
    if (candidates == null) {
      weights = new int[lootTable.length];
      candidates = new LootEntry[lootTable.length];
    }
    int[] weights = this.weights;
    LootEntry[] candidates = this.candidates;
    int len = 0;
    int total = 0;
    // Only entries whose minLevel..maxLevel range covers the level become candidates, each with
    // its interpolated weight.
    for (int i = 0; i < lootTable.length; i++) {
      LootEntry entry = lootTable[i];
      if (entry.minLevel <= level && level <= entry.maxLevel) {
        int weight = entry.weightFor(level);
        candidates[len] = entry;
        weights[len] = weight;
        total += weight;
        len++;
      }
    }
    out.clear();
    // Picks are drawn without replacement: a chosen weight is zeroed and taken off the total, and
    // the loop stops early once the total reaches 0.
    for (int n = 0; n < want; n++) {
      int index = MathUtil.pickWeighted(weights, len, total, 0);
      LootEntry entry = candidates[index];
      out.push(entry);
      total -= weights[index];
      weights[index] = 0;
      if (total == 0) {
        break;
      }
    }
    int found = out.size();
    // This branch is reached only after the loop broke with total at 0, so it restores every
    // weight and fills the rest with replacement. Example: want 3 with two candidates gives both
    // once, then one of them a second time.
    if (found != want) {
      // refill the weights so entries can be picked again
      for (int i = 0; i < len; i++) {
        LootEntry entry = candidates[i];
        int weight = entry.weightFor(level);
        weights[i] = weight;
        total += weight;
      }
      for (; found < want; found++) {
        int index = MathUtil.pickWeighted(weights, len, total, 0);
        LootEntry entry = candidates[index];
        out.push(entry);
      }
    }
  }

  @Override
  protected final void updateHud(boolean death, boolean win, int kills, int credit, int gold) {
    disableControls();
    rewardGiven = false;
    seed = Platform.currentTimeMillis();
    // Kills are rounded up to a multiple of 4, so 5 becomes 8 and 8 stays 8.
    int judgementTimer = (kills + 3) & ~3;
    playerStats.addCredit(credit);
    playerStats.setTimer(judgementTimer);
    // The kill count shown and added to stats comes from GameScreen2.result, not from the kills
    // argument.
    int deltaGems = GameScreen2.result.enemiesDefeated;
    playerStats.addEnemiesDefeated(deltaGems);

    int deltaCredit = 0;
    int scoreBonus = 0;
    if (win) {
      pendingScore += judgementTimer;
      playerStats.addVictory();
      loot.pop();
      if (loot.isEmpty()) {
        int totalLevels = lootCountFor(level);
        // Mastery drops by each loss's share of the batch and is floored at 0. For example, a
        // batch of 4 with 1 failure gives 75, and the bounty is 1250 times 4, which is 5000.
        int pctMastery = Math.max(
            100 - 100 * failures / totalLevels, 0);
        deltaCredit = 1250 * totalLevels;
        // The accumulated score is scaled by mastery and rounded up to a multiple of 4; 75 percent
        // of 40 is 30, which becomes 32.
        int adjusted = pctMastery * pendingScore / 100;
        adjusted = (adjusted + 3) & ~3;
        scoreBonus = adjusted + 0;

        playerStats.addCredit(deltaCredit);
        playerStats.setTimer(scoreBonus);
        // The level stops rising at 60; each level gained also grants a skill point and offers the
        // experience still needed to the next threshold.
        if (level < 60) {
          level++;
          playerStats.addSkillPoint(1);
          int remain = playerStats.nextThreshold
              - playerStats.getExperience();
          playerStats.tryLevelUp(remain);
        }

        pendingScore = 0;
        failures = 0;
        rounds++;
        fillLoot(loot, level);
      }
    } else {
      // A loss subtracts the whole pending score and redraws the full batch, so wins already
      // earned at this level are discarded.
      failures++;
      rounds++;
      playerStats.addLoss();
      playerStats.setTimer(-pendingScore);
      // kept for the results row below
      scoreBonus = pendingScore;
      pendingScore = 0;
      fillLoot(loot, level);
    }
    state = 1;
    this.victory = win;
    resultPanel.setResult(win);
    AnimationSet.play(win ? 1193 : 1186);

    TextBuffer buf = Transforms.cache;
    buf.clear();
    NumberUtil.appendInt(buf, deltaGems);
    resultPanel.addRow(localize("KILLS"), ~0, buf, ~0);

    buf.clear();
    if (win) {
      // On a win the score row shows the kill score plus any level-end bonus; on a loss the row
      // only appears when a positive pending score was lost.
      int deltaScore = scoreBonus + judgementTimer;
      buf.append('+');
      NumberUtil.appendInt(buf, deltaScore);
      resultPanel.addRow(localize("SCORE"), -2031700, buf, -2031700);
    } else {
      if (scoreBonus > 0) {
        buf.append('-');
        NumberUtil.appendInt(buf, scoreBonus);
        resultPanel.addRow(localize("SCORE"), -2031700, buf, -2031700);
      }
    }
    if (credit >= 0) {
      buf.clear();
      buf.append('+');
      NumberUtil.appendInt(buf, credit);
      resultPanel.addRow(localize("GOLD"), -79296, buf, -79296);
    }
    if (deltaCredit > 0) {
      buf.clear();
      buf.append('+');
      NumberUtil.appendInt(buf, deltaCredit);
      resultPanel.addRow(localize("BOUNTY"), -79296, buf, -79296);
    }

    disableControls();
    resultPanel.refresh();
    resultPanel.layout();
    stage.add(resultPanel);
    stage.setFocusedChild(resultPanel);
  }

  private void showResults() {
    resultPanel.refresh();
    state = 2;
    enableControls();
    showScore();
    stage.setFocusedChild(scoreBoard);
    // After a win the player goes through the level-completed dialog, when skill points are
    // pending, or straight to the reward shop.
    if (victory) {
      if (playerStats.getSkillPoints() > 0) {
        showLevelCompleted();
      } else {
        showRewardDialog();
      }
    }
  }

  @Override
  public final void openSkills() {
    disableControls();
    SkillsScreen skills = SkillsScreen.getInstance();
    skills.open(this);
    onStatePushed(skills);
  }

  private void showRewardDialog() {
    disableControls();
    int round = playerStats.getVictories() + playerStats.getLosses();
    // Even round totals use outcomeIds[0] and odd ones outcomeIds[1]; 3 victories plus 2 losses
    // gives 5, which selects index 1.
    int id = round & 1;
    id = outcomeIds[id];
    WeightedPicker msgGen = (WeightedPicker) BaseEntry.get(id);
    msgGen.pickTiles(playerStats, 2, shopText.flags);
    ShopScreen shop = ShopScreen.getInstance();
    shop.open(this, shopText);
    onStatePushed(shop);
  }

  private void showLevelCompleted() {
    disableControls();
    String levelNumber = Caption.getText(1256);
    SelectScreen levelCompleted = SelectScreen.getInstance();
    levelCompleted.open(this, localize("LEVEL COMPLETED"), levelNumber);
    onStatePushed(levelCompleted);
  }

  private void enableControls() {
    hud.setEnabled(true);
    scoreBoard.setEnabled(true);
  }

  private void disableControls() {
    hud.setEnabled(false);
    scoreBoard.setEnabled(false);
  }

  @Override
  public final void onStatePopped(Screen dialog) {
    super.onStatePopped(dialog);
    enableControls();

    // Closing the level-completed dialog opens the reward shop, and closing any shop persists
    // progress through NameTable.
    if (dialog == SelectScreen.getInstance()) {
      showRewardDialog();
    } else if (dialog == ShopScreen.getInstance()) {
      NameTable.persist();
    }
  }

  @Override
  public final void draw() {
    music.draw(false);
    stage.draw();
  }
}
