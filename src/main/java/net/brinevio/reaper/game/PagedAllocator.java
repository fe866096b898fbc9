/*
 * Keeps one int per block for each page: 0 when the block is free, otherwise how far the scan must
 * jump. allocate scans the pages in order for a long enough gap of free blocks and adds a page
 * when none fits; free clears the run named by a handle.
 */
package net.brinevio.reaper.game;

/**
 * Hands out runs of slots from pages of pageSize slots, in blocks of blockSize. A handle is
 * 1 << 24 | page * pageSize + offset, so it is never 0, and (handle & 0xFFFFFF) / pageSize is
 * its page. A subclass creates the storage of each page in allocateSlot, pages arriving in
 * increasing order.
 */
public abstract class PagedAllocator {
    private final int blockSize;
    private final int pageSize;
    /** Per page and block: the length in blocks of the run starting there, 0 if free. */
    private int[][] runs = new int[0][];

    protected PagedAllocator(int blockSize, int pageSize) {
        this.blockSize = blockSize;
        this.pageSize = pageSize;
    }

    protected abstract void allocateSlot(int slot);

    /** A handle for size slots (at most pageSize), taking the first free run that fits. */
    public final int allocate(int size) {
        // Sizes are rounded up to whole blocks. With blockSize 16 and pageSize 256 a page has 16
        // blocks, and allocate(40) needs (40 + 15) / 16 = 3. On an empty first page that sets
        // used[0..2] to 3, 2, 1 and returns 1 << 24 | 0.
        int need = (size + blockSize - 1) / blockSize;
        int blocks = pageSize / blockSize;
        for (int page = 0; ; page++) {
            // A page is added only once the scan has passed every existing page, and allocateSlot
            // is told of it before any run in it is handed out.
            if (page == runs.length) {
                int[][] grown = new int[page + 1][];
                System.arraycopy(runs, 0, grown, 0, page);
                grown[page] = new int[blocks];
                runs = grown;
                allocateSlot(page);
            }
            int[] used = runs[page];
            int free = 0;
            for (int b = 0; b < blocks; ) {
                // Landing on a used block jumps to the end of its run and resets the free count,
                // so a gap is taken only when its blocks are consecutive.
                if (used[b] != 0) {
                    b += used[b];
                    free = 0;
                    continue;
                }
                free++;
                b++;
                if (free == need) {
                    int start = b - need;
                    used[start] = need;
                    // Blocks inside a run point past it, so the scan skips them.
                    for (int k = start + 1; k < b; k++) {
                        used[k] = b - k;
                    }
                    return 1 << 24 | page * pageSize + start * blockSize;
                }
            }
        }
    }

    public final void free(int handle) {
        int at = handle & 0xFFFFFF;
        int[] used = runs[at / pageSize];
        // The block index comes from the offset part of the handle. end = start + used[start]
        // covers the whole run, because allocate stored the run's length at its first block.
        int start = at % pageSize / blockSize;
        int end = start + used[start];
        for (int k = start; k < end; k++) {
            used[k] = 0;
        }
    }
}
