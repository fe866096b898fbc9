/*
 * Keeps the HUD's animated pieces and their labels in step with game values: setters restart an
 * animation and rewrite a label, update() advances the animations and switches to a follow-on
 * frame when one ends, and draw() places everything from the current screen size. Each part is
 * created lazily by its setup method (initHealth, reset, resetAdrenaline, refresh), which must run
 * before update() or draw() touches it. Health and adrenaline values arrive in 16.16 fixed point
 * and are shifted down to whole numbers.
 */
package net.brinevio.reaper.game;

/**
 * In-game HUD: coin and health bars with labels, a row of up to 9 segments, and a progress
 * gauge.
 */
public final class HudPanel extends Widget {
  private Animation rowBar;
  private int activeSegments;
  private Animation coinBar;
  private mojo.Text coinLabel;
  private Animation healthBar;
  private mojo.Text healthLabel;
  private RadialWipe progressGauge;
  private Animation[] segments;
  private int healthValue, maxHealth, segmentLimit, segmentAnim, segmentTarget;
  private mojo.Text progressLabel;

  /**
   * Takes plain integers, unlike setHealth(), which takes 16.16 fixed point.
   */
  public final void initHealth(final int maxHealth, final int healthValue) {
    if (this.healthBar == null) {
      this.healthBar = new Animation();
      this.healthLabel = mojo.TextMeasurer.get(9).createNode();
    }
    this.healthValue = healthValue;
    this.maxHealth = maxHealth;
    this.healthBar.setFrameId(1433);
    this.healthBar.restartFrom(0);
    final mojo.TextBuffer cache = Transforms.cache;
    cache.clear();
    mojo.NumberUtil.appendInt(cache, healthValue);
    this.healthLabel.setText(cache, 0);
  }

  public final void setHealth(final int healthValue) {
    // Example: 30 << 16 stores and shows 30.
    this.healthValue = healthValue >> 16;
    this.healthBar.setFrameId(1434);
    this.healthBar.restartFrom(1);
    final mojo.TextBuffer cache = Transforms.cache;
    cache.clear();
    mojo.NumberUtil.appendInt(cache, healthValue >> 16);
    this.healthLabel.setText(cache, 0);
  }

  public final void reset() {
    if (this.coinLabel == null) {
      this.coinBar = new Animation();
      (this.coinLabel = mojo.TextMeasurer.get(9).createNode()).setColor(-479930);
    }
    this.setCoins(0);
  }

  public final void setCoins(final int n) {
    this.coinBar.setFrameId(1431);
    this.coinBar.restartFrom(1);
    final mojo.TextBuffer cache = Transforms.cache;
    cache.clear();
    mojo.NumberUtil.appendInt(cache, n);
    this.coinLabel.setText(cache, 0);
  }

  public final void resetAdrenaline() {
    if (this.segments == null) {
      this.segments = new Animation[9];
      for (int i = 0; i < 9; ++i) {
        final Animation segment = new Animation();
        this.segments[i] = segment;
      }
      (this.rowBar = new Animation()).setFrameId(1445);
    }
    this.activeSegments = 0;
    this.segmentLimit = 0;
    this.segmentTarget = 0;
    this.segmentAnim = 0;
  }

  public final void setAdrenaline(final int n) {
    final int n2;
    // One segment per 3 whole units: 10 << 16 gives 3 segments. Nothing happens unless the count
    // grows.
    if ((n2 = n >> 16) / 3 <= this.activeSegments) return;
    final int n4;
    for (int n3 = (n4 = n2 / 3) - this.activeSegments, i = 0; i < n3; ++i) {
      final Animation segment;
      (segment = this.segments[this.activeSegments++]).setFrameId(1444);
      segment.restartFrom(1);
    }
    // Centres a row spaced 60 pixels apart: on a 1280-wide screen 3 segments sit at 580, 640 and
    // 700.
    this.segmentTarget = (GameScreen2.screenWidth - n4 * 60 + 60) / 2 << 16;
    // When no segment was showing the row jumps to its place instead of sliding.
    if (this.segmentLimit == 0) this.segmentAnim = this.segmentTarget;
    this.segmentLimit = this.activeSegments;
    this.rowBar.restart();
  }

  public final void useAdrenaline(final int n) {
    // Removes segments from the end down to (n >> 16) / 3; if that count is not below
    // activeSegments the loop does nothing.
    for (int n2 = (n >> 16) / 3, n3 = this.activeSegments - n2, i = 0; i < n3; ++i) {
      final Animation segment = this.segments[--this.activeSegments];
      segment.setFrameId(1441);
      segment.restartFrom(1);
    }
    this.segmentTarget = (GameScreen2.screenWidth - this.activeSegments * 60 + 60) / 2 << 16;
  }

  public final void flashFree() {
    this.rowBar.restartFrom(1);
  }

  public final void refresh() {
    if (this.progressGauge == null) {
      (this.progressGauge = new RadialWipe()).init(24, 25);
      this.progressLabel = mojo.TextMeasurer.get(0).createNode();
    }
    this.setProgress(0);
  }

  public final void setProgress(final int n) {
    final mojo.TextBuffer cache = Transforms.cache;
    cache.clear();
    mojo.NumberUtil.appendInt(cache, n);
    cache.append('%');
    this.progressLabel.setText(cache, 0);
  }

  @Override
  public final void update() {
    if (!this.coinBar.advance()) {
      this.coinBar.setFrameId(1430);
      this.coinBar.restartFrom(0);
    }
    if (!this.healthBar.advance()) {
      // At or below half of maxHealth the bar loops a different frame: with maxHealth 200 the
      // switch is at 100.
      final int n = this.maxHealth * 50 / 100;
      final int n2 = (this.healthValue <= n) ? 1435 : 1433;
      this.healthBar.setFrameId(n2);
      this.healthBar.restartFrom(0);
    }
    // segmentLimit also counts removed segments still playing their removal animation; once one
    // past activeSegments finishes, the limit drops.
    for (int i = this.segmentLimit, j = 0; j < i; ++j) {
      final Animation segment;
      if (!(segment = this.segments[j]).advance())
        if (j < this.activeSegments) {
          segment.setFrameId(1443);
          segment.restartFrom(1);
        } else {
          --this.segmentLimit;
        }
    }
    // Slides the row towards its target by at most 3 pixels (196608 is 3 << 16) per update.
    this.segmentAnim += MathUtil.clampToRange(this.segmentTarget - this.segmentAnim, -196608, 196608);
  }

  @Override
  public final void draw() {
    if (!NameTable.shieldDevice)
      mojo.FigurePart.getSection(1438).setPosition(0, 24, 26);
    // While the row bar animation runs it is drawn instead of the segments.
    if (this.rowBar.isActive()) {
      final int n = mojo.GameScreen.screenWidth / 2;
      this.rowBar.setPosition(n << 16, 2883584);
      this.rowBar.update();
      this.rowBar.advance();
    } else {
      int segmentAnim = this.segmentAnim;
      for (int i = 0; i < this.segmentLimit; ++i) {
        final Animation segment;
        (segment = this.segments[i]).setPosition(segmentAnim, 2621440);
        segment.update();
        // Next segment 60 pixels to the right (3932160 is 60 << 16).
        segmentAnim += 3932160;
      }
    }
    final int n2 = GameScreen2.screenWidth - 10 - 9;
    final int n3 = GameScreen2.screenHeight - 40 - 4;
    this.coinBar.setPosition(n2 << 16, n3 << 16);
    this.coinBar.update();
    final int n4 = GameScreen2.screenWidth / 2;
    final int n5 = GameScreen2.screenHeight - 40;
    this.healthBar.setPosition(n4 << 16, n5 << 16);
    this.healthBar.update();
    if (GameScreen2.levelDelegate.displayMode != 1) {
      final int barX = mojo.GameScreen.screenWidth - 46;
      final int e = GameScreen2.levelDelegate.getProgress();
      // Fraction in 16.16: 50 percent gives 32768.
      this.progressGauge.draw(barX, 46, (e << 16) / 100);
      // The label brightens from grey level 128 at 0 percent to 255 at 100.
      final int interpolate = MathUtil.interpolate(128, 255, e, 100);
      this.progressLabel.setColor(mojo.Drawing.packGray(interpolate));
      this.progressLabel.draw(barX, 46, 48);
    }
    final int n6 = GameScreen2.screenWidth - 10 - 9;
    final int n7 = GameScreen2.screenHeight - 40;
    this.coinLabel.draw(n6 - 13, n7, 34);
    final int n8 = GameScreen2.screenWidth / 2;
    final int n9 = GameScreen2.screenHeight - 40;
    // The health number is hidden at zero or below.
    if (this.healthValue > 0) this.healthLabel.draw(n8 + 40 + 4, n9, 33);
  }

  /**
   * Re-centres the segment row after a screen size change; update() then slides segmentAnim
   * towards it.
   */
  public final void updateLayout() {
    this.segmentTarget = (GameScreen2.screenWidth - this.activeSegments * 60 + 60) / 2 << 16;
  }
}
