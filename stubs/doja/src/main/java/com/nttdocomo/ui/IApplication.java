/*
 * Stand-in for the DoJa platform class com.nttdocomo.ui.IApplication (not the vendor's code).
 * The phone sets where the program was loaded from and its AppParam as the system properties
 * doja.sourceURL and doja.appParam.
 */
package com.nttdocomo.ui;

public abstract class IApplication {
    private static IApplication current = null;

    public IApplication() {
        current = this;
    }

    public static IApplication getCurrentApp() {
        return current;
    }

    public abstract void start();

    public String getSourceURL() {
        return System.getProperty("doja.sourceURL", "");
    }

    public String[] getArgs() {
        String param = System.getProperty("doja.appParam", "").trim();
        return param.length() == 0 ? new String[0] : param.split(" +");
    }

    public void terminate() {
        Display.terminated = true;
    }
}
