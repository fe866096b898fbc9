/*
 * Builds and runs one playable map. readFields loads the map's scene table, its scales and its
 * packed actor and spawn-table lists; enter then lays the terrain into coarse and fine cells,
 * creates scenery sprites, and either rolls a fresh actor layout (recording it into the context
 * stream when one is given) or replays a recorded one. Actors wait in sortedObjects and enter the
 * screen while their cost fits the budget; onObjectRemoved returns cost, releases more and counts
 * kills, and advance places the exit once all active actors are down. stepTowards and its helpers
 * clip movement at cells whose value differs from the start cell.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;
import mojo.Rect;

public final class MapView extends GameObject {


    /**
     * Static scratch for enter's spawn-table roll: up to 32 weighted candidates per layer, and one
     * chosen (table id, extra) pair for each of the four layers, shared by every MapView.
     */
    private static final int[] candidateWeights = new int[32];
    private static final int[] candidateEntries = new int[64];
    private static final int[] chosenEntries = new int[8];

    /**
     * Static generator state, copied from the context in enter and advanced once per chance-spawn
     * node, so the same seed and node order give the same rolls.
     */
    private static long seed;

    private EntityTable mapData;
    long sourceId;

    private SceneNode triggerNode;
    private TileMapLayer tileData;

    private int activeBits;
    private Spawner[] objects;
    private short[] entries;

    private final ObjectList sortedObjects = new ObjectList();
    private int[] spawnTable;

    /**
     * Terrain cells: coarseCells has one entry per 128-unit tile column, fineCells has 16 per
     * column at 8 units each; extent is the map width in those units (columns × 128).
     */
    private int fineCellCount;
    private int extent;
    private int[] coarseCells;
    private int[] fineCells;
    private int originY;
    private int scaleX;
    private int scaleY;
    /**
     * killCount counts removed active actors, activeLimit is how many active actors the layout
     * holds (at least 1), and consumed and budget track the cost of released actors against the
     * allowed total.
     */
    private int killCount;

    private int consumed;
    private int budget;
    /**
     * spawnedCount is reset to 0 by enter and set to 1 when advance places the exit.
     */
    public int spawnedCount;
    public int lastCount;
    public int activeLimit;
    // 1 hides the HUD progress bar; nothing sets it, so the bar shows.
    int displayMode;

    @Override
    public final void readFields(DataReader reader) {
        String key = reader.readAscii();
        sourceId = NameTable.register(key, this);
        mapData = (EntityTable) reader.readObject();
        originY = reader.readInt();
        // Scales arrive as percentages and become 16.16 fixed point: 150 gives (150 << 16) / 100 =
        // 98304, which is 1.5.
        scaleX = (reader.readShort() << 16) / 100;
        scaleY = (reader.readShort() << 16) / 100;
        int entryCount = reader.readShort();
        // Each entry is three shorts: actor kind, (min << 8) | max, and the id that enter fetches
        // as an Actor through BaseEntry.get.
        entries = new short[entryCount * 3];
        for (int i = 0; i < entryCount; i++) {
            int type = reader.readUnsignedByte();
            int min = reader.readBit() ? reader.readByte() : 0;
            int max = reader.readBit() ? reader.readByte() : 0;
            int defId = reader.readShort();
            entries[i * 3 + 0] = (short) type;
            entries[i * 3 + 1] = (short) ((min << 8) | max);
            entries[i * 3 + 2] = (short) defId;
        }
        int refCount = reader.readShort();
        spawnTable = new int[refCount * 2];
        for (int i = 0; i < refCount; i++) {
            int baseId = reader.readByte();
            int extra = reader.readShort();
            // The first byte lands in the low bits and is matched as the layer in enter; the short
            // goes to the high half and is used there as the SpawnTable id. The second int holds
            // readFlags data, or 0 when its bit is absent.
            spawnTable[i * 2 + 0] = (extra << 16) | baseId;
            if (reader.readBit()) {
                spawnTable[i * 2 + 1] = reader.readFlags();
            }
        }
    }

    public final int getProgress() {
        // Integer percent of active actors removed: 3 of 8 gives 37. enter forces activeLimit to
        // at least 1, so once enter has run this never divides by zero.
        return killCount * 100 / activeLimit;
    }

    public final int getExtent() {
        return extent;
    }

    /**
     * Runs every frame while the level plays. Once every active actor is down, the exit (a
     * Charger) is placed once, under the hero; standing at it for 20 ticks wins the level.
     */
    public final void advance() {
        if (spawnedCount == 0 && killCount >= activeLimit) {
            spawnedCount = 1;
            Charger exit = Charger.obtain();
            int x = GameScreen2.player.posX;
            // The exit's Y is coarseValueAt of the hero's 16.16 X, the negated fine-cell value
            // there.
            exit.start(x, coarseValueAt(x));
            GameScreen2.instance.addSprite(exit);
        }
    }

    /**
     * The tiles are drawn by the Background and every prop and actor draws itself, so the map
     * itself queues nothing.
     */
    public final void render() {
    }

    public final void enter(Background bg, MapContext ctx) {
        seed = ctx.seed;
        int prevCount = lastCount;
        bg.setup(mapData, originY, scaleX, scaleY);
        spawnedCount = 0;
        lastCount = bg.width();
        // The first pass only counts Spawner nodes (to size objects) and finds the trigger and the
        // tile layer; the cells must be built from that layer before the second pass marks ranges
        // in them, and a map with no flag-24 node fails at tileData below.
        SceneNode[] nodes = mapData.entries;
        int objCount = 0;
        for (int i = 0; i < nodes.length; i++) {
            SceneNode node = nodes[i];
            switch (node.flags) {
                case 42:
                    objCount++;
                    break;
                case 23:
                    triggerNode = node;
                    break;
                case 24:
                    tileData = (TileMapLayer) node.getScene();
                    break;
            }
        }
        TileMapData tiles = tileData.getTileset();
        int cols = tileData.columns();
        int perTile = cols * 16;
        int coarseCount = cols * 128;
        coarseCells = new int[cols];
        fineCells = new int[perTile];
        byte[] indices = tileData.getTileIndices();
        byte[] pixels = tiles.pixels;
        // Only the first cols tile indices are read. Index 0 is empty; otherwise index - 1 selects
        // a tileset pixel byte, and a set low bit marks the column's coarse cell and all 16 fine
        // cells as -1000. Other cells stay 0.
        for (int i = 0; i < cols; i++) {
            int id = indices[i] & 0xFF;
            if (id == 0) {
                continue;
            }
            id--;
            if ((pixels[id] & 1) == 0) {
                continue;
            }
            coarseCells[i] = -1000;
            for (int j = 0; j < 16; j++) {
                fineCells[16 * i + j] = -1000;
            }
        }
        fineCellCount = perTile;
        extent = coarseCount;
        int objIndex = 0;
        objects = new Spawner[objCount];
        for (int i = 0; i < nodes.length; i++) {
            SceneNode node = nodes[i];
            switch (node.flags) {
                case 17: {
                    ResourceRef ref = (ResourceRef) node;
                    Animation anim = (Animation) ref.getScene();
                    Overlay overlay = Overlay.obtain();
                    overlay.init(anim, ref.kind, ref.nameKey, ref.pathKey, ShadeTable.forIndex(ref.count));
                    GameScreen2.instance.addSprite(overlay);
                    break;
                }
                case 27:
                    // Animated scenery is skipped entirely when NameTable.lowMemory is set.
                    if (!NameTable.lowMemory) {
                        Animation anim = (Animation) node.getScene();
                        int frameCount = anim.applyState().getFrameCount();
                        ScheduledTask st = ScheduledTask.obtain();
                        st.setup(anim, frameCount);
                        GameScreen2.instance.addSprite(st);
                    }
                    break;
                case 30: {
                    Spawner2 s = (Spawner2) node;
                    int threshold = s.spawnX;
                    // One step of the 48-bit linear congruential generator that java.util.Random
                    // uses; bits 17 to 47 give a non-negative int, so % 100 yields 0..99 and
                    // spawnX acts as a percent chance (spawnX 30 spawns on about 30% of rolls).
                    seed = (seed * 25214903917L + 11L) & 281474976710655L;
                    if ((int) (seed >> 17) % 100 < threshold) {
                        Animation anim = (Animation) s.getScene();
                        int frameCount = anim.applyState().getFrameCount();
                        DelayedStrike ds = DelayedStrike.obtain();
                        ds.start(anim, frameCount, s.spawnId, s.spawnY);
                        GameScreen2.instance.addSprite(ds);
                    }
                    break;
                }
                case 31: {
                    PathSpawner ps = (PathSpawner) node;
                    Animation anim = (Animation) ps.getScene();
                    int frameCount = anim.applyState().getFrameCount();
                    boolean flag = ps.flip;
                    ShotEmitter sp = ShotEmitter.obtain();
                    sp.start(anim, frameCount, ps.kind, ps.speed, flag, ps.path, ps.delay);
                    GameScreen2.instance.addSprite(sp);
                    // Non-flipped emitters mark the cells under their bounds, from r.left to
                    // r.left + r.right, with value 1.
                    if (!flag) {
                        Rect r = sp.getShape().getBounds();
                        markRange(r.left, r.right + r.left, 1);
                    }
                    break;
                }
                case 29: {
                    SpawnPoint sp = (SpawnPoint) node;
                    Animation anim = (Animation) sp.getScene();
                    int frameCount = anim.applyState().getFrameCount();
                    boolean flag = sp.looping;
                    Backdrop bk = Backdrop.obtain();
                    bk.init(anim, frameCount, sp.spawnTime, flag);
                    GameScreen2.instance.addSprite(bk);
                    // Non-looping backdrops mark their span with -r.top, so coarseValueAt there
                    // reads r.top; a non-negative spawnTime marks 1 instead.
                    if (!flag) {
                        Rect r = bk.getShape().getBounds();
                        int val = -r.top;
                        if (sp.spawnTime >= 0) {
                            val = 1;
                            int x = bk.posX;
                        }
                        markRange(r.left, r.right + r.left, val);
                    }
                    break;
                }
                case 42:
                    // Each Spawner sets the bit of its kind. Kinds must be 0..3, since only those
                    // layers are rolled and chosenEntries holds four pairs.
                    Spawner s = (Spawner) node;
                    activeBits |= 1 << s.getKind();
                    objects[objIndex++] = s;
                    break;
            }
        }
        BitStream bs = ctx.stream;
        // No stream, or an empty one, means a fresh layout is rolled; a non-empty stream is
        // replayed in the else branch.
        if (bs == null || bs.length() <= 0) {
            int baseVal = ctx.baseValue;
            int[] spawnRefs = spawnTable;
            int refCount = spawnRefs.length / 2;
            short[] levelRefs = GameScreen2.instance.levelData;
            // For each layer that has a Spawner, the candidates are spawnTable pairs on that layer
            // whose SpawnTable range minX..maxX contains baseValue, weighted by the table's group.
            for (int layer = 0; layer < 4; layer++) {
                int mask = 1 << layer;
                int totalWeight = 0;
                if ((activeBits & mask) == 0) {
                    continue;
                }
                int matchCount = 0;
                int pos = 0;
                for (int i = 0; i < refCount; i++) {
                    int pair = spawnRefs[pos++];
                    int extra = spawnRefs[pos++];
                    int refId = pair >> 16;
                    if (layer != (pair & 255)) {
                        continue;
                    }
                    SpawnTable st = (SpawnTable) BaseEntry.get(refId);
                    if (baseVal < st.minX || baseVal > st.maxX) {
                        continue;
                    }
                    totalWeight += st.group;
                    candidateWeights[matchCount] = st.group;
                    candidateEntries[matchCount * 2 + 0] = refId;
                    candidateEntries[matchCount * 2 + 1] = extra;
                    matchCount++;
                }
                // If the map offers none, the level's own table ids are tried, with extra 0.
                if (matchCount == 0) {
                    for (int i = 0; i < levelRefs.length; i++) {
                        short refId = levelRefs[i];
                        SpawnTable st = (SpawnTable) BaseEntry.get(refId);
                        if (baseVal < st.minX || baseVal > st.maxX) {
                            continue;
                        }
                        totalWeight += st.group;
                        candidateWeights[matchCount] = st.group;
                        candidateEntries[matchCount * 2 + 0] = refId;
                        candidateEntries[matchCount * 2 + 1] = 0;
                        matchCount++;
                    }
                }
                int selIndex = MathUtil.pickWeighted(candidateWeights, matchCount, totalWeight, 0);
                chosenEntries[layer * 2 + 0] = candidateEntries[selIndex * 2 + 0];
                chosenEntries[layer * 2 + 1] = candidateEntries[selIndex * 2 + 1];
            }
            // Every Spawner gets the table and extra chosen for its kind.
            for (int i = 0; i < objects.length; i++) {
                Spawner sp = objects[i];
                int kind = sp.getKind();
                int refId = chosenEntries[kind * 2 + 0];
                int extra = chosenEntries[kind * 2 + 1];
                sp.setTable((SpawnTable) BaseEntry.get(refId), extra);
            }
            int entryCount = entries.length / 3;
            // Each fixed entry is queued on the first Spawner of the same kind whose isMirrored
            // equals the actor's canCollide, and an entry with no such Spawner is dropped; low is
            // the packed max byte and high the min byte.
            for (int i = 0; i < entryCount; i++) {
                short kind = entries[i * 3 + 0];
                short range = entries[i * 3 + 1];
                short defId = entries[i * 3 + 2];
                int high = range >> 8;
                byte low = (byte) (range & 255);
                Actor actor = (Actor) BaseEntry.get(defId);
                boolean collides = actor.canCollide();
                Spawner target = null;
                for (int j = 0; j < objects.length; j++) {
                    Spawner candidate = objects[j];
                    if (kind == candidate.getKind() && collides == candidate.isMirrored()) {
                        target = candidate;
                        break;
                    }
                }
                if (target != null) {
                    target.enqueue(actor, 0, low, high);
                }
            }
            int totalDifficulty = 0;
            int budget = ctx.remaining;
            // Rounds repeat while at least one Spawner accepts an entry, and each accepted entry's
            // altWeightAt(baseValue) is taken from the budget; the loop also stops when the budget
            // lands exactly on 0.
            while (true) {
                int ok = 0;
                for (int j = 0; j < objects.length; j++) {
                    Spawner sp = objects[j];
                    if (!sp.pickEntry(baseVal, budget)) {
                        continue;
                    }
                    ok++;
                    int difficulty = sp.takeEntry(baseVal).altWeightAt(baseVal);
                    if (difficulty == 0) {
                        continue;
                    }
                    totalDifficulty = Math.max(totalDifficulty, difficulty);
                    budget -= difficulty;
                }
                if (ok == 0 || budget == 0) {
                    break;
                }
            }
            // Spawners emit their actors into sortedObjects with the context cooldown; the list is
            // shuffled, then sorted by compare into descending priorityWeight.
            sortedObjects.clear();
            for (int i = 0; i < objects.length; i++) {
                Spawner sp = objects[i];
                sp.render(sortedObjects, ctx.cooldown);
            }
            sortedObjects.shuffle();
            sortedObjects.sort(this);
            if (bs != null) {
                bs.rewind();
                // Each record is 16 bytes (a long id and four shorts) after a 2-byte count, so a
                // 162-byte buffer holds at most 10 actors and any extra actors are not written.
                // Positions keep only the integer part of their 16.16 values.
                int capacity = (bs.getBytes().length - 2) / 16;
                int writeCount = Math.min(sortedObjects.size(), capacity);
                bs.writeShort(writeCount);
                for (int i = 0; i < writeCount; i++) {
                    Actor actor = (Actor) sortedObjects.get(i);
                    long id = actor.getSeed();
                    short aVal = actor.cost;
                    short bVal = actor.variant;
                    int cVal = actor.posX >> 16;
                    int dVal = actor.posY >> 16;
                    bs.writeLong(id);
                    bs.writeShort(aVal);
                    bs.writeShort(bVal);
                    bs.writeShort(cVal);
                    bs.writeShort(dVal);
                }
                bs.finish();
            }
        } else {
            int cooldown = ctx.cooldown;
            int count = bs.readShort();
            sortedObjects.clear();
            sortedObjects.ensureCapacity(count);
            for (int i = 0; i < count; i++) {
                long id = bs.readLong();
                int aVal = bs.readShort();
                int bVal = bs.readShort();
                int cVal = bs.readShort();
                int dVal = bs.readShort();
                // flip alternates -1, +1, -1 and so on by record index.
                int flip = (i & 1) * 2 - 1;
                // Ids unknown to NameTable are skipped; each found actor is copied, gets the
                // recorded cost and variant, and spawns at the recorded position shifted back to
                // 16.16.
                Actor actor = (Actor) NameTable.lookup(id);
                if (actor != null) {
                    Actor copy = (Actor) actor.copy();
                    copy.cost = (short) aVal;
                    copy.variant = (short) bVal;
                    copy.spawnAt(cooldown, cVal << 16, dVal << 16, flip);
                    sortedObjects.push(copy);
                }
            }
            bs.setLimit(0);
        }
        killCount = 0;
        activeLimit = 0;
        // Only active actors count toward the kill target; the max with 1 keeps getProgress from
        // dividing by zero on a layout with none.
        for (int i = sortedObjects.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) sortedObjects.get(i);
            if (actor.isActive()) {
                activeLimit++;
            }
        }
        activeLimit = Math.max(activeLimit, 1);
        consumed = 0;
        // The release budget is remaining minus percent, and the first release passes false for
        // overflow.
        budget = ctx.remaining - ctx.percent;
        updateObjects(false);
    }

    private void markRange(int start, int end, int type) {
        // Sets every cell covering start..end inclusive, fine cells at 8 units and coarse cells at
        // 128: start 100 and end 300 set fine cells 12..37 and coarse cells 0..2.
        for (int c = start / 8; c <= end / 8; c++) {
            fineCells[c] = type;
        }
        for (int t = start / 128; t <= end / 128; t++) {
            coarseCells[t] = type;
        }
    }

    public final int fineValueAt(int pos) {
        // Takes a plain position, not 16.16, and clamps the cell index, so positions past either
        // end read the edge cells.
        int idx = MathUtil.clampToRange(pos / 8, 0, fineCellCount - 1);
        return fineCells[idx];
    }

    public final int coarseValueAt(int pos) {
        // Reads fineCells: the 16.16 position selects an 8-unit cell, whose value is negated and
        // returned in 16.16, so a -1000 cell yields 1000 << 16.
        int idx = MathUtil.clampToRange((pos >> 16) / 8, 0, fineCellCount - 1);
        return -fineCells[idx] << 16;
    }

    public final int distanceAfterMove(int pos, int delta) {
        // Clamps the target to 0..extent-1 and reports the distance actually covered: pos 10 with
        // delta -30 reaches 0, so 10.
        int next = MathUtil.clampToRange(pos + delta, 0, extent - 1);
        return Math.abs(pos - next);
    }

    public final int distanceAfterStep(int pos, int delta) {
        // The distance stepTowards allows, which is shorter than delta when a cell with a
        // different value blocks the way.
        int next = stepTowards(pos, pos + delta);
        return Math.abs(next - pos);
    }

    /**
     * Returns the farthest point from from toward to that stays on cells equal to from's fine-cell
     * value; both ends are clamped to the map first.
     */
    public final int stepTowards(int from, int to) {
        from = MathUtil.clampToRange(from, 0, extent - 1);
        to = MathUtil.clampToRange(to, 0, extent - 1);
        int dir = MathUtil.clampToRange(to - from, -1, 1);
        int startY = fineCells[from / 8];
        int targetY = to / 128;
        int startTile = from / 128;
        if (startTile != targetY) {
            // A start tile whose coarse value differs is scanned cell by cell up to its boundary;
            // reaching the boundary means the rest of that tile matched.
            if (coarseCells[startTile] != startY) {
                // dir >> 31 & 0x80 is 128 when moving left and 0 otherwise, so bdryPos is the
                // start of the next tile going right, or the start of the current tile going left.
                int bdryPos = 128 * (startTile + dir) + (dir >> 31 & 0x80);
                int result = scanCells(bdryPos, from, dir, startY);
                if (result != bdryPos) {
                    return result;
                }
            }
            // Whole tiles whose coarse value equals the start value are skipped without scanning,
            // and reaching the target tile that way returns to directly.
            while (true) {
                startTile += dir;
                if (coarseCells[startTile] == startY) {
                    if (startTile == targetY) {
                        return to;
                    }
                    continue;
                }
                break;
            }
            // The first differing tile is scanned from its near edge toward to.
            return scanCells(to, startTile * 128 + (dir >> 31 & 0x80), dir, startY);
        }
        if (coarseCells[startTile] == startY) {
            return to;
        }
        return scanCells(to, from, dir, startY);
    }

    private int scanCells(int bdryPos, int pos, int dir, int value) {
        int cell = pos / 8;
        int bdryCell = bdryPos / 8;
        // Walks fine cells while they hold value; reaching the boundary cell returns bdryPos,
        // otherwise the edge of the first differing cell: moving right from cell 3 with cell 5
        // different returns 40, moving left from cell 5 with cell 2 different returns 24.
        while (fineCells[cell] == value) {
            if (cell == bdryCell) {
                return bdryPos;
            }
            cell += dir;
        }
        return cell * 8 + (dir >> 31 & 0x08);
    }

    @Override
    public final void update() {
        // Needs enter to have found a trigger node; the hero is placed at the trigger's X, with Y
        // from coarseValueAt of that X, then added as a sprite.
        Widget2 trigger = triggerNode.getScene();
        int posX = trigger.posX;
        int posY = coarseValueAt(posX);
        MathUtil.signOf(trigger.getWidth());
        Hero hero = GameScreen2.player;
        hero.initPosition(posX, posY);
        GameScreen2.instance.addSprite(hero);
    }

    @Override
    public final int compare(Object first, Object second) {
        Actor firstActor = (Actor) first;
        Actor secondActor = (Actor) second;
        return secondActor.priorityWeight - firstActor.priorityWeight;
    }

    private void updateObjects(boolean allowOverflow) {
        // Releases actors while the next one's cost fits what is left of the budget, stopping at
        // the first that does not fit even if later ones would. allowOverflow goes to setHitState:
        // false at level start, true for later releases.
        int avail = budget - consumed;
        while (true) {
            Actor actor = (Actor) sortedObjects.peekOrNull();
            if (actor == null || actor.cost > avail) {
                break;
            }
            sortedObjects.pop();
            GameScreen2.instance.addSprite(actor);
            actor.setHitState(allowOverflow);
            avail -= actor.cost;
            consumed += actor.cost;
        }
    }

    /**
     * The removed actor's cost is returned before releasing more, so a kill can let waiting actors
     * in; only active actors advance the kill count and the HUD progress.
     */
    public final void onObjectRemoved(Actor o) {
        consumed -= o.cost;
        updateObjects(true);
        if (o.isActive()) {
            killCount++;
            GameScreen2.hud.setProgress(getProgress());
        }
    }
}
