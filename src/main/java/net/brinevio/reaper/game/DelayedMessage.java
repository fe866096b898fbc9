package net.brinevio.reaper.game;

/**
 * A widget that draws figure section 1432 at the configured vertical offset.
 */
public final class DelayedMessage extends Widget2 {

    /**
     * Used as the vertical offset for figure section 1432, applied again on every update.
     */
    private int messageId;

    public final void setMessageId(int id) {
        this.messageId = id;
    }

    @Override
    public final void update() {
        mojo.FigurePart s = mojo.FigurePart.getSection(1432);
        s.applyBaseTransform(0, messageId, bounds);
    }
}
