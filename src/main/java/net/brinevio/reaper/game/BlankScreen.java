package net.brinevio.reaper.game;

public final class BlankScreen extends UiElement
{
    public BlankScreen()
    {
        // Sets the default layout and adds no state or drawing of its own.
        setLayout(LayoutParams.DEFAULT);
    }
}
