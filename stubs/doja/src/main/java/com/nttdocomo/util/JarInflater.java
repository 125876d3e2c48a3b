/*
 * Stand-in for the DoJa class com.nttdocomo.util.JarInflater (not the vendor's code): reads the
 * entries of a jar (zip) held in memory.
 */
package com.nttdocomo.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarInflater {
    private final byte[] data;

    public JarInflater(byte[] data) throws JarFormatException {
        if (data == null || data.length < 4 || data[0] != 'P' || data[1] != 'K') {
            throw new JarFormatException("not a jar");
        }
        this.data = data;
    }

    /** The entry's content, null if the jar has no such entry. */
    public InputStream getInputStream(String name) throws JarFormatException {
        try {
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals(name)) {
                    return in;
                }
            }
            return null;
        } catch (IOException e) {
            throw new JarFormatException(e.getMessage());
        }
    }

    public void close() {
    }
}
