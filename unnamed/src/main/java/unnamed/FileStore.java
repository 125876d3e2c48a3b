package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ralvato.Csv;

/**
 * Named byte files. Changes between begin and commit can be undone with rollback.
 */
public abstract class FileStore {
    public abstract boolean exists(String name);

    /** The file's bytes, null if there is no such file. */
    public abstract byte[] read(String name);

    /** The file's CSV rows (Csv.parse), none if there is no such file. */
    public String[][] readRows(String name) {
        byte[] data = read(name);
        // A missing file gives no rows rather than null.
        return data == null ? new String[0][] : Csv.parse(data);
    }

    public abstract void write(String name, byte[] data);

    public abstract void delete(String name);

    public abstract long freeSpace();

    /**
     * Here begin, commit and rollback do nothing, so changes take effect at once.
     */
    public void begin() {
    }

    public void commit() {
    }

    public void rollback() {
    }

    /** A file made to be filled by an import ("import"), not data. */
    public static boolean isPlaceholder(byte[] data) {
        // Only a file of exactly these six bytes counts as a placeholder.
        return data.length == 6 && "import".equals(new String(data));
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
