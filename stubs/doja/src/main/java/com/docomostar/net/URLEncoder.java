/*
 * Stand-in for the DoJa (Star) class com.docomostar.net.URLEncoder (not the vendor's code):
 * the same Shift_JIS encoding as com.nttdocomo.net.URLEncoder.
 */
package com.docomostar.net;

public final class URLEncoder {
    public static String encode(String s) {
        return com.nttdocomo.net.URLEncoder.encode(s);
    }
}
