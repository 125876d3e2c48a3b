package unnamed;

import com.nttdocomo.fs.Folder;
import com.nttdocomo.fs.StorageDevice;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The files on the SD card; without a card there are none.
 */
public final class SdStore extends FileStore {
    /** The program's folder on the card, null without a card. */
    private static Folder folder() {
        StorageDevice device = StorageDevice.getInstance("/ext0");
        return device == null ? null : device.getFolder();
    }

    public boolean isAvailable() {
        return folder() != null;
    }

    public boolean exists(String name) {
        return isAvailable() && folder().getFile(name).exists();
    }

    public byte[] read(String name) {
        try {
            return exists(name) ? readAll(folder().getFile(name).openInputStream()) : null;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void write(String name, byte[] data) {
        if (!isAvailable()) {
            throw new RuntimeException("SDカードがありません");
        }
        try {
            OutputStream out = folder().getFile(name).openOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void delete(String name) {
        if (exists(name)) {
            folder().getFile(name).delete();
        }
    }

    public long freeSpace() {
        return isAvailable() ? folder().getFreeSize() : 0;
    }
}
