package com.galsato.paramicolegio.ciudaddelmar.model.emoji;

import java.io.Serializable;

/**
 * One emoji of the keyboard: the text inserted in the message. Serializable, because the
 * category arrays travel in fragment arguments.
 */
public class EmojiObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String emoji;

    public EmojiObject(String emoji) {
        this.emoji = emoji;
    }

    /**
     * Builds the emoji from a single Unicode code point, e.g. 0x1F600.
     */
    public static EmojiObject fromCodePoint(int codePoint) {
        return new EmojiObject(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return emoji;
    }
}
