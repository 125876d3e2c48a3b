package unnamed;

/**
 * A saved image (type 0, file "key.0") or media file in parts (type 2, "key.0", "key.1", ...)
 * on the SD card.
 */
public class MediaItem extends Item {
    public int type = 0;
    public String key = "";
    public int partCount = 1;

    public String serialize() {
        return row(new String[] {Integer.toString(type), url, key, title, Integer.toString(partCount)});
    }

    public void load(String[] row) {
        // Columns: type, url, key, title, partCount, the order serialize writes them in.
        String[] f = fields(row, 5);
        type = number(f[0], 0);
        url = f[1];
        key = f[2];
        title = f[3];
        // A part count that fails to parse falls back to 1.
        partCount = number(f[4], 1);
    }

    public byte[][] readParts() {
        byte[][] parts = new byte[partCount][];
        for (int i = 0; i < partCount; i++) {
            parts[i] = AppStorage.getSdStore().read(key + "." + i);
        }
        return parts;
    }

    /** Writes the parts to the SD card ("key.0", "key.1", ...). */
    public void writeParts(byte[][] parts) {
        // partCount is set first so serialize and readParts cover exactly the files written here.
        partCount = parts.length;
        for (int i = 0; i < parts.length; i++) {
            AppStorage.getSdStore().write(key + "." + i, parts[i]);
        }
    }
}
