/*
 * Singleton screen that fetches images for a list of ItemEntry objects one at a time through
 * ResourceLoader, then builds a scrollable list of them. In state 2, fetchPending starts a load
 * for the first item at or after cursor that still lacks an image. The loader's event 2 stores
 * that image and queues run, which calls fetchPending again. When no image is missing, state
 * becomes 3, items not yet done post event 1, and the page is rebuilt. checkForUpdates refills the
 * list at most once a day, and post adds one item and shows the screen.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.Image;
import mojo.Platform;

public final class SyncScreen extends MenuScreen2 {
    public static final SyncScreen instance = new SyncScreen();
    private final ObjectList items2 = new ObjectList(4);
    private ResourceLoader imageLoader;
    /**
     * Index of the item whose image is loading; the loader's event 2 stores the result at this
     * index.
     */
    private int cursor;
    /**
     * 2 while images are being fetched and 3 once the list is built; the initial 0 does neither.
     */
    private int state;
    private Container page;
    private Button backButton;
    private long lastSyncTime;
    private BoxLayout rowLayout;
    private LayoutParams rowParams;
    private LayoutParams imageParams;
    private LayoutParams titleParams;
    private LayoutParams descParams;
    private LayoutParams iconParams;
    private LayoutParams titleTextParams;

    private SyncScreen() {
        active = true;
    }

    @Override
    protected final void initScene() {
        super.initScene();
        imageLoader = ResourceLoader.getInstance();
        imageLoader.addListener(this);

        iconParams = getTile(1, 3);

        titleTextParams = getTile(1, 4);
        rowLayout = new BoxLayout(10, 1);

        rowParams = new LayoutParams();
        rowParams.vAlign = 5;
        rowParams.hAlign = 5;
        rowParams.setWidth(100, 1);
        imageParams = LayoutParams.of(1, 3);

        // The title pane shares the icon's params object, so a change to one changes both.
        titleParams = iconParams;

        descParams = LayoutParams.of(1, 3);
        descParams.marginLeft = 8;
        descParams.marginRight = 8;
    }

    @Override
    public final void onEnter() {
        super.onEnter();
        // In state 3 entering does nothing more. Otherwise, keys without ':' are first looked up
        // in the loader's cache, stopping at the first miss; keys with ':' are left for
        // fetchPending.
        if (this.state != 3) {
            int count = items2.size();
            boolean missing = false;
            for (int i = 0; i < count; i++) {
                ItemEntry item = (ItemEntry) items2.get(i);
                if (item.image == null && item.imageKey != null) {
                    String key = item.imageKey;
                    if (key.indexOf(":") == -1) {
                        Image image = imageLoader.getCached(key);
                        if (image == null) {
                            missing = true;
                            break;
                        }
                        item.image = image;
                    }
                }
            }
            // A missing image with no network ends with a failure panel. Otherwise the progress
            // panel shows, and fetchPending returns at once unless the state is 2.
            if (missing && !Platform.isNetworkConnected()) {
                showPanel(localize("Connection Failed"), false);
                return;
            }
            showPanel(localize("Retrieving Data..."), true);
            fetchPending();
            return;
        }
    }

    private void fetchPending() {
        if (this.state != 2) {
            return;
        }
        int count = items2.size();
        // Items before cursor were already handled. One load starts and the method returns; it
        // runs again through run after the loader reports.
        for (int i = this.cursor; i < count; i++) {
            ItemEntry item = (ItemEntry) items2.get(i);
            if (item.imageKey != null && item.image == null) {
                this.cursor = i;
                imageLoader.load(item.imageKey);
                return;
            }
        }
        // No image is missing, so fetching ends and the page is built.
        this.cursor = count;
        this.state = 3;
        for (int i = 0; i < count; i++) {
            ItemEntry item = (ItemEntry) items2.get(i);
            // The done flag makes each item post event 1 only once across rebuilds.
            if (!item.done) {
                item.done = true;
                item.postEvent(1, null);
            }
        }
        goBack();

        Container page = this.page;
        // The rebuild is bracketed by beginUpdate and endUpdate.
        page.beginUpdate();

        page.removeAll();

        ScrollPane listContainer = new ScrollPane();

        listContainer.setLayout(new BoxLayout(16, 2));
        page.add(listContainer);

        Platform.currentTimeMillis();
        // Rows are added from the last index to the first, so the last item in the list appears at
        // the top.
        for (int i = items2.size() - 1; i >= 0; i--) {
            ItemEntry item = (ItemEntry) items2.get(i);
            ClickablePanel framePane = new ClickablePanel();
            framePane.setLayout(rowLayout);
            framePane.setLayoutParams(rowParams);
            listContainer.add(framePane);

            Image image = item.image;
            if (image != null) {
                ImageBox imageView = new ImageBox();
                imageView.setImage(image);
                imageView.setLayoutParams(imageParams);
                framePane.add(imageView);
                // The image is retained for the view that now shows it.
                image.retain();
            }
            Container content = new Container();
            content.setLayout(new BoxLayout(0, 2));
            content.setLayoutParams(LayoutParams.of(5, 3));

            Container titlePane = new Container();
            titlePane.setLayoutParams(titleParams);
            titlePane.setLayout(new BoxLayout(8, 1));

            addText(titlePane, item.name, MenuRoot.listFont, MenuRoot.listRowHeight, titleTextParams);
            if (item.iconUrl != null) {
                ImageBox iconView = new ImageBox();
                // Every item with an icon URL gets the same tinted atlas frame as a badge.
                iconView.setImage(AssetLoader.getAtlasEntry(MenuRoot.fadeSpeed));
                iconView.setTint(MenuRoot.badgeTint);
                iconView.setLayoutParams(iconParams);
                titlePane.add(iconView);
            }
            content.add(titlePane);

            // '|' in a description marks a line break.
            addTextOpaque(content, item.description.replace('|', '\n'), MenuRoot.listFont, MenuRoot.listTextColor, descParams);
            framePane.add(content);
            if (item.iconUrl != null) {
                // item index in the upper bits, command 2 in the low byte
                framePane.setId((i << 8) | 2);
                // For example, index 3 gives 3 << 8 | 2 = 770, which onItemChosen splits back into
                // command 2 and index 3. Only rows with an icon URL are clickable.
                framePane.setListener(this);
            }
            // Separators go between rows, with none after index 0, the bottom row.
            if (i > 0) {
                Separator sep = new Separator();
                sep.setColor(0x80808080);
                listContainer.add(sep);
            }
        }

        page.endUpdate();
    }

    @Override
    public final void onEvent(int type, Object target, Object data) {
        if (target == backButton) {
            onBack();
        } else if (target == imageLoader) {
            switch (type) {
            // Type 1 reports a failed load; the failure panel replaces the progress panel.
            case 1:
                showPanel(localize("Connection Failed"), false);
                break;
            case 2:
                // Images that arrive outside state 2 are dropped. Otherwise the image is stored at
                // cursor, and run is queued through Platform.addTask to continue the fetch.
                if (this.state == 2) {
                    ((ItemEntry) items2.get(cursor)).image = imageLoader.getCached((String) data);
                    Platform.addTask(this);
                }
                break;
            }
        } else {
            super.onEvent(type, target, data);
        }
    }

    @Override
    protected final void onItemChosen(int id) {
        // The low byte is the command: 1 goes back, and 2 posts event 2 to the item and opens its
        // icon URL.
        switch (id & 0xff) {
        case 1:
            onBack();
            break;
        case 2:
            int itemIndex = id >> 8;
            // The id comes from the last built page, which may be older than the list, so it is
            // checked against the current size.
            if (itemIndex < items2.size()) {
                ItemEntry item = (ItemEntry) items2.get(itemIndex);
                item.postEvent(2, null);
                Platform.openUrl(item.iconUrl);
            }
            break;
        }
    }

    @Override
    public final void run() {
        fetchPending();
    }

    @Override
    protected final void addExtraItems(Container h) {
        backButton = addIconButton(h, 1);
    }

    @Override
    protected final void addItems(Container h) {
        addTileSized(h, MenuRoot.gapSmall, MenuRoot.gapLarge, MenuRoot.dialogWidth);
        page = h;
    }

    // refreshes the item list at most once a day
    public final void checkForUpdates() {
        long currentTime = Platform.currentTimeMillis();
        // The elapsed time is compared in whole seconds with 86400. lastSyncTime starts at 0, so
        // the first call refreshes.
        if ((currentTime - lastSyncTime) / 1000 < 24 * 60 * 60L) {
            return;
        }
        lastSyncTime = currentTime;
        items2.clear();
        // The current menu fills items2. If it adds nothing, state and cursor stay as they were
        // and no event is posted.
        MenuRoot.current.onFocusChanged(items2);
        if (items2.isEmpty()) {
            return;
        }
        this.state = 2;
        this.cursor = 0;
        postEvent(1, null);
    }

    /**
     * Adds an item and restarts fetching, so its image gets loaded; the list shows over the current
     * screen.
     */
    public final void post(ItemEntry item) {
        items2.push(item);
        this.state = 2;
        postEvent(1, null);
        mojo.GameScreen.instance.pushState(this);
    }

    public static boolean isInWindow(long timestamp, long current, int startDay, int endDay) {
        // The long literal widens the int before multiplying, so large day counts don't overflow;
        // 1 gives 86400000.
        long start = startDay * 86400000L;
        // endDay likewise; 5 gives 432000000.
        long end = endDay * 86400000L;
        // Both ends are inclusive and measured from current; negative day counts reach into the
        // past.
        return timestamp >= current + start && timestamp <= current + end;
    }
}
