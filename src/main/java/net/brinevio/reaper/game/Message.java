package net.brinevio.reaper.game;

import mojo.ComparableBase;
import mojo.Platform;

// Message record (type and text)
public final class Message extends ComparableBase {

    private int type;
    private String text;

    public final void setType(int type) {
        this.type = type;
    }

    // True for type 0
    public final boolean isInfo() {
        return this.type == 0;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    // Linear search for the message matching `text`
    public static Message findByText(Message[] messages, String text) {
        // Elements must not be null, because message.text is read directly. The first match wins.
        for(int i = 0; i < messages.length; ++i) {
            Message message = messages[i];
            if(Platform.equalsSafe(text, message.text)) {
                return message;
            }
        }

        return null;
    }

    // Search by item key; compares both the item type's key and the given string
    // Returns null if the item type is unknown or nothing matches
    public static Message findByKey(Message[] messages, String name) {
        // An unknown name returns null without scanning, even if some message text equals that
        // name.
        ItemType itemType = ItemType.isBackupEntry(name);
        if(itemType != null) {
            String key = itemType.key;

            for(int i = 0; i < messages.length; ++i) {
                Message message = messages[i];
                // For each message the key is tested before the name. The array order decides
                // which match wins.
                if(Platform.equalsSafe(key, message.text)) {
                    return message;
                }

                if(Platform.equalsSafe(name, message.text)) {
                    return message;
                }
            }

            return null;
        } else {
            return null;
        }
    }
}
