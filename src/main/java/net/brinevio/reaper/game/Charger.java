package net.brinevio.reaper.game;

import mojo.BaseEntry;

/**
 * A trap that triggers once the player has stayed within 64 pixels of it
 * horizontally for 20 ticks.
 */
public final class Charger extends GameObject
{
    /** Idle frame parts picked from at random while not triggered. */
    private static final short[] FRAMES = new short[]
        { 0x139, 0x139, 0x13A, 0x139, 0x13A };

    /** Shared prototype for pool creation. */
    private static Charger INSTANCE = new Charger();

    /** Current state: 0 = tracking the player, 1 = triggered. */
    private int state;

    /** Accumulated ticks the player has been in range. */
    private int hits;

    private final Animation aimSprite = new Animation();
    private final Animation chargeSprite = new Animation();

    /**
     * Resets the trap at the given position.
     */
    public void start(int x, int y)
    {
        state = 0;
        aimSprite.setPosition(x, y);
        aimSprite.playFrame(0x13B, 1);
        hits = 0;
        chargeSprite.setPosition(x, y);
    }

    @Override
    public void onFrame()
    {
        // Once triggered, only the two sprites play; the trap removes itself when the one-shot aim
        // play started on triggering ends.
        if (state == 1)
        {
            chargeSprite.advance();
            if (!aimSprite.advance())
            {
                GameScreen2.instance.removeSprite(this);
            }
            return;
        }
        if (!aimSprite.advance())
        {
            // While idle, each finished one-shot play is followed by another frame picked from
            // FRAMES.
            aimSprite.playRandom(FRAMES);
        }
        Hero hero = GameScreen2.player;
        if (hero.isStanding())
        {
            // Only x is compared, in whole pixels after dropping the 16-bit fraction.
            int aimX = aimSprite.posX >> 16;
            int heroX = hero.posX >> 16;
            if (Math.abs(heroX - aimX) < 64)
            {
                // The first counted tick starts the charge animation; later ticks step it.
                if (hits == 0)
                {
                    chargeSprite.playFrame(0x13E, 1);
                }
                else
                {
                    chargeSprite.advance();
                }
                // A standing hero outside the range does not clear the count; it is cleared only
                // when the hero stops standing.
                hits++;
                if (hits == 20)
                {
                    // Reached on exactly the 20th counted tick; state 1 stops any further
                    // counting.
                    state = 1;
                    aimSprite.playFrame(0x13C, 1);
                    GameScreen2.player.finish();
                }
            }
        }
        else
        {
            hits = 0;
        }
    }

    @Override
    public void onDestroy()
    {
        // Drawing happens here. The charge sprite is drawn only once counting has begun.
        if (GameScreen2.isOnScreen(aimSprite))
        {
            GameScreen2.drawSprite(aimSprite, 2);
            if (hits > 0)
            {
                GameScreen2.drawSprite(chargeSprite, 2);
            }
        }
    }

    @Override
    public BaseEntry newInstance()
    {
        return new Charger();
    }

    @Override
    public BaseEntry copy()
    {
        return fromPool(INSTANCE, this);
    }

    @Override
    protected void copyFrom(BaseEntry entry)
    {
        super.resetFrom((Charger)entry);
    }

    /**
     * Takes an instance from the shared pool.
     */
    public static Charger obtain()
    {
        return (Charger)INSTANCE.acquire();
    }
}
