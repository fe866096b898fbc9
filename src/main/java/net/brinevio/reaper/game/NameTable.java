/*
 * Acts as the top-level screen: onCreate classifies the device and shows a splash screen, loadNext
 * then loads assets one step per call and restores saved settings and game state, and onLoaded
 * opens the main menu. It also maps entry type keys to new objects, keeps a hash-keyed object
 * cache, holds the persistent flag bits and volumes and chooses music tracks. persist writes the
 * settings and two state blocks in the same layout that loadNext reads.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.BaseEntry;
import mojo.ConfigTable;
import mojo.FigurePart;
import mojo.Gfx;
import mojo.Platform;
import mojo.RenderState;
import mojo.Sound;
import mojo.SpriteFrames;
import mojo.TextMeasurer;
import mojo.TextRenderer;

public final class NameTable extends mojo.GameScreen {
  public static NameTable instance;
  /**
   * Device classes, set in onCreate and detectFeatures.
   */
  static boolean lowMemory, legacyGpu, shieldDevice, highEnd;
  private static boolean loaded;
  /**
   * Created in the final load step; persist returns early until loaded is true, so it never runs
   * without it.
   */
  private static PacketCodec codec;
  /**
   * Persisted settings: flag bits and the two channel volumes, written by persist and restored in
   * the final load step.
   */
  private static int flags, musicVolume, sfxVolume;
  private static final LongObjectHashMap cache = new LongObjectHashMap(600, 70);
  private int loadStep;
  private boolean battleMode;
  private Sound currentMusic;
  /**
   * Counters that rotate through the battle and menu tracks; each playMusic call advances one of
   * them.
   */
  private int battleTrack, menuTrack;

  @Override public final void onCreate() {
    super.onCreate();

    instance = this;
    new MainGame();
    setupResolution();
    detectFeatures();

    // Screens at most 480 pixels high count as low memory; certain renderer names below also mark
    // lowMemory and legacyGpu, or legacyGpu alone.
    lowMemory = Platform.getScreenHeight() <= 480;
    String gpu = Gfx.getRenderer();
    if (gpu.startsWith("Adreno 20") || gpu.startsWith("Adreno (TM) 20")) lowMemory = legacyGpu = true;
    if (gpu.equals("NVIDIA Tegra") || gpu.equals("NVIDIA AP")) legacyGpu = true;

    IdPool.initialize(16);
    SplashScreen s = new SplashScreen();
    s.onEnter();
    setLoadingScreen(s);
  }

  @Override public final void detectFeatures() {
    shieldDevice = Platform.hasFlag(10) | "SHIELD".equals(Platform.getDeviceModel());
    InputConfig.altInput = Platform.hasFlag(2);
    int tier = DeviceTier.detect();
    // Tiers 1 and 2, or the device check above, count as high end.
    highEnd = tier == 1 | tier == 2 | shieldDevice;
  }

  @Override public final void setupResolution() {
    setResolution(960, 1440, 600);
  }

  @Override public final void playClick() {
    AnimationSet.play(1194);
  }

  public final void playMusic(boolean battle) {
    battleMode = battle;
    // The mode is stored before the muted check so applyVolumes can start the right music once the
    // volume rises above 0.
    if (musicVolume == 0) return;
    // Battle alternates between sounds 3 and 4 and the menu cycles through 0, 1 and 2; for example
    // the third menu call uses sound 2 and the fourth returns to 0.
    Sound sound = battle ? AssetLoader.getSound(3 + (battleTrack % 2)) : AssetLoader.getSound(0 + (menuTrack % 3));
    if (battle) battleTrack++; else menuTrack++;
    // Choosing the sound already playing does nothing; the first sound starts directly and later
    // ones cross-fade from the current one.
    if (currentMusic != sound) {
      if (currentMusic == null) sound.play();
      else CrossFader.instance().fade(50, 30, currentMusic, sound);
      currentMusic = sound;
    }
  }

  /**
   * Re-reads both channel volumes from the platform, then resumes or stops the current music to
   * match, or starts music for the last mode when none has been chosen yet.
   */
  public final void applyVolumes() {
    musicVolume = Platform.getVolume(0);
    sfxVolume = Platform.getVolume(1);
    if (currentMusic != null) {
      if (musicVolume > 0) currentMusic.play(); else currentMusic.stop();
    } else if (musicVolume > 0) {
      playMusic(battleMode);
    }
  }

  @Override public final void onStop() {
    super.onStop();
    persist();
  }

  @Override public final void onPause() {
    super.onPause();
    // The gameplay screen is quit only when it is the current state.
    if (currentState() == GameScreen2.instance) GameScreen2.instance.quit();
  }

  /**
   * Returns false while steps remain; each call runs one step, and once step 7 has set loaded
   * every later call returns true at once.
   */
  @Override public final boolean loadNext() {
    boolean done = true;
    if (!loaded) {
      switch (loadStep) {
        case 0:
          AssetLoader.loadFigures();
          TextMeasurer.loadAll("fonts");
          loadStep++;
          break;
        case 1:
          AssetLoader.loadSounds();
          loadStep++;
          break;
        case 2:
          SpriteFrames.loadSprites("sprites");
          loadStep++;
          break;
        case 3:
          AssetLoader.loadTextures();
          loadStep++;
          break;
        case 4:
          FigurePart.loadFigure();
          loadStep++;
          break;
        case 5:
          BaseEntry.loadPackage("game");
          MainGame.loadResources();
          loadStep++;
          break;
        case 6:
          AnimationSet.flushPending();
          loadStep++;
          break;
        case 7:
          loaded = true;
          codec = new PacketCodec("reaper", 4096);
          new Tracker("UA-00000000-0", "game.example");
          // Tracker data is read from file slot 3, the slot persist writes it to.
          Tracker.instance.load(codec.open(Platform.loadFile(3)));

          // Defaults for when no save exists: every flag bit set except 0x20, 0x40 and 0x80, and
          // both volumes at 100.
          flags = 0xFFFFFF1F;
          musicVolume = 100;
          sfxVolume = 100;
          BitStream data = codec.open(Platform.loadFile(0));
          // Without a save both states start fresh with version 2, the version persist writes.
          if (data == null) {
            GameScreen.current.start(null, 2);
            BattleScreen.instance.loadState(null, 2);
          } else {
            try {
              // Only the low 8 bits of the first int are used as the version.
              int version = data.readInt() & 255;
              musicVolume = data.readInt();
              sfxVolume = data.readInt();
              flags = data.readInt();
              // The limit is narrowed to each block's length while it is read, then the outer
              // limit is restored at the block's end, before the next length prefix.
              int pos = data.getLimit();
              data.setLimit(data.readShort() + data.getPosition());
              GameScreen.current.start(data, version);
              // Seeking to the limit skips any bytes of the block that start left unread.
              data.seek(data.getLimit());
              data.setLimit(pos);
              data.setLimit(data.readShort() + data.getPosition());
              BattleScreen.instance.loadState(data, version);
            } catch (Exception e) {
              GameScreen.current.reload();
              BattleScreen.instance.startNewGame();
            }
          }
          Platform.setVolume(0, musicVolume);
          Platform.setVolume(1, sfxVolume);
          Notifier s = Platform.getSoundSystem();
          if (s != null) {
            s.attach(GameScreen.current);
            s.onFlush();
          }
          loadStep++;
          break;
        default:
          break;
      }
      if (loadStep <= 7) done = false;
    }
    return done;
  }

  @Override public final void onLoaded() {
    setState(new MainMenuScreen());
  }

  /**
   * Creates a blank entry for a data type key; scene nodes get the key in flags and triggers get
   * it in type, which keeps keys that share a class, such as 24 to 27 or 81 and 82,
   * distinguishable. Keys without a case throw IllegalArgumentException.
   */
  @Override public final BaseEntry createEntry(int key) {
    BaseEntry j;
    SceneNode node;
    switch (key) {
      case 3: j = new RenderState(); break;
      case 4: j = new ShadeTable(); break;
      case 5: j = new TextRenderer(); break;
      case 6: j = new ConfigTable(); break;
      case 7: j = new StringArrayHolder(); break;
      case 9: j = new ScreenLayout(); break;
      case 10: j = new WidgetStyle(); break;
      case 11: j = new PurchaseScreen(); break;
      case 12: j = new FontStyle(); break;
      case 16: j = new TileBackground(); break;
      case 17: node = new ResourceRef(); j = node; node.flags = (byte) key; break;
      case 18: j = new TextPopup(); break;
      case 19: j = new CarouselScreen(); break;
      case 20: j = new ShieldNotice(); break;
      case 21: j = new EntityTable(); break;
      case 22: node = new EntityDef(); j = node; node.flags = (byte) key; break;
      case 23: node = new SceneNode(); j = node; node.flags = (byte) key; break;
      case 24: node = new SceneNode(); j = node; node.flags = (byte) key; break;
      case 25: node = new SceneNode(); j = node; node.flags = (byte) key; break;
      case 26: node = new SceneNode(); j = node; node.flags = (byte) key; break;
      case 27: node = new SceneNode(); j = node; node.flags = (byte) key; break;
      case 28: node = new Repeater(); j = node; node.flags = (byte) key; break;
      case 29: node = new SpawnPoint(); j = node; node.flags = (byte) key; break;
      case 30: node = new Spawner2(); j = node; node.flags = (byte) key; break;
      case 31: node = new PathSpawner(); j = node; node.flags = (byte) key; break;
      case 32: j = new Tower(); break;
      case 33: j = new Animation(); break;
      case 34: j = new SaveState(); break;
      case 35: j = new TiledSprite(); break;
      case 36: j = new TileMapLayer(); break;
      case 37: j = new GameScreen(); break;
      case 38: j = new BattleScreen(); break;
      case 40: j = new GameScreen2(); break;
      case 41: j = new MapView(); break;
      case 42: node = new Spawner(); j = node; node.flags = (byte) key; break;
      case 43: j = new SpawnTable(); break;
      case 44: j = new Spark(); break;
      case 45: j = new BurstTable(); break;
      case 46: j = new Modifiers(); break;
      case 47: j = new GameConfig(); break;
      case 49: j = new ActorDefLoader(); break;
      case 50: j = new WeightedPicker(); break;
      case 52: j = new DiverEnemy(); break;
      case 53: j = new Chaser(); break;
      case 54: j = new ChaserEnemy(); break;
      case 55: j = new ShooterEnemy(); break;
      case 56: j = new ChaserEnemy2(); break;
      case 58: j = new Bullet(); break;
      case 59: j = new HomingMissile(); break;
      case 60: j = new Explosion(); break;
      case 61: j = new Blast(); break;
      case 62: j = new StoreScreen(); break;
      case 66: j = new AnimationSet(); break;
      case 67: j = new Caption(); break;
      case 68: j = new CaptionStyle(); break;
      case 69: j = new Quest(); break;
      case 71: j = new Requirements(); break;
      case 73: j = withType(key, new RangeTrigger()); break;
      case 74: j = withType(key, new GroupedTrigger()); break;
      case 75: j = withType(key, new QuestStepTrigger()); break;
      case 76: j = withType(key, new EmptyTriggerB()); break;
      case 77: j = withType(key, new QuestTrigger()); break;
      case 78: j = withType(key, new StateTrigger()); break;
      case 79: j = withType(key, new MaskedRangeTrigger()); break;
      case 80: j = withType(key, new TextTrigger()); break;
      case 81: j = withType(key, new ActionTrigger()); break;
      case 82: j = withType(key, new ActionTrigger()); break;
      case 83: j = withType(key, new ShortArrayTrigger()); break;
      case 84: j = withType(key, new QuestItemTrigger()); break;
      case 85: j = withType(key, new ItemTrigger()); break;
      case 86: j = withType(key, new EmptyTriggerC()); break;
      case 87: j = withType(key, new CountTrigger()); break;
      case 88: j = withType(key, new ItemCountTrigger()); break;
      case 89: j = withType(key, new GroupTrigger()); break;
      case 91: j = new ObjectTarget(); break;
      case 93: j = new AllCondition(); break;
      case 94: j = new CounterCondition(); break;
      default:
        throw new IllegalArgumentException("unknown type " + key);
    }
    return j;
  }

  private static BaseEntry withType(int key, Trigger trigger) {
    trigger.type = (byte) key;
    return trigger;
  }

  /**
   * Hash 0 stands for no reference and returns null without consulting the cache.
   */
  public static Object lookup(long hash) {
    return (hash == 0) ? null : cache.get(hash);
  }

  /**
   * Stores the object under the string's hash and returns that hash for later lookup; registering
   * the same key again stores under the same hash.
   */
  public static long register(String key, Object o) {
    long hash = MathUtil.hashString(key);
    cache.put(hash, o);
    return hash;
  }

  /**
   * True when any bit of flag is set in the stored flags.
   */
  @Override public final boolean isFlagSet(int flag) {
    return (flags & flag) != 0;
  }

  @Override public final void setFlag(int flag, boolean enabled) {
    // Rewrites flags only when the bit state changes; enabling 4 with flags 0 gives 4, while
    // enabling it again leaves flags untouched.
    if (enabled != ((flags & flag) != 0)) {
      flags = (flags & ~flag) | (enabled ? flag : 0);
    }
  }

  static void persist() {
    // Nothing is written before the final load step has created the codec and restored the
    // settings.
    if (!loaded) return;

    BitStream data = codec.finish();
    // The header matches what loadNext reads: version, music volume, sfx volume, then flags.
    data.writeInt(2); // version
    data.writeInt(musicVolume);
    data.writeInt(sfxVolume);
    data.writeInt(flags);
    int s = data.getPosition();
    // Each state block gets a 2-byte length filled in after it is written: reserve, write, rewind,
    // write e - s - 2, return to the end; a 10-byte block starting at s ends at s + 12 and gets
    // length 10.
    data.skip(2); // length
    GameScreen.current.writeSave(data);
    int e = data.getPosition();
    data.seek(s); // rewind
    data.writeShort(e - s - 2); // write length
    data.seek(e);
    s = data.getPosition();
    data.skip(2); // length
    BattleScreen.instance.writeState(data);
    e = data.getPosition();
    data.seek(s); // rewind
    data.writeShort(e - s - 2); // write length
    data.seek(e);
    codec.seal();
    // Settings and both state blocks go to file slot 0, which loadNext reads.
    Platform.saveFile(0, data.getBytes(), 0, data.size());

    codec.finish();
    // Tracker data goes to slot 3 only when the tracker reports something to save.
    if (Tracker.instance.save(data)) {
      codec.seal();
      Platform.saveFile(3, data.getBytes(), 0, data.size());
    }
  }

  @Override public final void onEvent(int type, Object source, Object data) {
    if (source instanceof Notifier) {
      Notifier s = Platform.getSoundSystem();
      // For events from a Notifier, type 2 dismisses the platform sound system and any other type
      // requests it for this screen.
      if (type == 2) s.dismiss(); else s.request(this);
    }
  }

  @Override public final void onDestroy() {
    IdPool.reseed();
    super.onDestroy();
  }
}
