/*
 * Stand-in for the DoJa platform class com.nttdocomo.ui.MediaManager (not the vendor's code):
 * images from bytes (JPEG, GIF, PNG), decoded when used.
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Decoding uses javax.imageio, and the resulting Image keeps only width and height, unlike the
 * platform's drawable image.
 */
public final class MediaManager {
    public static MediaImage getImage(final byte[] data) {
        return new MediaImage() {
            private Image image = null;

            public void use() {
                BufferedImage decoded = null;
                try {
                    decoded = ImageIO.read(new ByteArrayInputStream(data));
                } catch (IOException e) {
                    decoded = null;
                }
                if (decoded == null) {
                    throw new IllegalArgumentException("not an image");
                }
                image = new Image(decoded.getWidth(), decoded.getHeight());
            }

            public Image getImage() {
                return image;
            }

            public void dispose() {
                image = null;
            }
        };
    }
}
