package unnamed;

import ralvato.Csv;
import w2ch.app.W2Ch;

/**
 * A thread bookmark; its posts are kept as "key.jar" in the folder's store.
 */
public class ThreadItem extends Item {
    public String key = "";
    /** Number of the first post kept. */
    public int offset = 1;
    /** Number of the last post read (the server's readed-max-resno). */
    public int readPosition = 0;
    /** Number of posts of the thread (max-resno). */
    public int resCount = 0;
    /** Posts to fetch; 1001 fetches the thread whole and then new posts only. */
    public int limit = 1001;
    /**
     * Size of the thread data last loaded. onLoaded leaves it unchanged when the data is empty.
     */
    public int dataLength = 0;
    /** Posts per hour (thread-speed). */
    public String speed = "";
    /** 0, 1 new posts fetched, 2 the thread is gone. */
    public int status = 0;
    /** The post shown, counted from offset. */
    public int cursor = 0;
    public String boardTitle = "";
    /** The thread's own NG words: names, IDs, mails, bodies. */
    public String[] aboneLists = {"", "", "", ""};

    public String serialize() {
        return row(new String[] {title, url, key, Integer.toString(offset), Integer.toString(readPosition),
            Integer.toString(resCount), Integer.toString(limit), Integer.toString(dataLength), speed,
            Integer.toString(status), Integer.toString(cursor), boardTitle,
            aboneLists[0], aboneLists[1], aboneLists[2], aboneLists[3]});
    }

    public void load(String[] row) {
        // The field order must match serialize.
        String[] f = fields(row, 16);
        title = f[0];
        url = f[1];
        key = f[2];
        offset = number(f[3], 1);
        readPosition = number(f[4], 0);
        resCount = number(f[5], 0);
        limit = number(f[6], 1001);
        dataLength = number(f[7], 0);
        speed = f[8];
        status = number(f[9], 0);
        cursor = number(f[10], 0);
        boardTitle = f[11];
        aboneLists = new String[] {f[12], f[13], f[14], f[15]};
    }

    public void copyFrom(ThreadItem item) {
        // Copies through the CSV row, so the copy gets its own aboneLists array.
        load(Csv.parse(item.serialize().getBytes())[0]);
    }

    public String format(int index) {
        // × marks a thread that is gone (status 2).
        return (status == 2 ? "×" : "") + super.format(index);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The posts are kept in the current folder's store (not just an import placeholder). */
    public boolean hasCache() {
        // Reads the whole file just to tell it from the import placeholder.
        byte[] data = W2Ch.getInstance().getThreadBookmarks().getStore().read(key + ".jar");
        return data != null && !FileStore.isPlaceholder(data);
    }

    /** The number of the last post to ask the server for: a thousand from the first kept. */
    public int count() {
        // Offset 1 gives 1001, the whole thread. A higher offset gives more than 1001, which makes
        // loadThread load in full.
        return offset + 1000;
    }
}
