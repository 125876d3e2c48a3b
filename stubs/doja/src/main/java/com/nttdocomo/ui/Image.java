/*
 * Stand-in for the DoJa platform class com.nttdocomo.ui.Image (not the vendor's code):
 * a decoded image; only its size is kept, and the phone prints it where it is drawn.
 */
package com.nttdocomo.ui;

public class Image {
    private final int width;
    private final int height;

    Image(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
