/*
 * Overlay screen that shows the player's owned unit types as a row that scrolls sideways over the
 * parent scene. open stores the parent, builds the back button and title once, fills items with
 * every unit type whose count is positive, and lays them out; onResize repeats the layout.
 * Scrolling keeps a 16.16 offset and velocity. Pointer drags move the offset directly and may
 * leave a fling velocity, sensor and key input set the velocity, and update applies it and eases
 * it toward zero. Closing hands the shop screen to the parent through onStatePushed.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.Drawing;
import mojo.Gfx;
import mojo.Image;
import mojo.BaseEntry;
import mojo.Platform;
import mojo.GameScreen;
import mojo.Rect;
import mojo.Screen;
import mojo.Text;

public final class SkillsScreen extends Screen
{
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static SkillsScreen instance;
    
    private static final int SPRITE_SKILLS_BACK = 1427;
    
    private static final int INPUT_STATE_BACK = 1;
    private static final int SPRITE_UNITS = 26;
    
    private int viewWidth;
    private int viewHeight;
    // Scroll values are 16.16 fixed point
    private int scrollX;
    private int maxScroll;
    
    private boolean dragging;
    /**
     * Pixels of sideways movement a press must exceed before it counts as a drag.
     */
    private int dragThreshold;
    private int lastTime;
    private int velocityX;
    private int velocityY;
    private int dragStartX;
    private int dragStartY;
    private int dragDx;
    private int dragDy;
    
    private FocusContainer background;
    /**
     * 0 for a scroll gesture, INPUT_STATE_BACK when the press landed on a focused control.
     */
    private int inputState;
    
    private LabelPanel backButton;
    private Text label;
    
    private int listTop;
    private int visibleCount;
    /**
     * Rows reused across opens; only the first visibleCount are current.
     */
    private ItemRow[] items;
    
    private Scene parentScreen;
    private int flingCount;
    
    private SkillsScreen()
    {
    }
    
    public static SkillsScreen getInstance()
    {
        if (instance == null)
        {
            instance = new SkillsScreen();
        }
        
        return instance;
    }
    
    @Override
    protected void onBack()
    {
        resetScroll();
        this.setActive(false);
        parentScreen.onStatePushed(ShopScreen.getInstance());
    }
    
    public void open(Scene scene)
    {
        this.parentScreen = scene;
        
        if (background == null)
        {
            // Computed only on the first open, so later changes in screen scale do not change the
            // threshold.
            dragThreshold = MathUtil.interpolate(
                    4,
                    8,
                    MathUtil.clampToRange(Platform.getScreenScale(), 100, 250)
                    - 100,
                    150);
            
            background = new FocusContainer();
            
            backButton = new LabelPanel();
            backButton.setSprite(SPRITE_SKILLS_BACK);
            backButton.setAlign(2);
            backButton.setVisible(true);
            backButton.setLayoutParams(LayoutParams.DEFAULT);
            backButton.setListener(this);
            
            label = MainGame.fonts.createNode();
            label.setText(localize("SKILLS"), 0);
        }
        
        GameConfig config = (GameConfig) BaseEntry.get(762);
        
        PlayerStats stats = parentScreen.getStats();
        
        ModelData[] unitTypes = config.unitTypes;
        int count = unitTypes.length;
        
        // Sized from the number of unit types on the first open only; later opens reuse its rows.
        if (items == null)
        {
            items = new ItemRow[count];
        }
        
        visibleCount = 0;
        
        for (int i = 0; i < count; i++)
        {
            int unitCount = stats.getUnit(i);
            if (unitCount > 0)
            {
                ItemRow item = items[visibleCount];
                
                if (item == null)
                {
                    item = new ItemRow();
                    items[visibleCount] = item;
                }
                
                // The row gets the unit count twice and is marked selected; skipped types leave no
                // gap, so the current rows stay packed from index 0.
                item.setItem(unitTypes[i], unitCount, unitCount);
                item.setSelected(true);
                
                items[visibleCount] = item;
                
                visibleCount++;
            }
        }
        
        layoutItems();
    }
    
    @Override
    public void onResize(int newWidth, int newHeight)
    {
        // The parent shop screen is resized first, then the rows are laid out again; open must
        // have run before, because layout uses the background and button that open builds.
        ShopScreen.getInstance().onResize(newWidth, newHeight);
        
        layoutItems();
    }
    
    private void resetScroll()
    {
        scrollX = 0;
        velocityX = 0;
        velocityY = 0;
    }
    
    /**
     * Places rows left to right from x 100 with 50 px gaps, 100 px below the top of a centred 940
     * by 520 page that sits above a 55 px strip, then computes maxScroll. Rows are not added to
     * background; draw renders them itself.
     */
    private void layoutItems()
    {
        viewWidth = GameScreen.screenWidth;
        viewHeight = GameScreen.screenHeight;
        int pageWidth = 940;
        int pageHeight = 520;
        int contentWidth = viewWidth;
        int horizontalCenter = (contentWidth - pageWidth) / 2;
        int contentHeight = viewHeight;
        int verticalCenter = (contentHeight - 55 - pageHeight) / 2;
        
        background.removeAll();
        background.setBounds(0, 0, viewWidth, viewHeight);
        
        Image itemImage = AssetLoader.getAtlasEntry(SPRITE_UNITS);
        int itemWidth = itemImage.getWidth();
        int itemHeight = itemImage.getHeight();
        int startTop = verticalCenter + 100;
        int x = 100;
        
        for (int i = 0; i < visibleCount; i++)
        {
            items[i].setBounds(x, startTop, itemWidth, itemHeight);
            x += itemWidth + 50;
        }
        
        listTop = startTop;
        
        // Centres the 128 px button on page point (920, 20).
        int buttonLeft = horizontalCenter + 920 - 64;
        int buttonTop = verticalCenter + 20 - 64;
        backButton.setBounds(buttonLeft, buttonTop, 128, 128);
        
        if (!NameTable.shieldDevice)
        {
            background.add(backButton);
        }
        
        int contentRight = 0;
        int contentBottom = 0;
        
        for (int i = 0; i < visibleCount; i++)
        {
            Rect bounds = items[i].getBounds();
            contentRight = Math.max(contentRight, bounds.left + bounds.right);
            contentBottom = Math.max(contentBottom, bounds.top + bounds.bottom);
        }
        
        // The scroll range leaves a 100 px margin after the last row, in 16.16; content narrower
        // than the view gives 0, so the row cannot scroll.
        maxScroll = Math.max(0, contentRight + 100 - viewWidth) << 16;
    }
    
    @Override
    public void onPointerDown(int x, int y)
    {
        // A press on a focused control goes to the background until release and never scrolls.
        inputState = 0;
        background.touchDown(x, y);
        
        if (background.hasFocusedChild())
        {
            inputState = INPUT_STATE_BACK;
            return;
        }
        
        dragging = false;
        velocityX = 0;
        velocityY = 0;
        dragStartX = x;
        dragStartY = y;
        dragDx = 0;
        dragDy = 0;
    }
    
    @Override
    public void onPointerMove(int x, int y)
    {
        if (inputState != 0)
        {
            return;
        }
        
        int dx = x - dragStartX;
        int dy = y - dragStartY;
        
        lastTime = GameScreen.frameCount;
        // About a third of the move in 16.16: dx 30 gives 655350, roughly 10 px per frame, used as
        // the fling velocity if release comes soon after.
        dragDx = dx * 21845;
        dragDy = dy * 21845;
        
        // Until the threshold is passed, dx is measured from the press point; once dragging, the
        // start resets on each move, so dx becomes the change since the last move.
        if (!dragging)
        {
            dragging = Math.abs(dx) > dragThreshold;
        }
        
        if (dragging)
        {
            dragStartX = x;
            dragStartY = y;
            // Subtracting makes the content follow the finger: moving 10 px left raises scrollX by
            // 10 << 16.
            scrollX = MathUtil.clampToRange(
                    scrollX - (dx << 16),
                    0,
                    maxScroll);
        }
    }
    
    @Override
    public void onPointerUp(int x, int y)
    {
        if (inputState == INPUT_STATE_BACK)
        {
            background.touchUp(x, y);
            return;
        }
        
        if (dragging)
        {
            // A fling only starts if the last move came less than 2 frames before release;
            // otherwise the row stops.
            int elapsed = GameScreen.frameCount - lastTime;
            if (elapsed < 2)
            {
                velocityX = dragDx;
                velocityY = dragDy;
            }
        }
    }
    
    @Override
    public void onKeyStates(int[] sensor)
    {
        super.onKeyStates(sensor);
        
        // Two sensor axes are summed. Below half a unit (32768) the multiplier is 20; above it,
        // the multiplier grows by 1 per call from 21 up to 100. Held at 65536 for 10 calls, it
        // gives velocity -30 * 65536, 30 px per frame. This replaces velocityX on every call,
        // including any fling.
        int deltaX = sensor[0] + sensor[2];
        int baseVelocity = 20;
        
        if (Math.abs(deltaX) < 32768)
        {
            flingCount = 0;
        }
        else
        {
            flingCount++;
            baseVelocity = Math.min(flingCount + 20, 100);
        }
        
        velocityX = -(baseVelocity * deltaX);
    }
    
    @Override
    public void onKeyDown(int keyCode)
    {
        switch (keyCode)
        {
        // Key 6 stops a positive velocity, otherwise it adds 25 px per frame in the negative
        // direction, up to 100 px; key 5 does the reverse. A negative velocity raises scrollX in
        // update.
        case 6:
            if (velocityX > 0)
            {
                velocityX = 0;
            }
            else
            {
                velocityX = Math.max(velocityX - 1638400, -6553600);
            }
            
            break;
        
        case 5:
            if (velocityX < 0)
            {
                velocityX = 0;
            }
            else
            {
                velocityX = Math.min(velocityX + 1638400, 6553600);
            }
            
            break;
        
        default:
            return;
        }
    }
    
    @Override
    public void onEvent(int eventType, Object source, Object data)
    {
        // Every event, including the back button's, closes the screen.
        onBack();
    }
    
    @Override
    public void update()
    {
        parentScreen.update();
        background.update();
        scrollX = MathUtil.clampToRange(
                scrollX - velocityX,
                0,
                maxScroll);
        // Each frame the velocity moves toward zero by at most 32768 (half a pixel), so 1638400
        // fades out over 50 frames; velocityY decays too but never moves the scroll.
        velocityX += MathUtil.clampToRange(
                -velocityX,
                -32768,
                32768);
        velocityY += MathUtil.clampToRange(
                -velocityY,
                -32768,
                32768);
    }
    
    @Override
    public void draw()
    {
        parentScreen.draw();
        Drawing.drawBox(
                0xA0000000,
                0.0F,
                0.0F,
                GameScreen.screenWidth,
                GameScreen.screenHeight);
        Gfx.translate(-scrollX, 0);
        // Culling is done in whole pixels. Rows whose left plus right value is below startX are
        // skipped, and drawing stops at the first row whose left edge is past endX; this relies on
        // rows being laid out in increasing x.
        int startX = scrollX >> 16;
        int endX = viewWidth + startX;
        
        int i;
        for (i = 0; i < visibleCount; i++)
        {
            Rect bounds = items[i].getBounds();
            if (bounds.left + bounds.right >= startX)
            {
                break;
            }
        }
        
        while (i < visibleCount)
        {
            ItemRow item = items[i];
            if (item.getBounds().left > endX)
            {
                break;
            }
            
            item.draw();
            i++;
        }
        
        // The back button, title and background are drawn after the reset, so they do not scroll.
        Gfx.reset();
        backButton.draw();
        int labelY = listTop - 40;
        int labelX = GameScreen.screenWidth / 2;
        label.draw(
                labelX,
                labelY,
                24);
        
        background.draw();
    }
}
