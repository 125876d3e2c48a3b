/*
 * Stand-in for the DoJa class com.nttdocomo.util.JarFormatException (not the vendor's code).
 */
package com.nttdocomo.util;

public class JarFormatException extends Exception {
    public JarFormatException(String message) {
        super(message);
    }
}
