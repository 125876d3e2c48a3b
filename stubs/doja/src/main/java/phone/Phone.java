/*
 * Stand-in for the phone itself (not DoCoMo's code). It starts an i-appli as the phone does:
 * loads the application class, gives it the URL it was loaded from and its AppParam, calls
 * start(). Then each line of input is a key (0-9 * # up down left right select soft1 soft2
 * menu) or, while the IME is open, the typed text ("\n" in it stands for a new line); after
 * each line it prints what the current screen shows as the program last painted it (the
 * cursor in [ ], the soft key labels as <soft1|soft2>, "IME>" when the IME is open), once the
 * threads the program started have ended; the phone paints a screen itself only when it is
 * shown anew or after a dialog or the IME. A dialog is printed when it opens and the next line
 * answers it.
 *
 * Arguments: [source URL (default http://localhost:8080/w2ch/)] [AppParam] [application class
 * (default w2ch.app.W2Ch)]. If the first is the URL of a jam, the program is loaded from the
 * jam's folder with the jam's AppClass, AppParam, SPsize, DrawArea and (without UseStorage)
 * no SD card, unless the other arguments say otherwise.
 */
package phone;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

public final class Phone {
    private static final Map<String, Integer> KEYS = new HashMap<String, Integer>();

    static {
        for (int i = 0; i <= 9; i++) {
            KEYS.put(Integer.toString(i), i);
        }
        KEYS.put("*", Display.KEY_ASTERISK);
        KEYS.put("#", Display.KEY_POUND);
        KEYS.put("left", Display.KEY_LEFT);
        KEYS.put("up", Display.KEY_UP);
        KEYS.put("right", Display.KEY_RIGHT);
        KEYS.put("down", Display.KEY_DOWN);
        KEYS.put("select", Display.KEY_SELECT);
        KEYS.put("soft1", Display.KEY_SOFT1);
        KEYS.put("soft2", Display.KEY_SOFT2);
        KEYS.put("menu", Display.KEY_IAPP);
    }

    public static void main(String[] args) throws Exception {
        run(args, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
    }

    /**
     * Runs the application until it ends or the input does. The program runs in its own thread
     * group; the screen is printed once the threads the program started have ended.
     */
    public static void run(final String[] args, final BufferedReader in, final PrintStream out) throws Exception {
        final ThreadGroup group = new ThreadGroup("phone");
        final Exception[] failure = new Exception[1];
        Thread phone = new Thread(group, () -> {
            try {
                start(args, in, out, group);
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "phone");
        phone.start();
        phone.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static void start(String[] args, BufferedReader in, PrintStream out, ThreadGroup group) throws Exception {
        String source = args.length > 0 ? args[0] : "http://localhost:8080/w2ch/";
        Properties jam = new Properties();
        if (source.endsWith(".jam")) {
            URLConnection connection = new URL(source).openConnection();
            connection.setRequestProperty("User-Agent", "DoCoMo/2.0 N905i(c100;TB;W24H16)");
            try (InputStream jamIn = connection.getInputStream()) {
                jam.load(jamIn);
            }
            source = source.substring(0, source.lastIndexOf('/') + 1);
            System.setProperty("doja.spsize", jam.getProperty("SPsize", "0"));
            System.setProperty("doja.drawArea", jam.getProperty("DrawArea", "240x240"));
            if (jam.getProperty("UseStorage") == null) {
                System.setProperty("doja.sd", "");
            }
        }
        System.setProperty("doja.sourceURL", source);
        System.setProperty("doja.appParam", args.length > 1 ? args[1] : jam.getProperty("AppParam", ""));
        Display.connect(in, out);
        String appClass = args.length > 2 ? args[2] : jam.getProperty("AppClass", "w2ch.app.W2Ch");
        IApplication app = (IApplication) Class.forName(appClass).getDeclaredConstructor().newInstance();
        app.start();
        settle(group);
        print(out);
        String line;
        while (!Display.isTerminated() && (line = in.readLine()) != null) {
            try {
                if (Display.imeText() != null) {
                    Display.typeText(line.replace("\\n", "\n"));
                } else if (KEYS.containsKey(line.trim())) {
                    Display.pressKey(KEYS.get(line.trim()));
                } else {
                    out.println("? keys: 0-9 * # up down left right select soft1 soft2 menu");
                    continue;
                }
            } catch (RuntimeException e) {
                out.println("! " + e);
            }
            settle(group);
            print(out);
        }
    }

    /** Waits until the phone thread is the only one left of its group. */
    private static void settle(ThreadGroup group) throws InterruptedException {
        while (group.activeCount() > 1) {
            Thread.sleep(5);
        }
    }

    private static void print(PrintStream out) {
        out.println("----");
        if (Display.isTerminated()) {
            out.println("(ended)");
            return;
        }
        for (String line : Display.screenText()) {
            out.println(line);
        }
        if (Display.imeText() != null) {
            out.println("IME> " + Display.imeText());
        }
    }
}
