package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import ralvato.ServerTestSupport;

/**
 * The 2ch stand-in and the server, started once per JVM (ralvato.ServerTestSupport) for the
 * phone's tests.
 */
public final class ServerSupport extends ServerTestSupport {
    private ServerSupport() {
    }

    /** The server's URL for Phone.run (http://127.0.0.1:port/w2ch/); starts the servers first. */
    public static synchronized String url() throws Exception {
        // A relative path, so it resolves against the folder the tests run from.
        home = "../ralvato/";
        startServers();
        return base;
    }

    /** The stand-in's port (a board at http://127.0.0.1:port/ is its own and takes posts). */
    public static int bbsPort() {
        return bbsPort;
    }

    /** A file of the stand-in's data. */
    public static File file(String path) {
        return new File(data, path);
    }

    /** Writes a thread (posts "name<>mail<>date<>body<>title") on a board of the stand-in, an hour old. */
    public static void dat(String board, String key, String... posts) throws Exception {
        url();
        // Backdated by an hour (3600 * 1000 ms), so any later append, dated two seconds ahead,
        // always reads as newer.
        writeDat(board, key, Arrays.asList(posts)).setLastModified(System.currentTimeMillis() - 3600 * 1000);
    }

    /** Adds posts to a thread of the stand-in (newer than the server's copy). */
    public static void append(String board, String key, String... posts) throws Exception {
        File dat = file(board + "/dat/" + key + ".dat");
        // The posts are written as MS932, one per line, with a closing newline so that the next
        // append starts on a new line.
        Files.write(dat.toPath(), (String.join("\n", posts) + "\n").getBytes("MS932"), StandardOpenOption.APPEND);
        // Two seconds ahead, so the file reads as newer than the server's copy even when both fall
        // within the same second.
        dat.setLastModified(System.currentTimeMillis() + 2000);
    }

    /** A post of a dat: mail, ID and body. */
    public static String post(String mail, String id, String body) {
        return "名無しさん<>" + mail + "<>2008/01/11(金) 06:20:00 ID:" + id + "<> " + body + " <>";
    }

    /** The line importing a thread bookmark (no posts kept) for a thread of news.2ch.net/board. */
    public static String bookmark(String title, String board, String key) {
        // The URL is percent-encoded, and "\\n" is a literal backslash and n rather than a
        // newline, so several bookmarks can be joined into one typed entry.
        return "\"" + title + "\",\"http%3A%2F%2Fnews.2ch.net%2F" + board + "%2Fdat%2F" + key + ".dat\",\"" + key + "\",\"1\",\"0\"\\n";
    }
}
