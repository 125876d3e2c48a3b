/*
 * Maps names to files in the folder of storage device "/ext0", looking the device up again on
 * every call so a removed card is seen at once. Without a card, exists is false, read gives null,
 * delete does nothing, freeSpace is 0 and only write throws. IOExceptions are rethrown as
 * RuntimeExceptions carrying their text.
 */
package unnamed;

import com.nttdocomo.fs.File;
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
        // Not cached, so inserting or removing the card takes effect on the next call.
        StorageDevice device = StorageDevice.getInstance("/ext0");
        return device == null ? null : device.getFolder();
    }

    /** The file on the card, null without a card. */
    private static File file(String name) {
        Folder folder = folder();
        return folder == null ? null : folder.getFile(name);
    }

    public boolean isAvailable() {
        return folder() != null;
    }

    public boolean exists(String name) {
        File file = file(name);
        return file != null && file.exists();
    }

    public byte[] read(String name) {
        File file = file(name);
        try {
            // A missing file reads as null, the same as having no card.
            return file != null && file.exists() ? readAll(file.openInputStream()) : null;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void write(String name, byte[] data) {
        File file = file(name);
        // Unlike the other methods, writing without a card throws, so the data is not dropped
        // silently.
        if (file == null) {
            throw new RuntimeException("SDカードがありません");
        }
        try {
            OutputStream out = file.openOutputStream();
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
        File file = file(name);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public long freeSpace() {
        Folder folder = folder();
        return folder != null ? folder.getFreeSize() : 0;
    }
}
