/*
 * Stand-in for the DoJa SD card access class com.nttdocomo.fs.StorageDevice (not the vendor's
 * code): the card is the folder given by the system property doja.sd (default
 * /tmp/w2ch/phone/sd); an empty doja.sd means the phone has no card.
 */
package com.nttdocomo.fs;

public final class StorageDevice {
    private final java.io.File root;

    private StorageDevice(java.io.File root) {
        this.root = root;
    }

    /** The device of that name ("/ext0" is the SD card), null when there is none. */
    public static StorageDevice getInstance(String name) {
        String sd = System.getProperty("doja.sd", "/tmp/w2ch/phone/sd");
        return sd.length() == 0 ? null : new StorageDevice(new java.io.File(sd));
    }

    /** The program's own folder on the device. */
    public Folder getFolder() {
        root.mkdirs();
        return new Folder(root);
    }
}
