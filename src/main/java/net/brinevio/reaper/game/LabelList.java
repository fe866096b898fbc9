package net.brinevio.reaper.game;

import mojo.TextBuffer;
import mojo.TextMeasurer;
import mojo.Text;

/**
 * Compact key/value list with an optional header message.
 */
public final class LabelList extends Widget
{
    private Text header;
    /**
     * Two nodes per row: the key at 2*i and the value at 2*i+1. At most maxLabels rows may be
     * added between resets, because the arrays never grow.
     */
    private Text[] rows;
    private int[] offsets;
    private int count;
    private int rowHeight;
    private int marker;
    private boolean active;

    public LabelList(int maxLabels)
    {
        setLayoutParams(LayoutParams.DEFAULT);
        TextMeasurer registry = MainGame.measurer;
        TextMeasurer measurer = MainGame.measurer;
        header = registry.createNode();
        offsets = new int[maxLabels];
        rows = new Text[maxLabels * 2];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = measurer.createNode();
        }
        rowHeight = 21;
        // Values whose indent is not 2 are pulled left by the width of "%".
        marker = measurer.measureWidth("%");
    }

    /** Clears the list back to an empty state without discarding allocated rows. */
    public void reset()
    {
        // The text nodes are kept and overwritten by the next rows added.
        active = false;
        count = 0;
    }

    /**
     * Shows a message above the rows.
     *
     * @param text    the message to display
     * @param parent  unused
     * @param wrapped whether to wrap the text to a width of 240
     */
    public void showMessage(String text, int parent, boolean wrapped)
    {
        String shown = wrapped ? header.getParent().wrap(240, text) : text;
        active = true;
        header.setText(shown, 0);
        header.setColor(0xFFFFFFFF);
    }

    /** Adds a key/value row; an indent other than 2 shifts the value left. */
    public void addRow(String key, int keyColor, String value, int valueColor, int indent)
    {
        setRowOffset(count, indent);
        int slot = count++ * 2;
        rows[slot].setText(key, 0).setColor(keyColor);
        rows[slot + 1].setText(value, 0).setColor(valueColor);
    }

    /** Adds a row whose value is a {@link TextBuffer} rather than a string. */
    public void addRow(String key, TextBuffer value, int color, int indent)
    {
        setRowOffset(count, indent);
        int slot = count++ * 2;
        rows[slot].setText(key, 0).setColor(color);
        rows[slot + 1].setText(value, 0).setColor(color);
    }

    private void setRowOffset(int index, int indent)
    {
        int value = indent != 2 ? -marker : 0;
        offsets[index] = value;
    }

    @Override
    public void draw()
    {
        short x = this.x;
        int y = this.y;
        short width = this.width;
        if (active)
        {
            header.draw(x, y, 5);
            // Rows start 16 pixels below the header.
            y += header.getHeight() + 16;
        }
        // Row pitch is rowHeight plus 10, so 31 pixels with the default of 21.
        int step = rowHeight + 10;
        for (int i = 0; i < count; i++)
        {
            int offset = offsets[i];
            Text label = rows[(i * 2) + 0];
            Text value = rows[(i * 2) + 1];
            label.draw(x, y, 0);
            // Values are anchored at the element's right edge, shifted by the row's offset.
            value.draw(offset + (x + width), y, 6);
            y += step;
        }
    }
}
