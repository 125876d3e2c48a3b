/*
 * Stand-in for the DoJa class com.nttdocomo.fs.Folder (not the vendor's code):
 * a folder of files on the SD card.
 */
package com.nttdocomo.fs;

public final class Folder {
    private final java.io.File dir;

    Folder(java.io.File dir) {
        this.dir = dir;
    }

    public File getFile(String name) {
        return new File(new java.io.File(dir, name));
    }

    public long getFreeSize() {
        return dir.getUsableSpace();
    }
}
