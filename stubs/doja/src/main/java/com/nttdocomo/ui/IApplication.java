/*
 * Stand-in for the DoJa platform class com.nttdocomo.ui.IApplication (not the vendor's code).
 * The phone sets where the program was loaded from and its AppParam as the system properties
 * doja.sourceURL and doja.appParam; launch prints the browser's URL.
 */
package com.nttdocomo.ui;

public abstract class IApplication {
    public static final int LAUNCH_BROWSER = 1;
    public static final int LAUNCH_BROWSER_SUSPEND = 20;

    public abstract void start();

    public String getSourceURL() {
        return System.getProperty("doja.sourceURL", "");
    }

    public String[] getArgs() {
        String param = System.getProperty("doja.appParam", "").trim();
        return param.length() == 0 ? new String[0] : param.split(" +");
    }

    /**
     * LAUNCH_BROWSER: the phone ends the program and opens the browser on args[0] (printed as
     * "(browser) URL"). This phone cannot keep the program waiting (LAUNCH_BROWSER_SUSPEND).
     */
    public void launch(int type, String[] args) {
        if (type != LAUNCH_BROWSER) {
            throw new IllegalArgumentException("launch type " + type);
        }
        Display.print("(browser) " + args[0]);
        terminate();
    }

    public void terminate() {
        Display.terminated = true;
    }
}
