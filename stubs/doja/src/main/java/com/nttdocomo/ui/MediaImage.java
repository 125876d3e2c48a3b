/*
 * Stand-in for the DoJa platform interface com.nttdocomo.ui.MediaImage (not the vendor's code):
 * an image resource; use() decodes it, getImage() then gives it, dispose() lets it go.
 */
package com.nttdocomo.ui;

public interface MediaImage {
    void use();

    Image getImage();

    void dispose();
}
