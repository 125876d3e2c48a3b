package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import phone.Phone;

/**
 * Runs the phone (phone.Phone) on scripted input lines, with its own scratchpad and SD folders
 * that stay the same across runs (a restart), and returns what it printed.
 */
public final class PhoneDriver {
    public final File sp;
    /** The SD card's folder; null: the phone has no card. */
    public final File sd;
    private final String server;

    /** A phone with an SD card and no server. */
    public PhoneDriver() throws Exception {
        this("http://127.0.0.1:9/w2ch/", true);
    }

    public PhoneDriver(String server, boolean withSd) throws Exception {
        this.server = server;
        // Both folders are made once per driver, so each run sees the files of the last, like a
        // restarted phone.
        sp = Files.createTempDirectory("sp").toFile();
        sd = withSd ? Files.createTempDirectory("sd").toFile() : null;
    }

    /** Starts the program, gives it the lines, returns all it printed. */
    public String run(String... lines) throws Exception {
        // System properties are global to the JVM, so they are set again on every run. Otherwise
        // another driver's folders would be used.
        System.setProperty("doja.scratchpad", sp.getPath());
        System.setProperty("doja.sd", sd == null ? "" : sd.getPath());
        System.setProperty("doja.spsize", "1048576");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each argument is one input line. The trailing newline lets the last line be read whole.
        Phone.run(new String[] {server, "w2ch_client"}, new BufferedReader(new StringReader(String.join("\n", lines) + "\n")),
            new PrintStream(bytes, true, "UTF-8"));
        return bytes.toString("UTF-8");
    }

    /** What the last screen showed. */
    public static String last(String output) {
        // Starts at the last ---- separator. Output without one throws
        // StringIndexOutOfBoundsException.
        return output.substring(output.lastIndexOf("----"));
    }

    /** A file of the SD card, null if it is not there. */
    public String sdFile(String name) throws Exception {
        File file = new File(sd, name);
        // SD files are read as MS932. A folder of that name also gives null.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "MS932") : null;
    }
}
