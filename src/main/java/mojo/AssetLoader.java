/*
 * Lazily loads the sprite sheets in "atlases" on the first load call and keeps the "image" sheet
 * as the shared atlas. The three load methods then load the "font", "image" or "figure" sheet.
 * getAtlasEntry reads cached frames from the shared atlas, so one of the load methods must run
 * before it. The other helpers read packed 4-bit fields or build images and sounds from
 * Loader.paths entries.
 */
package mojo;

public class AssetLoader {
    private static SpriteSheet atlases;

    AssetLoader() {
    }

    private static void ensureLoaded() {
        if (atlases == null) {
            SpriteSheet.loadSheets("atlases");
            atlases = SpriteSheet.findSheet("image");
        }
    }

    public static void loadSounds() {
        ensureLoaded();
        SpriteSheet atlas = SpriteSheet.findSheet("font");
        atlas.loadAll();
    }

    public static void loadTextures() {
        ensureLoaded();
        atlases.loadAll();
        atlases.preloadCache();
    }

    public static void loadFigures() {
        ensureLoaded();
        SpriteSheet atlas = SpriteSheet.findSheet("figure");
        atlas.loadAll();
    }

    public static int nibble(int packed, int index) {
        // Multiplication binds tighter than the shift, and the shift tighter than the mask. For
        // example, index 2 on 0x321 shifts right by 8 and masks to 3.
        return packed >> index * 4 & 0xf;
    }

    public static Image getAtlasEntry(int index) {
        return atlases.cacheFrame(index);
    }

    public static int vertexSize(int mask) {
        // Mask 0 gives 2. Otherwise field 1 counts once and fields 0 and 2 to 5 count four times
        // each, so 0x21 gives 1*4 + 2 = 6.
        return mask == 0 ? 2 : nibble(mask, 0) * 4 + nibble(mask, 1) + nibble(mask, 2) * 4
                + nibble(mask, 3) * 4 + nibble(mask, 4) * 4 + nibble(mask, 5) * 4;
    }

    public static Image getFigure(int index) {
        String path = Loader.paths[index];
        return Platform.loadImage(path);
    }

    public static Sound getSound(int index) {
        Sound source = Platform.createSource(0, Loader.paths[index]);
        // Sources made here loop, unlike the ones from getSprite, which are created with type 1
        // and left as returned.
        source.setLooping(true);
        return source;
    }

    public static Sound getSprite(int index) {
        return Platform.createSource(1, Loader.paths[index]);
    }
}
