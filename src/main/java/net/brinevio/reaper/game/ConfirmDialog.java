/*
 * Modal dialog with an optional title, non-blank message lines and one or two buttons chosen by
 * buttonMode. A button, key 7 or back ends in postEvent after input is reset: 1 to confirm and 0
 * to refuse. Button id 1 confirms and id 2 refuses.
 */
package net.brinevio.reaper.game;

import mojo.ByteUtils;
import mojo.GameScreen;
import mojo.TextMeasurer;

public class ConfirmDialog extends MenuScreen2 {
    private int buttonMode;
    private String title2;
    private String[] messages;

    public ConfirmDialog(int buttonMode, String[] messages) {
        this.buttonMode = buttonMode;
        this.messages = messages;
        active = true;
    }

    public final void setTitle2(String title2) {
        this.title2 = title2;
    }

    @Override
    protected final void onBack() {
        refuse();
    }

    private void confirm() {
        GameScreen.instance.resetInput();
        // Event id 1 means the affirmative choice; refuse posts 0.
        postEvent(1, null);
    }

    private void refuse() {
        GameScreen.instance.resetInput();
        postEvent(0, null);
    }

    @Override
    public final void onKeyDown(int key) {
        // Key 7 confirms; any other key goes to the base handler.
        if (key == 7) {
            confirm();
        } else {
            super.onKeyDown(key);
        }
    }

    @Override
    public final void onEvent(int id, Object target, Object data) {
        // Only widget ids 1 and 2 act; events from any other widget are ignored.
        int targetId = ((Widget) target).getId();
        if (targetId == 2) {
            refuse();
        } else if (targetId == 1) {
            confirm();
        }
    }

    @Override
    protected final void addItems(Container items) {
        addTileSized(items, 0, percentWidth(MenuRoot.offsetX), MenuRoot.iconSize);
        items.getLayoutParams().vAlign = 0;

        BoxLayout layout = new BoxLayout(8, 2);
        items.setLayout(layout);
        LayoutParams align = new LayoutParams();
        align.hAlign = 5;
        align.marginLeft = 8;
        align.marginRight = 8;

        // The title uses panelFont at frameWidth, and the messages use footerFont.
        if (title2 != null) {
            TextMeasurer font = MenuRoot.panelFont;

            Widget label = addText(items, title2, font, MenuRoot.frameWidth, align);
            label.setPadding(16);
        }
        TextMeasurer font = MenuRoot.footerFont;

        for (int i = 0; i < messages.length; i++) {
            String msg = messages[i];
            // Blank messages are skipped, so they take no row.
            if (!ByteUtils.isBlank(msg)) {
                Widget label = addTextOpaque(items, msg, font, MenuRoot.offsetY, align);
                label.setPadding(16);
            }
        }
    }

    @Override
    protected final void addExtraItems(Container root) {
        // Mode 1 shows a single OK, mode 3 shows Cancel and OK, and any other value shows No and
        // Yes. The affirmative button is always id 1 and the negative one id 2.
        if (buttonMode == 1) {
            addAltButton(root, 1, localize("OK"), null, -1);
        } else if (buttonMode == 3) {
            addButton(root, 2, localize("CANCEL"), null, -1);
            addAltButton(root, 1, localize("OK"), null, -1);
        } else {
            addButton(root, 2, localize("NO"), null, -1);
            addAltButton(root, 1, localize("YES"), null, -1);
        }
    }
}
