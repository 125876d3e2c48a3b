/*
 * Stand-in for the CLDC class javax.microedition.io.Connector as the DoJa phone has it
 * (not the vendor's code): "http://" connections (see HttpLink) and the scratchpad,
 * "scratchpad:///0;pos=N[,length=L]", kept in the file "0" of the folder given by the
 * system property doja.scratchpad (default /tmp/w2ch/phone/sp), doja.spsize bytes large
 * (default 1048576, the jam's SPsize). Unwritten scratchpad bytes read as 0.
 */
package javax.microedition.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Serves http and https names through HttpLink and scratchpad names from one local file: range
 * turns a scratchpad URL into a byte span, reads copy that span into memory at once, and writes
 * are buffered and reach the file only when the stream is closed.
 */
public final class Connector {
    public static final int READ_WRITE = 3;

    /**
     * The mode and timeouts arguments are ignored in this stub, whereas the CLDC Connector passes
     * them on when it opens the connection.
     */
    public static Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return new HttpLink(name);
        }
        throw new IOException("no such connection: " + name);
    }

    public static InputStream openInputStream(String name) throws IOException {
        long[] range = range(name);
        byte[] data = new byte[(int) (range[1] - range[0])];
        File file = scratchpad();
        if (file.exists()) {
            try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                if (range[0] < f.length()) {
                    f.seek(range[0]);
                    f.read(data, 0, (int) Math.min(data.length, f.length() - range[0]));
                }
            }
        }
        return new ByteArrayInputStream(data);
    }

    public static OutputStream openOutputStream(String name) throws IOException {
        final long[] range = range(name);
        return new ByteArrayOutputStream() {
            public synchronized void write(byte[] b, int off, int len) {
                if (range[0] + count + len > range[1]) {
                    throw new IndexOutOfBoundsException("scratchpad: past its end");
                }
                super.write(b, off, len);
            }

            public synchronized void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void close() throws IOException {
                File file = scratchpad();
                file.getParentFile().mkdirs();
                try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                    f.seek(range[0]);
                    f.write(buf, 0, count);
                }
            }
        };
    }

    private static File scratchpad() {
        return new File(System.getProperty("doja.scratchpad", "/tmp/w2ch/phone/sp"), "0");
    }

    /** The [start, end) byte range a scratchpad URL names. */
    private static long[] range(String name) throws IOException {
        if (!name.startsWith("scratchpad:///0")) {
            throw new IOException("no such connection: " + name);
        }
        long size = Long.parseLong(System.getProperty("doja.spsize", "1048576"));
        long pos = 0;
        long length = -1;
        int semi = name.indexOf(';');
        for (String part : semi < 0 ? new String[0] : name.substring(semi + 1).split(",")) {
            String[] kv = part.split("=");
            if ("pos".equals(kv[0])) {
                pos = Long.parseLong(kv[1]);
            } else if ("length".equals(kv[0])) {
                length = Long.parseLong(kv[1]);
            }
        }
        if (pos > size) {
            throw new IOException("scratchpad: position past its end");
        }
        return new long[] {pos, length < 0 ? size : Math.min(size, pos + length)};
    }
}
