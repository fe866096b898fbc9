/*
 * Generates the game's whole asset set from code: placeholder PNG atlases and pictures drawn with
 * Java2D, tone WAV files, and binary tables built with W. Each section method fills a W and saves
 * one file under dir. GameData.write first collects every game entry into arrays indexed by id and
 * only then serialises them in id order. Optional fields put presence bits into a pool that is
 * written ahead of the bytes, so bits and bytes must be produced in the same order the readers
 * consume them.
 */
package net.brinevio.reaper.game;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

/**
 * Writes every file under src/main/assets: plain placeholder content in the forms the game's own
 * readers take (mojo.DataReader: big-endian; presence bits in a side pool of ints, LSB first).
 * Standalone (plain JDK): java src/test/java/net/brinevio/reaper/game/AssetWriter.java [dir]
 */
public final class AssetWriter {
  /** A big-endian byte stream whose presence bits go to a shared pool, in read order. */
  static final class W {
    /**
     * Bytes are appended in call order; every multi-byte writer is built from b, so all values
     * come out big-endian.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final List<Boolean> pool;
    W(List<Boolean> pool) { this.pool = pool; }
    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so b(0x1234) writes 0x34; s and
     * i rely on that to emit one byte at a time.
     */
    W b(int v) { out.write(v); return this; }
    /**
     * s(0x1234) writes 0x12 then 0x34; bits above the low 16 are dropped.
     */
    W s(int v) { return b(v >> 8).b(v); }
    /**
     * i(65536) writes 00 01 00 00.
     */
    W i(int v) { return s(v >> 16).s(v); }
    W bool(boolean v) { return b(v ? 1 : 0); }
    /**
     * A u16 length, then one byte per char, so only each char's low byte is kept.
     */
    W a(String t) { s(t.length()); for (char c : t.toCharArray()) b(c); return this; }
    /**
     * as, sa and ba likewise start with a u16 element count, so a list holds at most 65535
     * elements.
     */
    W as(String... t) { s(t.length); for (String x : t) a(x); return this; }
    W sa(int... v) { s(v.length); for (int x : v) s(x); return this; }
    W ba(int... v) { s(v.length); for (int x : v) b(x); return this; }
    /**
     * Adds to the pool only, never to the bytes; writers made with a null pool must not call bit,
     * bits or opt.
     */
    W bit(boolean v) { pool.add(v); return this; }
    /**
     * Lowest bit first: bits(0x4, 10) adds false, false, true, then seven false.
     */
    W bits(int v, int n) { for (int k = 0; k < n; k++) bit((v >> k & 1) != 0); return this; }
    /** An optional field: its presence bit, then the field only if present. */
    W opt(boolean present, Consumer<W> field) { bit(present); if (present) field.accept(this); return this; }
    W raw(byte[] d) { out.write(d, 0, d.length); return this; }
    byte[] bytes() { return out.toByteArray(); }
    /** The pool as DataReader.readIntArray reads it. */
    W poolInts(List<Boolean> p) {
      // Rounds up to whole ints: 33 bits give n = 2.
      int n = (p.size() + 31) / 32;
      s(n);
      for (int k = 0; k < n; k++) {
        int v = 0;
        // Bit j of int k is pool entry k * 32 + j; bits past the pool's end stay 0.
        for (int j = 0; j < 32 && k * 32 + j < p.size(); j++) if (p.get(k * 32 + j)) v |= 1 << j;
        i(v);
      }
      return this;
    }
  }

  /**
   * Output directory, set once in main before any save.
   */
  static File dir;

  /**
   * Replaces any existing file of that name.
   */
  static void save(String name, byte[] data) throws IOException {
    File f = new File(dir, name);
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
  }

  public static void main(String[] args) throws Exception {
    // Set before any AWT use, so images can be drawn on a machine without a display.
    System.setProperty("java.awt.headless", "true");
    dir = new File(args.length > 0 ? args[0] : "src/main/assets");
    dir.mkdirs();
    atlases();
    sprites();
    figures();
    shaders();
    fonts();
    sounds();
    tables();
    GameData.write();
    System.out.println("assets written to " + dir);
  }

  // ---- art ----

  static final int[] HUES = {0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0xFB8C00, 0x00ACC1, 0x6D4C41};

  /**
   * TYPE_INT_ARGB starts fully transparent, so any area not covered by a cell stays clear.
   */
  static BufferedImage page(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

  static Graphics2D gfx(BufferedImage im) {
    Graphics2D g = im.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    return g;
  }

  /** One placeholder cell: a solid shape (0 box, 1 disc) and a centred word. */
  static void cell(Graphics2D g, int x, int y, int w, int h, int rgb, int shape, String word) {
    g.setColor(new Color(rgb));
    if (shape == 0) g.fillRect(x, y, w, h);
    else g.fillOval(x, y, w, h);
    if (word != null) {
      // The font size is the smaller of two thirds of the height and a per-letter share of the
      // width, but never below 7: "RESET" in a 32x32 cell gives min(21, 30 * 7 / 20 = 10) = 10.
      int size = Math.max(7, Math.min(h * 2 / 3, (w - 2) * 7 / (4 * Math.max(1, word.length()))));
      g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
      int tw = g.getFontMetrics().stringWidth(word);
      // Weighted brightness 3R + 6G + B; 0xFFC107 gives 255 * 3 + 193 * 6 + 7 = 1930, above 1400,
      // so its text is black, while darker fills get white.
      boolean dark = (rgb >> 16 & 255) * 3 + (rgb >> 8 & 255) * 6 + (rgb & 255) > 1400;
      g.setColor(dark ? Color.BLACK : Color.WHITE);
      // Centred on the measured width; with h 32 and size 10 the baseline lands (32 + 7) / 2 = 19
      // px down.
      g.drawString(word, x + (w - tw) / 2, y + (h + size * 3 / 4) / 2);
    }
  }

  static byte[] png(BufferedImage im) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ImageIO.write(im, "png", o);
    return o.toByteArray();
  }

  /** Atlas image entries the screens pick by index, with what each shows. */
  static final Object[][] IMAGE_ENTRIES = {
    {0, 0xFFC107, 1, "$"}, {1, 0x26C6DA, 1, "?"}, {6, 0x455A64, 0, null}, {7, 0x607D8B, 0, "["},
    {8, 0x607D8B, 0, null}, {9, 0x607D8B, 0, "]"}, {16, 0xC62828, 0, "RESET"}, {17, 0x1565C0, 0, "GO"},
    {18, 0x2E7D32, 0, "ON"}, {19, 0x424242, 0, "OFF"}, {20, 0x9E9E9E, 0, null}, {21, 0xFFFFFF, 1, null},
    {22, 0x1565C0, 0, ">"}, {23, 0x1565C0, 0, "<"}, {24, 0x66BB6A, 1, null}, {25, 0x1A237E, 1, null},
    {26, 0x283593, 0, null},
  };

  /**
   * "atlases": SpriteSheet.loadSheets. Header (count, count type shorts, empty bit pool), then per
   * sheet: name, page sizes, frames (page, u, v, w, h). Pages are name + page + ".png".
   */
  static void atlases() throws IOException {
    W w = new W(new ArrayList<>());
    // 4 sheets and four type shorts of 0; the last s(0) is the pool's int count of zero.
    w.s(4).s(0).s(0).s(0).s(0).s(0);
    // image: 32 cells of 32x32 in 8 columns on one 256x128 page
    BufferedImage im = page(256, 128);
    Graphics2D g = gfx(im);
    // Name, 1 page of 256x128, 32 frames; each frame then writes page 0 and its cell rectangle.
    w.a("image").s(1).s(256).s(128).s(32);
    for (int k = 0; k < 32; k++) {
      // Cell k lies in column k % 8 and row k / 8: cell 17 is at (32, 64).
      int x = k % 8 * 32, y = k / 8 * 32;
      w.s(0).s(x).s(y).s(32).s(32);
      Object[] e = null;
      // If an index were listed twice, the later entry would win.
      for (Object[] c : IMAGE_ENTRIES) if ((Integer) c[0] == k) e = c;
      if (e != null) cell(g, x, y, 32, 32, (Integer) e[1], (Integer) e[2], (String) e[3]);
      else cell(g, x, y, 32, 32, 0x546E7A, 0, String.valueOf(k));
    }
    save("image0.png", png(im));
    // font: one glyph page (no glyph font reads it yet)
    im = page(16, 16);
    cell(gfx(im), 0, 0, 16, 16, 0xFFFFFF, 0, null);
    save("font0.png", png(im));
    // A single frame on page 0 at (0, 0), 16x16.
    w.a("font").s(1).s(16).s(16).s(1).s(0).s(0).s(0).s(16).s(16);
    // figure: frame 0 a white box, frame 1 a white disc; figures tint them per part
    im = page(128, 64);
    g = gfx(im);
    cell(g, 0, 0, 64, 64, 0xFFFFFF, 0, null);
    cell(g, 64, 0, 64, 64, 0xFFFFFF, 1, null);
    save("figure0.png", png(im));
    // Two 64x64 frames on page 0: the box at u 0 and the disc at u 64.
    w.a("figure").s(1).s(128).s(64).s(2).s(0).s(0).s(0).s(64).s(64).s(0).s(64).s(0).s(64).s(64);
    // sprite: 64 cells of 32x32 in 8 columns on one 256x256 page, each numbered
    im = page(256, 256);
    g = gfx(im);
    w.a("sprite").s(1).s(256).s(256).s(64);
    for (int k = 0; k < 64; k++) {
      int x = k % 8 * 32, y = k / 8 * 32;
      w.s(0).s(x).s(y).s(32).s(32);
      // The hue cycles with each cell and the shape flips with each row of 8: cell 9 takes HUES[1]
      // and a disc.
      cell(g, x, y, 32, 32, HUES[k % 8], k / 8 % 2, String.valueOf(k));
    }
    save("sprite0.png", png(im));
    save("atlases", w.bytes());
    // pictures reached through Loader.paths: image<i>.png
    for (int k = 218; k < 256; k++) {
      // Picture 243 is 2048 px square and 244 is 1024 px; every other picture is 128 px.
      int size = k == 243 ? 2048 : k == 244 ? 1024 : 128;
      im = page(size, size);
      g = gfx(im);
      // the campaign map (243, and 244 at half size for low memory) is plain land
      if (size > 128) cell(g, 0, 0, size, size, 0x33691E, 0, null);
      else cell(g, 0, 0, 128, 128, k == 218 ? 0x263238 : HUES[k % 8], 0, k == 218 ? "REAPER" : "IMG " + k);
      save("image" + k + ".png", png(im));
    }
  }

  /**
   * "sprites": SpriteFrames.loadSprites. Sprite k has 4 frames showing sprite-sheet cells k..k+3
   * (the store's edition icon, sprite 40, takes frame tier - 1).
   */
  static void sprites() throws IOException {
    W w = new W(new ArrayList<>());
    int n = 64;
    // The count is followed by n + 1 zero shorts, ahead of the sprite records.
    w.s(n);
    for (int k = 0; k < n; k++) w.s(0);
    w.s(0);
    for (int k = 0; k < n; k++) {
      w.a("sprite" + k).s(0);
      w.s(4);
      // Frame f of sprite k shows cell (k + f) % 64, so sprite 62 uses cells 62, 63, 0 and 1; the
      // pivot 16,16 is the middle of a 32 px cell.
      for (int f = 0; f < 4; f++) w.s(0).s(0).s((k + f) % 64).s(16).s(16).s(0); // x, y, cell, pivot x, y, unused
      w.s(0).s(0);                            // no polygons, no named points
    }
    save("sprites", w.bytes());
  }

  static final int PARTS = 1500, FRAMES = 8;
  /** The Shooter's landing section: ShooterEnemy starts a landing its length less 13 frames ahead. */
  static final int LANDING = 335, LANDING_FRAMES = 16;

  /** Colour of figure part k: hero blue, HUD grey, the rest by eight hues. */
  static int partColor(int k) {
    if (k >= 428 && k <= 447) return 0xFF1E88E5;
    if (k >= 1424) return 0xFFB0BEC5;
    // The top byte is forced to 0xFF so every tint is opaque; part 1001 takes HUES[1001 % 8] =
    // HUES[1].
    return 0xFF000000 | HUES[k % 8];
  }

  /**
   * "figures": FigurePart.loadFigure. Every part has 8 frames (the landing 16) and one prim (a
   * tinted box or disc of the figure sheet, standing on its origin); each section holds one part;
   * 30 section groups.
   */
  static void figures() throws IOException {
    List<Boolean> pool = new ArrayList<>();
    W w = new W(pool);
    // outlines (collision shapes and bounds): 4 corners of the box (frame 0), 8 points round the disc
    // (frame 1), in frame pixels; palette: frame, anchor, [point count]
    int[] disc = new int[16];
    // Points at 45-degree steps on a radius-32 circle around (32, 32): point 2 is (32, 64).
    for (int k = 0; k < 8; k++) { disc[2 * k] = 32 + (int) Math.round(32 * Math.cos(k * Math.PI / 4)); disc[2 * k + 1] = 32 + (int) Math.round(32 * Math.sin(k * Math.PI / 4)); }
    // 24 outline shorts (the box's 8 coordinates and the disc's 16) open the stream, starting with
    // the box corners (0,0), (64,0), (64,64) and (0,64).
    w.s(24).s(0).s(0).s(64).s(0).s(64).s(64).s(0).s(64);
    for (int v : disc) w.s(v);
    // Two palette entries: frame 0 with anchor 0 and a present count of 4 points, then frame 1
    // with anchor 0 and 8 points.
    w.s(2).s(0).i(0).bit(true).b(4).s(1).i(0).bit(true).b(8);
    // 1500 * 8 + 16 - 8 = 12008 frame records, because the landing part's 16 frames replace its 8.
    w.i(PARTS * FRAMES + LANDING_FRAMES - FRAMES).i(PARTS).i(0); // frame records, prims, weights
    w.s(0).s(0).s(0); // curve bytes, curve offsets, curves
    w.s(PARTS);
    for (int k = 0; k < PARTS; k++) {
      // The byte is the last frame's index, one less than the count: 7 for most parts and 15 for
      // the landing part.
      w.bit(true).b(0).b((k == LANDING ? LANDING_FRAMES : FRAMES) - 1).b(0); // offsets: x, last frame, z
      w.bit(false);                         // no weights
      w.s(1);
      w.bits(0x4, 10);                      // colour only
      // Parts divisible by 5 use frame 1, the disc, and the rest use frame 0, the box: part 10 is
      // a disc, part 11 a box.
      w.s(k % 5 == 0 ? 1 : 0).s(32).s(64).i(partColor(k));
    }
    w.s(PARTS);
    for (int k = 0; k < PARTS; k++) w.s(1);
    w.s(30);
    // 30 groups of 1500 / 30 = 50 sections each.
    for (int k = 0; k < 30; k++) w.s(PARTS / 30);
    W h = new W(null);
    // The body is built first because its pool is complete only once every part has been written;
    // the header (a zero short, then the pool) is nonetheless placed ahead of the body.
    h.s(0).poolInts(pool).raw(w.bytes());
    save("figures", h.bytes());
  }

  /**
   * Each program names its vertex and fragment sources by index into src: basic_pct uses sources 6
   * and 7.
   */
  static final String[][] PROGRAMS = {{"basic_p", "0", "1"}, {"basic_pc", "2", "3"}, {"basic_pt", "4", "5"}, {"basic_pct", "6", "7"}};

  /** "shaders": ShaderProgramBase.loadShaders. Slots: attrib 0 pos, 1 colour, 2 uv; uniform 0 mvp, 1 colour, 2 sampler. */
  static void shaders() throws IOException {
    // Shared head of every vertex shader: the matrix uniform and the position attribute.
    String head = "uniform mat4 u_mvp;\nattribute vec2 a_pos;\n";
    String[] src = {
      head + "void main() { gl_Position = u_mvp * vec4(a_pos, 0.0, 1.0); }\n",
      "precision mediump float;\nuniform vec4 u_color;\nvoid main() { gl_FragColor = u_color; }\n",
      head + "attribute vec4 a_color;\nvarying vec4 v_color;\nvoid main() { v_color = a_color; gl_Position = u_mvp * vec4(a_pos, 0.0, 1.0); }\n",
      "precision mediump float;\nuniform vec4 u_color;\nvarying vec4 v_color;\nvoid main() { gl_FragColor = v_color * u_color; }\n",
      head + "attribute vec2 a_uv;\nvarying vec2 v_uv;\nvoid main() { v_uv = a_uv; gl_Position = u_mvp * vec4(a_pos, 0.0, 1.0); }\n",
      "precision mediump float;\nuniform vec4 u_color;\nuniform sampler2D u_tex;\nvarying vec2 v_uv;\nvoid main() { gl_FragColor = texture2D(u_tex, v_uv) * u_color; }\n",
      head + "attribute vec4 a_color;\nattribute vec2 a_uv;\nvarying vec4 v_color;\nvarying vec2 v_uv;\n"
          + "void main() { v_color = a_color; v_uv = a_uv; gl_Position = u_mvp * vec4(a_pos, 0.0, 1.0); }\n",
      "precision mediump float;\nuniform vec4 u_color;\nuniform sampler2D u_tex;\nvarying vec4 v_color;\nvarying vec2 v_uv;\n"
          + "void main() { gl_FragColor = texture2D(u_tex, v_uv) * v_color * u_color; }\n",
    };
    W w = new W(null);
    w.s(src.length);
    // A source's length is an int rather than a u16, and each char goes out as a single byte.
    for (String s : src) { w.i(s.length()); for (char c : s.toCharArray()) w.b(c); }
    // The program count, a zero short, and then one zero short per program ahead of the records.
    w.s(PROGRAMS.length).s(0);
    for (String[] p : PROGRAMS) w.s(0);
    for (String[] p : PROGRAMS) {
      // Strips "basic_"; the remaining letters say which extras a program has, so "pct" has both
      // colour and texture.
      String f = p[0].substring(6);
      boolean c = f.contains("c"), t = f.contains("t");
      w.a(p[0]).s(Integer.parseInt(p[1])).s(Integer.parseInt(p[2]));
      // The attribute count is 1 for a_pos plus one each for colour and uv; each name is followed
      // by a zero byte and its slot.
      w.s(1 + (c ? 1 : 0) + (t ? 1 : 0)).a("a_pos").b(0).b(0);
      if (c) w.a("a_color").b(0).b(1);
      if (t) w.a("a_uv").b(0).b(2);
      // 3 uniforms with a texture, otherwise 2, slots numbered as in the Javadoc above.
      w.s(t ? 3 : 2).a("u_mvp").b(0).b(0).a("u_color").b(0).b(1);
      if (t) w.a("u_tex").b(0).b(2);
    }
    save("shaders", w.bytes());
  }

  /** Font slots 0..11: {size, style (1 bold, 2 italic), family (0 mono, 2 serif, else sans)}. */
  static final int[][] FONTS = {{24, 1, 1}, {20, 0, 1}, {28, 1, 1}, {36, 1, 1}, {16, 0, 1}, {24, 0, 1},
    {32, 1, 1}, {20, 1, 1}, {18, 0, 1}, {18, 1, 1}, {40, 1, 1}, {14, 0, 1}};

  /** "fonts": TextMeasurer.loadAll. Type 5 (TextRenderer) each, one variant with no language name. */
  static void fonts() throws IOException {
    List<Boolean> pool = new ArrayList<>();
    W w = new W(pool);
    // Each font record: a 1, four absent presence bits, then the size, style and family bytes.
    for (int[] f : FONTS) w.s(1).bits(0, 4).b(f[0]).b(f[1]).b(f[2]);
    W h = new W(null);
    h.s(FONTS.length);
    for (int[] f : FONTS) h.s(5);
    // As in figures, the pool gathered while writing the records is placed ahead of them.
    h.poolInts(pool).raw(w.bytes());
    save("fonts", h.bytes());
  }

  /** 8-bit mono 8 kHz PCM WAV of a plain tone. */
  static byte[] wav(double hz, int samples) {
    W w = new W(null);
    // The RIFF size is 36 + data bytes, the 44-byte header less its first 8, and 8-bit mono makes
    // bytes equal samples; the fmt fields are PCM, 1 channel, 8000 Hz, 8000 bytes/s, block align
    // 1, 8 bits.
    w.raw("RIFF".getBytes()).raw(le(36 + samples)).raw("WAVEfmt ".getBytes()).raw(le(16))
        .b(1).b(0).b(1).b(0).raw(le(8000)).raw(le(8000)).b(1).b(0).b(8).b(0)
        .raw("data".getBytes()).raw(le(samples));
    for (int k = 0; k < samples; k++) {
      // The amplitude ramps up over the first 200 samples and down over the last 200, so an
      // 800-sample sound has only 400 at full level.
      double fade = Math.min(1, Math.min(k, samples - k) / 200.0);
      // 8-bit WAV samples are unsigned with 128 as silence; an amplitude of 40 keeps every sample
      // within 88 to 168.
      w.b(128 + (int) (40 * fade * Math.sin(2 * Math.PI * hz * k / 8000)));
    }
    return w.bytes();
  }

  /**
   * Little-endian, as the WAV header needs, unlike W's big-endian i.
   */
  static byte[] le(int v) { return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}; }

  /** music0..4.wav (menu 0-2, battle 3-4) and sound5..24.wav. */
  static void sounds() throws IOException {
    // Music tones run from 220 to 440 Hz and last 8000 samples, one second; sound k is 300 + 40k
    // Hz for 0.1 s, so sound5 is 500 Hz.
    for (int k = 0; k < 5; k++) save("music" + k + ".wav", wav(220 + 55 * k, 8000));
    for (int k = 5; k < 25; k++) save("sound" + k + ".wav", wav(300 + 40 * k, 800));
  }

  /**
   * "paths" (Loader.preInit, ascii array): asset index to file; 0-4 music, 5-217 sounds (20 files
   * in turn), 218-255 pictures. "strings" (Loader.postInit: keys, then texts, all empty here): texts
   * fall back to their keys.
   */
  static void tables() throws IOException {
    W w = new W(null);
    w.s(256);
    // Index k from 5 to 217 maps to sound 5 + (k - 5) % 20, so index 25 reuses sound5.wav; 218 and
    // up name the pictures that atlases saves.
    for (int k = 0; k < 256; k++) w.a(k < 5 ? "music" + k + ".wav" : k < 218 ? "sound" + (5 + (k - 5) % 20) + ".wav" : "image" + k + ".png");
    save("paths", w.bytes());
    w = new W(null);
    // Two lists of 242 empty strings: the keys first, then the texts.
    for (int pass = 0; pass < 2; pass++) { w.s(242); for (int k = 0; k < 242; k++) w.a(""); }
    save("strings", w.bytes());
  }

  /**
   * "game": DataReader.readObjects. Entry i is BaseEntry.get(i); its type key goes to
   * NameTable.createEntry and its fields to the class's read hook. Ids the code names are placed at
   * those ids (0 GameScreen2, 1 BattleScreen, 2 the map, 5-9 RenderState tables); the rest is
   * allocated from 10 up; unused ids hold key 76 (EmptyTriggerB, no fields).
   */
  static final class GameData {
    /**
     * All N entries are always written; ids that were never placed keep only FILLER's key.
     */
    static final int N = 1262, FILLER = 76;
    /** Keys: StringArrayHolder, ShadeTable, RenderState (tables by frame). */
    static final int SAH = 7, SHADE = 4, TRACK = 3;
    /**
     * A key of 0 marks an id as free.
     */
    static final int[] key = new int[N];
    /**
     * body[id] writes entry id's fields; the bodies run only in write's final loop, so they may
     * read statics assigned after they were created.
     */
    @SuppressWarnings("unchecked")
    static final Consumer<W>[] body = new Consumer[N];
    static int next = 10;

    static int put(int id, int k, Consumer<W> b) {
      // Stops two writers claiming one id, which would otherwise leave only the later body.
      if (key[id] != 0) throw new IllegalStateException("entry " + id + " placed twice");
      key[id] = k;
      body[id] = b;
      return id;
    }

    static int add(int k, Consumer<W> b) {
      // Skips ids already taken and ids that write places later with put, such as 570, 590-600,
      // 616 and 725, since put would throw on them; running past N - 1 throws
      // ArrayIndexOutOfBoundsException.
      while (key[next] != 0 || next == 14 || next == 15 || next == 23 || next == 570 || next >= 590 && next <= 600 || next == 616 || next == 725
          || next == 743 || next == 762) next++;
      return put(next, k, b);
    }

    // ---- shared shapes ----

    /** Widget2: 5 presence bits (w, h, angle, colour, tint), posX, posY in 16.16. */
    static void widget(W w, int x, int y) { w.bits(0, 5).i(x << 16).i(y << 16); }

    /** An inline object of type k (readObjectRef with bit 15 set). */
    static W inline(W w, int k) { return w.s(0x8000 | k); }

    /** Animation (33): Widget2, figure part, no current frame. */
    static void animation(W w, int x, int y, int part) { inline(w, 33); widget(w, x, y); w.s(part).bit(false); }

    /** AttackPattern: kind (a Modifiers entry id), power, [reach], [duration]. */
    static void attack(W w, int kind, int power) { w.s(kind).i(power).bit(false).bit(false); }

    /**
     * Modifier: stat, 4 bits (level bit; set, add, multiply), [s8 level bit], the 16.16 amount.
     * This one adds; a level of 0 or more applies it at that skill level only.
     */
    static void modifier(W w, int stat, int amount, int level) {
      // Flags go lowest bit first: 4 sets only the add bit, and 5 also sets the level bit, after
      // which the level byte follows.
      w.b(stat).bits(level < 0 ? 4 : 5, 4);
      // The level is stored plus one, so level 0 is written as 1.
      if (level >= 0) w.b(level + 1);
      w.i(amount);
    }

    static void requirements(W w, int... triggers) { w.sa(triggers); }

    /** EntityDef (22): name, scene (inline Animation), title, subtitle. */
    static int node(int id, String name, int x, int y, int part, String title, String sub) {
      Consumer<W> b = w -> { w.a(name); animation(w, x, y, part); w.a(title).a(sub); };
      // A negative id takes the next free id from add; otherwise the node is put at that id.
      return id < 0 ? add(22, b) : put(id, 22, b);
    }

    // ---- content ----

    static int DMG_HIT, DMG_SHOT, DMG_LIFT;

    static void write() throws IOException {
      // Texts: string lists (StringArrayHolder) and captions.
      put(1108, SAH, w -> w.as("Ambush", "Wolves on the road", "Bandit raid"));
      put(1115, SAH, w -> w.as("NEW EDITION", "New lands are open on the map."));
      put(1249, SAH, w -> w.as("Rest here until morning?"));
      put(1250, SAH, w -> w.as("Dark Harvest needs the full edition.", "Open the store?"));
      put(1254, SAH, w -> w.as("Are you sure?", "Progress since the last save is lost."));
      put(1259, SAH, w -> w.as("Start the fight?"));
      String[][] captions = {{"1251", "Edition I unlocked"}, {"1252", "Edition II unlocked"}, {"1253", "Edition III unlocked"},
        {"1256", "LEVEL"}, {"1257", "Buy the full edition"}, {"1258", "Upgrade your edition"}, {"1260", "Fight now?"}};
      // Each caption becomes a key-67 entry at the id parsed from its first string.
      for (String[] c : captions) put(Integer.parseInt(c[0]), 67, w -> w.a(c[1]));

      // Fonts by locale (ConfigTable): one table for every locale, font slot k for kind k.
      add(6, w -> { w.s(1).as().s(12); for (int k = 0; k < 12; k++) w.s(k).b(k); });

      // Damage types: Modifiers entries, looked up by the attack's kind.
      // (14 blows, 15 shots, 16 lifts, which knock up, 23 the hero's awareness damage)
      DMG_HIT = put(14, 46, w -> damage(w, 100, false));
      // put returns the id it was given, so DMG_HIT, DMG_SHOT and DMG_LIFT hold 14, 15 and 16 for
      // the config and battle bodies.
      DMG_SHOT = put(15, 46, w -> damage(w, 80, false));
      DMG_LIFT = put(16, 46, w -> damage(w, 100, true));
      put(23, 46, w -> damage(w, 100, false));

      // Sounds: every id from 1140 to 1240 is a sound set; those the code and the attack rules play
      // hold one sound (sound5..24), the rest are empty (sets take slots of a static table of 234).
      String played = " 1149 1168 1169 1186 1187 1188 1189 1190 1191 1192 1193 1194 1195 1196 1199 1200 1201 1202 1203 1204"
          + " 1205 1206 1207 1214 1239 1240 ";
      for (int id = 1140; id <= 1240; id++) {
        // Set id plays sound 5 + id % 20: set 1149 plays sound 14.
        int snd = 5 + id % 20;
        // The spaces on both sides of each id in played keep one id from matching part of a longer
        // one.
        boolean on = played.contains(" " + id + " ");
        // A played set writes a count of 1, its sound and an absent bit; the rest write a count of
        // 0.
        put(id, 66, w -> { w.bit(false).bit(false).s(on ? 1 : 0); if (on) w.s(snd).bit(false); });
      }

      // Notices shown for gamepads (fill colour, picture index in Loader.paths).
      for (int id = 590; id <= 593; id++) { int pic = 219 + id - 590; put(id, 20, w -> w.i(0xFF263238).s(pic)); }

      // The call order fixes the ids that add hands out, so moving a call renumbers every entry
      // added after it.
      tracks();
      items();
      config();
      battle();
      campaign();
      store();

      // Overlay shades (ShadeTable, ShadeTable.forIndex 1-6): entries of figure part, label, one for
      // each input ResultPanel.pickSlot tells (touch, keyboard, gamepad).
      int[] shades = {595, 597, 598, 599, 594, 600};
      // Table k uses part 1100 + k for input kinds 0, 1 and 2, each with an absent bit and an
      // empty label.
      for (int k = 0; k < 6; k++) { int part = 1100 + k; put(shades[k], SHADE, w -> { w.s(3); for (int i = 0; i < 3; i++) w.b(i).s(part).bit(false).a(""); }); }
      // News carousel (CarouselScreen 19): selected id, items of key, picture index, title, link.
      NEWS = add(19, w -> {
        // Starts on picture 223; items 0 to 2 show pictures 223 to 225.
        w.s(223).s(3);
        for (int k = 0; k < 3; k++) w.a("news" + k).s(223 + k).a("News " + (k + 1)).a("http://game.example/news/" + (k + 1));
      });

      // Dark Harvest backdrop (TileBackground): scroll step, two animated layers (x, y, figure parts).
      // (a layer starting 895-898 cues sound 1196, one starting 902 sound 1195)
      put(743, 16, w -> w.i(65536).s(2).s(-200).s(40).sa(890, 891, 895).s(200).s(40).sa(892, 893, 902));

      // Write: count, keys, the bit pool, then every entry's fields in order.
      List<Boolean> pool = new ArrayList<>();
      W fields = new W(pool);
      for (int id = 0; id < N; id++) {
        // Ids that nobody placed get FILLER's key and no fields.
        if (key[id] == 0) key[id] = FILLER;
        // Bodies run here in id order, after every section method has returned, so reads such as
        // PURCHASE and NEWS see their final ids, and pool and bytes come out in the order the
        // reader walks the ids.
        if (body[id] != null) body[id].accept(fields);
      }
      W out = new W(null);
      out.s(N);
      for (int id = 0; id < N; id++) out.s(key[id]);
      // Entry count, one key per id, then the pool and the field bytes, so every key comes before
      // any field.
      out.poolInts(pool).raw(fields.bytes());
      save("game", out.bytes());
    }

    /** Modifiers: enabled, knocking up (lifts) or not, armour scales 0-5 at pct, 6 (armour bit 8) at half. */
    static void damage(W w, int pct, boolean knocks) {
      // bits(0x6, 3) writes false, true, true.
      w.bits(0x6, 3).bool(true).bool(knocks).s(7);
      // Armour scale 6 takes half: 100 gives 50 there, and 80 gives 40.
      for (int k = 0; k < 7; k++) w.b(k).s(k == 6 ? pct / 2 : pct);
    }

    static final String[] SKILLS = {"Strength", "Vitality", "Speed", "Reach", "Fury", "Guard", "Leap", "Dash", "Slam", "Stomp",
      "Whirl", "Uppercut", "Charge", "Combo", "Greed", "Wisdom", "Luck", "Thorns", "Regen", "Focus",
      "Might", "Agility", "Frenzy", "Shield", "Hunter", "Reaper", "Harvest", "Night", "Storm", "Doom"};

    /** GameConfig (762): 13 tuning values, six attack rule lists, modifiers, 30 skills, upgrade rows, tables. */
    static void config() {
      put(762, 47, w -> {
        // baseHealth, baseStrength; runSpeed, jumpLimit, jumpSpeed, doubleJumpSpeed, landingFriction,
        // fallDamage, maxKnockSpeed (16.16); pushSpeed, reach; uppercutJump (16.16), slamMinHeight (px)
        w.s(150).s(10).i(8 << 16).i(18 << 16).i(20 << 16).i(16 << 16).i(2 << 16).i(65536).i(20 << 16);
        w.s(24000).s(48).i(16 << 16).i(100);
        // attack rules (combo, charge, uppercut, slam, stomp, whirlwind), each a plain one (cooldown
        // 5, box 100x100, no effects) and an empowered one from 3 adrenaline (cost 3, more damage,
        // an effect shot on use and on each hit): damage (the uppercut lifts 6 px a tick), optional
        // fields, sound and hit sound (sound sets), z
        for (int list = 0; list < 6; list++) {
          w.s(2);
          for (int rule = 0; rule < 2; rule++) {
            // Power grows with the list and the rule: list 0 gives 4.0 and 6.0, list 5 gives 9.0
            // and 11.0; only the uppercut list, 2, uses DMG_LIFT and sets the second optional bit.
            w.s(list == 2 ? DMG_LIFT : DMG_HIT).i((4 + list + 2 * rule) << 16).bit(false).bit(list == 2);
            if (list == 2) w.i(6 << 16);
            // Plain rules write six clear bits; 0x38 sets bits 3 to 5, which bring in the three
            // fields written next for the empowered rule.
            w.bits(rule * 0x38, 6);
            if (rule > 0) w.b(3).s(364).s(350);
            // Sound set 1201 + list and hit sound set 1207 are both in the played list, so each
            // holds a sound.
            w.s(1201 + list).s(1207).s(0);
          }
        }
        // stun chance (stats 21, 24, 27, 32: 50 %) and length (the stat after: 40 ticks) of the
        // empowered charge, uppercut, slam and stomp
        w.s(8);
        for (int stat : new int[] {21, 24, 27, 32}) { modifier(w, stat, 50 << 16, -1); modifier(w, stat + 1, 40 << 16, -1); }
        w.s(30);
        for (int k = 0; k < 30; k++) {
          // five levels, each adding to one hero stat (stats 0-12: armour, health, power, speeds...)
          int stat = k % 13;
          // Skill k has 5 levels and raises stat k % 13, so skill 13 raises stat 0 again.
          w.b(5).b(k).s(k).a(SKILLS[k]).as("+" + SKILLS[k].toLowerCase()).s(5);
          // Each level adds 0.5 (1 << 15) for stats 9 and up, 10.0 for stat 2 and 1.0 otherwise,
          // written as a separate modifier for level l.
          for (int l = 0; l < 5; l++) modifier(w, stat, stat >= 9 ? 1 << 15 : stat == 2 ? 10 << 16 : 1 << 16, l);
        }
        // "palette": three byte lists, interleaved into rows of three skill indices (0-29) that the
        // level-complete upgrade offers
        w.ba(0, 3, 6, 9, 12, 15, 18, 21, 24, 27).ba(1, 4, 7, 10, 13, 16, 19, 22, 25, 28).ba(2, 5, 8, 11, 14, 17, 20, 23, 26, 29);
        // Ten pairs (k * 5, k * 10), running from (0, 0) to (45, 90).
        w.s(10); for (int k = 0; k < 10; k++) w.b(k * 5).b(k * 10);
        w.s(10); for (int k = 0; k < 10; k++) w.b(k * 10).b(k * 20);
      });
    }

    /**
     * Items (ActorDefLoader): id / 100 - 1 is the equipment slot; price (groupId); groupIndex; the
     * optional pair (figure-sheet frame, RGB) for the hero's look. Hero compares armour (2xx) and
     * weapons (8xx) by groupId/groupIndex and remaps the figure palette when they differ, so those
     * share their price and groupIndex.
     */
    static void items() {
      int[][] items = {{100, 40}, {200, 80}, {201, 80}, {202, 80}, {300, 90}, {400, 120}, {500, 140}, {600, 160},
        {700, 180}, {800, 100}, {801, 100}, {802, 100}, {888, 100}};
      String[] slot = {"Ring", "Armor", "Helmet", "Boots", "Gloves", "Amulet", "Cloak", "Scythe"};
      add(49, w -> {
        w.s(items.length);
        for (int[] it : items) {
          // The tint comes from HUES by id % 8: item 801 takes HUES[1].
          w.bits(4, 3).s(it[0]).s(it[1]).s(0).s(0).i(HUES[it[0] % 8]);
          // Named by slot and id % 100 + 1: item 202 is "Armor 3".
          w.a(slot[it[0] / 100 - 1] + " " + (it[0] % 100 + 1)).s(0);
          w.s(1);
          // Slot to stat: a ring (1xx) raises stat 3, armour (2xx) stat 0 and a scythe (8xx) stat
          // 4; 888 also counts as a scythe.
          int slotStat = new int[] {3, 0, 1, 2, 4, 5, 2, 4}[it[0] / 100 - 1];
          // Stat 2 always gets 10.0 and the others 1 + id % 100, so item 202 adds 3.0.
          modifier(w, slotStat, (slotStat == 2 ? 10 : 1 + it[0] % 100) << 16, -1);
        }
      });
    }

    static int ENCOUNTER;
    static int[] ACTORS = new int[5];

    /** Enemies, spawn tables, the tutorial (570) and one encounter battle, the Dark Harvest ladder. */
    static void battle() {
      // Loot: a coin (Spark 44: kind, coins, bounce %, gravity %, bounces, figure frames) thrown by a
      // burst (BurstTable 45: weight, radius, angle, spread, [scale], spark).
      int coin = add(44, w -> w.b(0).s(5).s(50).s(100).b(2).s(1315).s(1315).s(1315));
      int burst = add(45, w -> w.s(1).s(1).i(4 << 16).s(90).s(60).bit(false).s(coin));
      // What the enemies' attack keys send (figure parts of one disc each): a blast (Blast 61:
      // [shape], shown size, part) hurts what stands in its radius once; a bullet (Bullet 58: life,
      // its blast with end and start radius, pattern, part) flies straight and bursts into it; a
      // missile (HomingMissile 59: a bullet that steers every 5 ticks from the 10th, by up to 20
      // degrees); a beam (Explosion 60: pattern each tick, part) from its host to the target.
      int blast = add(61, w -> { w.bits(8, 4); attack(w, DMG_SHOT, 1 << 16); w.s(32).s(1340).bit(false); });
      // It lives 60 ticks, then bursts into blast with an end radius of 48 and a start radius of
      // 16.
      int bullet = add(58, w -> { w.bits(0, 3).s(60).bit(true).s(blast).s(48).bit(true).s(16).bit(false); attack(w, DMG_SHOT, 2 << 16); w.bits(0, 5).s(1320); });
      // The trailing 10, 5 and 20 are the first steering tick, the interval and the turn in
      // degrees.
      int missile = add(59, w -> { w.bits(0, 3).s(90).bit(false); attack(w, DMG_SHOT, 2 << 16); w.bits(0, 5).s(1325).s(10).s(5).s(20); });
      // 1 << 10 is 1/64 in 16.16, dealt on every tick of the beam.
      int beam = add(60, w -> { w.bit(false).bit(false); attack(w, DMG_HIT, 1 << 10); w.bit(false).s(1346).bit(false).bit(false); });
      // Actor base fields (key, name, flags, [scale], knock scale, bounciness, accel, speed, health,
      // damage scale, [tint], kill score, ...), then each kind's own fields.
      String[] names = {"Diver", "Chaser", "Climber", "Shooter", "Brute"};
      for (int k = 0; k < 5; k++) {
        // Kinds 52 to 56 in order; enemy k's parts start at 300 + 10k, so the Brute uses parts 340
        // to 347.
        int kind = 52 + k, part = 300 + k * 10;
        String name = names[k];
        ACTORS[k] = add(kind, w -> {
          w.a("enemy_" + name.toLowerCase()).a(name);
          // ba(3) writes a count of 1 and the byte 3; the other kinds write an empty list.
          if (kind == 52 || kind == 54) w.ba(3); else w.s(0); // flag 8: flies (no ground collision)
          // the Climber, Shooter and Brute take two of the hero's blows, the Diver and Chaser one
          int health = kind >= 54 ? 60 : 20;
          // In 16.16: bounciness 0.5, accel 0.25, speed 2.0, health 20 or 60, damage scale 1.0,
          // kill score 10.0.
          w.bit(false).i(1).i(32768).i(16384).i(2 << 16).i(health << 16).i(65536).bit(false).i(10 << 16);
          // * binds tighter than <<, so a health of 20 is written as 40 << 16.
          w.s(1).bits(2, 5).b(60).i(2 * health << 16); // a level key (EnemyStateData): twice the health at 60
          w.s(0).s(0);
          w.bit(true); attack(w, DMG_HIT, 5 << 16);
          // 1024 | 64 sets bits 6 and 10 of the 11 flags.
          w.bits(1024 | 64, 11).s(600).b(50).b(100).b(1).b(3).s(burst); // sees 600 px, turns at 50%; drops 1-3 coins
          w.s(48).s(48).s(0).bit(false);
          w.s(180).s(341).sa(part, part + 1, part + 2, part + 3).sa();
          w.bits(0, 5);
          // each ends with the corpse section (part + 6) and the hurt section (part + 7); the Climber
          // hovers 64 px up and fires up to 200 px off, the Shooter leaps 120 px past the hero, the
          // Brute keeps 56-112 px off (the middle, 84, clears both bodies)
          switch (kind) {
            // The Diver's own fields end with sections part + 4 to part + 7.
            case 52: w.s(4).s(32).s(32); attack(w, DMG_HIT, 4 << 16); w.s(part + 4).s(part + 5).s(part + 6).s(part + 7); break;
            case 53: w.s(48); attack(w, DMG_HIT, 6 << 16); w.s(10).s(4).s(part + 6).s(part + 7).bit(false); break;
            case 54: w.s(64).i(2 << 16).bit(false); animation2(w, part + 4, 90, missile, 4); w.s(200).bit(true).s(0).s(part + 6).s(part + 7); break;
            // The Shooter names LANDING, the one part that figures gives 16 frames.
            case 55: w.bit(true); animation2(w, part + 4, 60, bullet, 6); w.s(64).s(30).s(120).s(120); attack(w, DMG_SHOT, 3 << 16); w.s(part + 4).s(LANDING).s(part + 6).s(part + 7); break;
            default: w.bit(true); animation2(w, part + 4, 240, beam, 1); w.s(112).bit(false).s(part + 4).s(part + 6).s(part + 7); break;
          }
        });
      }
      // Spawn tables, one per spawner layer (0 ground, 1 air, 2 ranged): name, weight, entries
      // (level range, weights, cost by level: the Climber, Shooter and Brute cost 3).
      // A spawner picks only actors whose ground collision equals its "mirrored" flag.
      int[] tables = new int[3];
      // Layer 0 holds the Chaser and Brute, layer 1 the Diver and Climber (the two flyers) and
      // layer 2 the Shooter.
      int[][] byLayer = {{1, 4}, {0, 2}, {3}};
      int[] cost = {1, 1, 3, 3, 3};
      for (int layer = 0; layer < 3; layer++) {
        int[] members = byLayer[layer];
        tables[layer] = add(43, w -> {
          // Named after the first member: "table1", "table0" and "table3".
          w.a("table" + members[0]).s(10).s(members.length);
          // Each member: levels 0 to 99, weights 4 and 6, cost c then c + 1, then its actor id.
          for (int m : members) { w.bit(false).b(0).b(99).sa(4, 6).sa(cost[m], cost[m] + 1).s(ACTORS[m]); }
        });
      }
      // Id 0 lists the three table ids in layer order.
      put(0, 40, w -> w.sa(tables));
      // Battle levels: a hero start (23), backdrop (25), ground (24), spawners (42, kinds 0-2), trees;
      // the forest also props (17, 27, 29-31). Fixed actors (spawner kind, actor) come on top of the
      // spawn budget (the tutorial has none).
      level(570, "tutorial", tables, 8, false, 0, ACTORS[1], 0, ACTORS[1]);
      // The tutorial fixes two Chasers to spawner kind 0; the forest fixes a Brute, a Climber and
      // a Shooter to kinds 0, 1 and 2, and its id is kept as ENCOUNTER.
      ENCOUNTER = level(-1, "forest", tables, 16, true, 0, ACTORS[4], 1, ACTORS[2], 2, ACTORS[3]);
      // Dark Harvest: round pickers, loot counts, a ladder of three level bands.
      int loot = add(50, w -> w.s(2).s(200).b(0).b(10).s(2).s(3).s(1).s(800).b(0).b(10).s(2).s(2).s(2));
      int msg = add(50, w -> w.s(1).s(300).b(0).b(10).s(1).s(2));
      put(1, 38, w -> {
        w.sa(loot, msg).ba(1, 2, 3).s(3);
        int[][] bands = {{0, 4}, {5, 9}, {10, 99}};
        // Bands 0-4, 5-9 and 10-99; the strength pair is 10 + 5b to 20 + 5b, so the band from 5
        // gives 35 and 45.
        for (int[] b : bands) w.b(b[0]).b(b[1]).sa(4, 2).sa(10 + b[0] * 5, 20 + b[0] * 5).bit(false).s(ENCOUNTER);
      });
    }

    /**
     * Animation2: mode 1 (keys aimed at the target, up to 180 degrees off), the attack section, a
     * delay after each attack, its firing frame count, one key: on tick 2, attachment id leaves
     * 24 px above the feet at speed px a tick.
     */
    static void animation2(W w, int section, int delay, int id, int speed) {
      // Sets flags 0, 2 and 4 of 8, then mode 1, the section, the 180 limit, the delay and FRAMES
      // firing frames.
      w.bits(1 | 4 | 16, 8).b(1).s(section).s(180).s(delay).s(FRAMES);
      // One key on tick 2 with offsets 0 and -24 px and the speed, all in 16.16; the shift keeps
      // -24 negative.
      w.s(1).b(2).i(0).i(-24 << 16).i(speed << 16).i(0).s(id);
    }

    static int level(int id, String name, int[] tables, int columns, boolean props, int... fixed) {
      int table = add(21, w -> {
        // The child count must match the objects written below: 6 fixed ones, one tree per 4
        // columns and 5 props, so 6 + 4 + 5 = 15 for the forest and 8 for the tutorial.
        w.a(name).s(6 + columns / 4 + (props ? 5 : 0));
        inline(w, 23); inline(w, 34); widget(w, 64, 0); w.s(0);
        // the backdrop strip (TiledSprite 35: Widget2, picture index, frame, alpha)
        inline(w, 25); inline(w, 35); widget(w, 0, 0); w.s(227).s(0).b(255);
        // scenery: trees (Repeater 28 of a Tower 32 showing a sprite), back layer 0 and front layer 1
        for (int k = 0; k < columns / 4; k++) {
          // Tree k stands at x 200 + 500k, 16 px down, and shows sprite 9 or 10 in turn.
          inline(w, 28); inline(w, 32); widget(w, 200 + 500 * k, -16); w.s(9 + k % 2).bit(false);
          // Even trees write a present bit and layer byte 0; odd trees leave the field absent.
          if (k % 2 == 0) w.bit(true).b(0); else w.bit(false);
        }
        inline(w, 24); inline(w, 36); tileLayer(w, columns);
        // Spawner k stands at x 400 + 300k with kind byte k; the flag is false only for kind 1,
        // the air layer, so it picks the flyers.
        for (int k = 0; k < 3; k++) { inline(w, 42); inline(w, 34); widget(w, 400 + 300 * k, 0); w.s(0); w.b(k).bool(k != 1).s(300).bit(false); }
        if (props) {
          // a grave that tells its tale nearby (ResourceRef 17: part, title, text, shade table 1)
          inline(w, 17); animation(w, 1500, 0, 1350); w.s(1350).a("Old grave").a("Here lies a reaper who stood still.").b(1);
          // crows (SceneNode 27: an ambient ScheduledTask)
          inline(w, 27); animation(w, 900, -160, 1355);
          // a rock in the way (SpawnPoint 29: a Backdrop at zoom 1.0, not looping)
          inline(w, 29); animation(w, 1800, 0, 1360); w.i(65536).bool(false);
          // a nest behind it (Spawner2 30: DelayedStrike; strike actor, chance %, height px): a Diver
          // 100 px up
          inline(w, 30); animation(w, 1950, 0, 1365); w.i(ACTORS[0]).b(100).b(100);
          // a cannon hung facing the start (PathSpawner 31: ShotEmitter; kind, speed, flipped: shots
          // pass it, power, [knockback], [lift], [delay]): a blow of 2 every 150 ticks at 8 px a tick
          inline(w, 31); inline(w, 33); w.bits(1, 5).i(-65536).i(480 << 16).i(0).s(1370).bit(false);
          // DMG_HIT is written as a single byte here, which holds because its id is 14.
          w.b(DMG_HIT).i(8 << 16).bool(true).i(2 << 16).bit(false).bit(false).bit(true).s(150);
        }
      });
      Consumer<W> b = w -> {
        w.a("battle_" + name).s(table).i(0).s(100).s(100).s(fixed.length / 2); // keys are unique
        // The spawner kind as a byte, two absent bits, then the actor id; fixed holds (kind,
        // actor) pairs, so its length / 2 is the count written above.
        for (int k = 0; k < fixed.length; k += 2) w.b(fixed[k]).bit(false).bit(false).s(fixed[k + 1]);
        w.s(3);
        for (int k = 0; k < 3; k++) w.b(k).s(tables[k]).bit(false);
      };
      return id < 0 ? add(41, b) : put(id, 41, b);
    }

    /**
     * TileMapLayer (36): Widget2; tileset (column width, one flag byte per tile: bit 0 makes a pit,
     * the figure section drawing the tiles); one tile index per column (1-based, 0 none).
     */
    static void tileLayer(W w, int columns) {
      widget(w, 0, 0);
      // Column width 128 px, a single tile-flag byte of 0 (no pit), and figure section 1199.
      w.s(128).ba(0).s(1199);
      w.s(columns);
      // Every column shows tile 1, so a 16-column ground spans 16 * 128 = 2048 px.
      for (int k = 0; k < columns; k++) w.b(1);
    }

    /** RenderState (3) tables: n frames, each an int[]; 16.16 values. */
    static void tracks() {
      int[] shake = {4, -4, 3, -3, 2, -2, 1, -1, 0};
      // Nine one-value frames swinging from 4 px down to 0; table 6 shifts one bit further,
      // doubling each value.
      put(5, TRACK, w -> { w.s(shake.length); for (int v : shake) w.s(1).i(v << 16); });
      put(6, TRACK, w -> { w.s(shake.length); for (int v : shake) w.s(1).i(v << 17); });
      // 0.5 + 0.5 sin over 32 frames, one full wave: frame 8 gives 32768 + 32767 = 65535.
      put(7, TRACK, w -> { w.s(32); for (int k = 0; k < 32; k++) w.s(1).i(32768 + (int) (32767 * Math.sin(k * Math.PI / 16))); });
      // 100 frames rising by 5 from 100.0, so frame 99 is 595.0.
      put(8, TRACK, w -> { w.s(100); for (int k = 0; k < 100; k++) w.s(1).i((100 + 5 * k) << 16); });
      // 1.0 with a ripple of about 0.09 (6000 / 65536) over 16 frames.
      put(9, TRACK, w -> { w.s(16); for (int k = 0; k < 16; k++) w.s(1).i(65536 + (int) (6000 * Math.sin(k * Math.PI / 8))); });
    }

    /**
     * The map: nodes, start script, three quests, a shop, a story choice, the trial's offer, and
     * encounters: on arrival (82), on approach (81) and at random on trips.
     */
    static void campaign() {
      // These three nodes take ids from add; the village and ruins below are put at 616 and 725,
      // which other entries name directly.
      int crossroads = node(-1, "crossroads", 420, 520, 1002, "Crossroads", "A fortune teller waits here");
      int forest = node(-1, "forest", 760, 420, 1003, "Dark Forest", "Wolves hunt here");
      int pass = node(-1, "pass", 1260, 200, 1005, "Mountain Pass", "Bandits hold the road");
      node(616, "village", 200, 360, 1001, "Village", "Home. The smith sells gear");
      node(725, "ruins", 560, 240, 1004, "Old Ruins", "Something stirs below");
      // The map table lists its five nodes, village and ruins first.
      int table = add(21, w -> w.a("map").s(5).s(616).s(725).s(crossroads).s(forest).s(pass));
      // Triggers (key 84 reveals a node; 80 shows a message; 79 pays gold and xp).
      int r1 = add(84, w -> w.s(616).bit(false));
      int r2 = add(84, w -> w.s(crossroads).bit(false));
      int r3 = add(84, w -> w.s(725).bit(false));
      int r4 = add(84, w -> w.s(forest).bit(false));
      int hello = add(80, w -> w.a("Welcome, reaper. Travel to the Old Ruins."));
      // An arrival encounter (82) at the forest: node, battle, strength table, flags, text.
      int wolves = add(82, w -> w.bit(true).s(forest).s(ENCOUNTER).sa(10, 20).bit(true).b(20).b(0).a("Wolves block the path!").bit(false));
      // The start script also takes up quest 1061 (key 77), the one the welcome points to.
      int ruinsQuest = add(77, w -> w.bit(true).s(1061));
      // Id 1081 is the start script: it reveals four nodes, then runs the arrival encounter, the
      // greeting and the ruins quest, in that order.
      put(1081, 71, w -> requirements(w, r1, r2, r3, r4, wolves, hello, ruinsQuest));
      // Ids 1110 to 1112 only show the greeting.
      for (int t = 0; t < 3; t++) put(1110 + t, 71, w -> requirements(w, hello));
      // The pass quest, which the ruins quest's end starts (75). Its start shows the news carousel
      // (87) and offers the quest: crossing takes it up (77) after pointing its target at a node
      // drawn from a list (83: of one; that node also gets an arrival encounter), refusing ends it
      // (78). Its end pays, gives a skill point (86), takes the pass off the map (85), checks the
      // edition (89: all of (93) tier >= 1 (94)) and puts raiders on the approach to the village (81).
      int news = add(87, w -> w.s(NEWS));
      int offer = add(73, w -> w.bit(false).a("Mountain Pass").a("Bandits hold the road to the pass. Will you cross it?").bit(false));
      int draw = add(83, w -> w.sa(pass));
      int accept = add(77, w -> w.bit(false));
      int refuse = add(78, w -> {});
      int cross = add(74, w -> w.a("Cross it").sa(draw, accept));
      int stay = add(74, w -> w.a("Refuse").sa(refuse));
      int choose = add(76, w -> {});
      int passStart = add(71, w -> requirements(w, news, offer, cross, stay, choose));
      int passPay = add(79, w -> w.bit(true).i(200).bit(true).i(100));
      int skill = add(86, w -> {});
      int closed = add(85, w -> w.s(pass));
      int tier = add(94, w -> w.b(3).b(1).i(1));
      int all = add(93, w -> w.sa(tier));
      int beyond = add(80, w -> w.a("Your edition opens the lands beyond the pass."));
      int more = add(80, w -> w.a("The full edition opens the lands beyond the pass."));
      int owned = add(71, w -> requirements(w, beyond));
      int unowned = add(71, w -> requirements(w, more));
      int edition = add(89, w -> w.sa(all).s(owned).bit(true).s(unowned));
      int raiders = add(81, w -> w.bit(true).s(616).s(ENCOUNTER).sa(10, 20).bit(true).b(20).b(0).a("Raiders wait on the road home!").bit(false));
      int passEnd = add(71, w -> requirements(w, passPay, skill, closed, edition, raiders));
      int passTarget = add(91, w -> w.s(pass));
      int passQuest = add(69, w -> w.a("quest_pass").bit(false).bit(false).s(passStart).s(passEnd).sa(passTarget).a("Cross the Mountain Pass"));
      // Quests: 1061 (go to the ruins) and 1037 (the intro), each: start and end scripts, targets.
      int reward = add(79, w -> w.bit(true).i(100).bit(true).i(50));
      int done = add(80, w -> w.a("The ruins are cleared."));
      int next = add(75, w -> w.bit(true).s(passQuest).bit(false));
      int start = add(71, w -> requirements(w));
      int end = add(71, w -> requirements(w, reward, done, next));
      int target = add(91, w -> w.s(725));
      // Quest 1037 below reuses 1061's start, end and target entries.
      put(1061, 69, w -> w.a("quest_ruins").bit(false).bit(false).s(start).s(end).sa(target).a("Reach the Old Ruins"));
      put(1037, 69, w -> w.a("quest_intro").bit(false).bit(false).s(start).s(end).sa(target).a("Explore the land"));
      // Story choice at the crossroads: prompt (73), two options (74), run the pick (76).
      int gift = add(79, w -> w.bit(true).i(25).bit(false));
      int thanks = add(80, w -> w.a("The teller smiles and hands you a coin purse."));
      int leave = add(80, w -> w.a("You walk on."));
      int prompt = add(73, w -> w.bit(false).a("Fortune Teller").a("Cross my palm and hear your fate?").bit(false));
      // A story pop-up (TextPopup 18: picture index, lines), opened by trigger 87 with its id.
      int story = add(18, w -> w.s(226).as("The teller turns a card: a reaper under a red moon.",
          "\"Harvest comes to those who walk the dark roads.\""));
      int tale = add(87, w -> w.s(story));
      // The dark road: the next trip to the forest meets a random encounter (88: bonus 100 percent).
      int warning = add(88, w -> w.s(forest).b(100));
      int yes = add(74, w -> w.a("Listen").sa(gift, thanks, warning, tale));
      int no = add(74, w -> w.a("Walk on").sa(leave));
      int pick = add(76, w -> {});
      // The trial's offer at the ruins (the purchase screen, 87), on arrival and by the Fortune button.
      int buy = add(87, w -> w.s(PURCHASE));
      // Shop stock: item id, level range, weights.
      int stock = add(50, w -> w.s(3).s(202).b(0).b(10).s(1).s(3).s(300).b(0).b(10).s(1).s(2).s(802).b(0).b(10).s(1).s(1));
      // The number of random-encounter entries that follow the map's chance fields.
      int events = 1;
      put(2, 37, w -> {
        // distance scale, base chance and chance scale of random encounters on trips over 160 px:
        // -60 + 100 * distance / 1000 percent keeps trips up to 600 px safe (all between the
        // first four nodes); the 700 px from the ruins to the pass has a 10 percent chance
        w.s(table).i(1000).s(-60).s(100);
        // The one random encounter: levels 0 to 99, weights 4 and 4, strength 10 to 20, and the
        // forest battle.
        w.i(events).b(0).b(99).sa(4, 4).sa(10, 20).bit(false).s(ENCOUNTER);
        // One shop, at the village, with its stock, name and line.
        w.i(1).s(616).s(stock).a("Smith").a("Fine steel, fair prices.");
        // Two scripted nodes: the crossroads runs the prompt, both options and the pick, and the
        // ruins runs the purchase-screen trigger.
        w.i(2).s(crossroads).sa(prompt, yes, no, pick).s(725).sa(buy);
        w.i(1).s(616);
      });
    }

    /** The trial's purchase screen and the news carousel: added after campaign(), read when its triggers 87 are written. */
    static int PURCHASE, NEWS;

    /** Store (1241): three edition cards and their info; the trial's purchase screen (11: title, lines). */
    static void store() {
      put(1241, 62, w -> {
        w.s(3);
        String[] t = {"EDITION I", "EDITION II", "EDITION III"};
        int[] c = {0xFF2E7D32, 0xFF1565C0, 0xFF6A1B9A};
        // Card k: tier byte k + 1, title, subtitle and ARGB colour.
        for (int k = 0; k < 3; k++) w.b(k + 1).a(t[k]).a("Unlock tier " + (k + 1)).i(c[k]);
        w.s(3);
        // Info entry k: int tier k + 1, its title and one line of text.
        for (int k = 0; k < 3; k++) w.i(k + 1).a(t[k]).a("More lands, items and Dark Harvest");
      });
      // Taken from add after campaign's trigger that writes this id has been created; that trigger
      // reads the value only when its body runs in write.
      PURCHASE = add(11, w -> w.as("The full game", "The trial ends at the Old Ruins.", "Buy the full game?"));
    }
  }
}
