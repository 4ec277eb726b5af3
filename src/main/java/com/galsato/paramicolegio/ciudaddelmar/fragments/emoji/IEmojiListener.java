package com.galsato.paramicolegio.ciudaddelmar.fragments.emoji;

import com.galsato.paramicolegio.ciudaddelmar.model.emoji.EmojiObject;

//Listener to let the parent of the emoji fragment know that an action has been taken
public interface IEmojiListener {
    //Parent know whats the selected emoji
    void onEmojiSelected(EmojiObject emoji);

    //Parent know that the user desires to remove a character
    void onDeleteCharSelected();
}
