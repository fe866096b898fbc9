package net.brinevio.reaper.game;

/**
 * Base for game objects bound to a slot of an {@link Animation2}.
 */
public class Attachment extends GameObject
{
    /** The animation this attachment is bound to. */
    protected Animation2 owner;

    /** Slot index evaluated on the bound animation. */
    protected int slot;

    /**
     * Binds this attachment to the given animation and slot.
     */
    public void attach(Animation2 owner, int slot)
    {
        this.owner = owner;
        this.slot = slot;
    }

    /**
     * The actor owning the bound animation.
     */
    public final Actor2 getHostActor()
    {
        // Requires attach to have been called first; owner is null until then.
        return owner.owner;
    }

    /**
     * Motion state of this attachment's slot.
     */
    public final MotionState getSpec()
    {
        // Evaluated again on every call. Blast.attach copies the fields it needs so its origin
        // stays fixed.
        return owner.evaluate(slot);
    }

    /**
     * The bound animation's current target.
     */
    public final Actor2 getTarget()
    {
        return owner.getTarget();
    }
}
