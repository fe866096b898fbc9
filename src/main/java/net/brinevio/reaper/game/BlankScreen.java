/*
 * An empty widget that only applies the default layout parameters.
 */
package net.brinevio.reaper.game;

public final class BlankScreen extends Widget
{
    public BlankScreen()
    {
        setLayoutParams(LayoutParams.DEFAULT);
    }
}
