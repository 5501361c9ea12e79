package com.norretro.mp3edit;

import android.graphics.Bitmap;

/**
 * A row of the navigation list: its text and its icon.
 */
public class CustomListItem {
    private String text;
    private Bitmap image;

    public CustomListItem(String text, Bitmap image) {
        this.text = text;
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public Bitmap getImage() {
        return image;
    }
}
