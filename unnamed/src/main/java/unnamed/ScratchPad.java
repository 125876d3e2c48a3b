/*
 * Stores named files in one scratchpad area: the index sits at position 0 and each file's bytes
 * lie at a position of their own after INDEX_SIZE. A write always goes to a free gap before the
 * index is changed, so a failed write leaves the old file readable. Between begin and commit the
 * index is neither reread nor written, and space held by the entries saved at begin is never
 * reused, so rollback only has to restore the entry list.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Named files in the scratchpad. Its first INDEX_SIZE bytes hold the index (the number of
 * files, then name, position and length of each); the files lie after it. A file written
 * again goes to free space, so that until commit the old bytes stay for rollback.
 */
public final class ScratchPad extends FileStore {
    /**
     * The byte offset is appended to this address for every read and write.
     */
    private static final String URL = "scratchpad:///0;pos=";
    /**
     * Files start at this offset, so the serialized index must fit below it.
     */
    private static final int INDEX_SIZE = 4096;

    /** Entries {name, Integer position, Integer length}. */
    private Vector entries = new Vector();
    /** The entries at begin, null outside a transaction. */
    private Vector saved = null;
    /**
     * Bytes readable from position 0, taken as the end of usable space; it is set each time
     * entries rereads the index, which find does before every write allocates.
     */
    private int size = 0;

    /** The index, read again outside a transaction. */
    private Vector entries() {
        // Outside a transaction the index is read from the scratchpad on every call; inside one,
        // the in-memory entries with uncommitted changes are used.
        if (saved == null) {
            try {
                DataInputStream in = new DataInputStream(Connector.openInputStream(URL + 0));
                try {
                    size = in.available();
                    entries = new Vector();
                    // The layout is an int count, then a UTF name, an int position and an int
                    // length per entry, the same order writeIndex uses.
                    for (int n = in.readInt(); n > 0; n--) {
                        entries.addElement(new Object[] {in.readUTF(), new Integer(in.readInt()), new Integer(in.readInt())});
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        return entries;
    }

    private void writeIndex() {
        // During a transaction nothing is written; commit clears saved first and then calls this.
        if (saved != null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream index = new DataOutputStream(bytes);
            index.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                Object[] entry = (Object[]) entries.elementAt(i);
                index.writeUTF((String) entry[0]);
                index.writeInt(((Integer) entry[1]).intValue());
                index.writeInt(((Integer) entry[2]).intValue());
            }
            // A larger index would overwrite the first file, so it throws instead of writing.
            if (bytes.size() > INDEX_SIZE) {
                throw new RuntimeException("SPのファイルが多すぎます");
            }
            put(0, bytes.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static void put(int position, byte[] data) throws IOException {
        OutputStream out = Connector.openOutputStream(URL + position);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private Object[] find(String name) {
        Vector entries = entries();
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (name.equals(entry[0])) {
                return entry;
            }
        }
        return null;
    }

    public boolean exists(String name) {
        return find(name) != null;
    }

    public byte[] read(String name) {
        Object[] entry = find(name);
        if (entry == null) {
            return null;
        }
        try {
            byte[] data = new byte[((Integer) entry[2]).intValue()];
            InputStream in = Connector.openInputStream(URL + entry[1] + ",length=" + data.length);
            try {
                new DataInputStream(in).readFully(data);
            } finally {
                in.close();
            }
            return data;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void write(String name, byte[] data) {
        Object[] old = find(name);
        // First try a gap that keeps the old copy intact; only outside a transaction may the old
        // copy's space be reused, because rollback needs those bytes.
        int position = allocate(data.length, null);
        if (position < 0 && saved == null) {
            position = allocate(data.length, old);
        }
        if (position < 0) {
            throw new RuntimeException("SPの空きがありません");
        }
        try {
            put(position, data);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        // The data is already written, so the index switches to the new copy only after put
        // succeeded; for a new name old is null and nothing is removed.
        entries.removeElement(old);
        entries.addElement(new Object[] {name, new Integer(position), new Integer(data.length)});
        writeIndex();
    }

    /** The first free position for length bytes (the entry skip counted free), -1 if none. */
    private int allocate(int length, Object[] skip) {
        Vector used = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            used.addElement(entries.elementAt(i));
        }
        // Entries from begin count as used too, so uncommitted writes never overwrite bytes that
        // rollback would restore.
        for (int i = 0; saved != null && i < saved.size(); i++) {
            used.addElement(saved.elementAt(i));
        }
        used.removeElement(skip);
        int best = -1;
        // Candidates are INDEX_SIZE and the end of each used file; the lowest one whose range fits
        // below size and overlaps no non-empty file wins. With files at 4096 (100 bytes) and 4296
        // (50 bytes), 100 bytes go to 4196.
        for (int c = -1; c < used.size(); c++) {
            int start = c < 0 ? INDEX_SIZE : ((Integer) ((Object[]) used.elementAt(c))[1]).intValue()
                + ((Integer) ((Object[]) used.elementAt(c))[2]).intValue();
            boolean free = start + length <= size;
            for (int i = 0; free && i < used.size(); i++) {
                Object[] entry = (Object[]) used.elementAt(i);
                int from = ((Integer) entry[1]).intValue();
                int to = from + ((Integer) entry[2]).intValue();
                free = to <= start || from >= start + length || from == to;
            }
            if (free && (best < 0 || start < best)) {
                best = start;
            }
        }
        return best;
    }

    public void delete(String name) {
        Object[] entry = find(name);
        if (entry != null) {
            // The file's bytes become free as soon as the index is written; inside a transaction
            // allocate still avoids them through saved.
            entries.removeElement(entry);
            writeIndex();
        }
    }

    public long freeSpace() {
        Vector entries = entries();
        // This sums all gaps, so a write of this many bytes can still fail when the free bytes are
        // not contiguous.
        long free = size - INDEX_SIZE;
        for (int i = 0; i < entries.size(); i++) {
            free -= ((Integer) ((Object[]) entries.elementAt(i))[2]).intValue();
        }
        return free;
    }

    public void begin() {
        // entries rereads the index first, so the snapshot matches what is stored.
        saved = (Vector) entries().clone();
    }

    public void commit() {
        saved = null;
        writeIndex();
    }

    public void rollback() {
        // The stored index was not written during the transaction, so it already matches the
        // restored list.
        entries = saved;
        saved = null;
    }
}
