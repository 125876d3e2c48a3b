/*
 * Stand-in for the DoJa class com.nttdocomo.fs.File (not the vendor's code):
 * a file on the SD card.
 */
package com.nttdocomo.fs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class File {
    private final java.io.File file;

    File(java.io.File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.isFile();
    }

    public void delete() {
        file.delete();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }
}
