/*
 * Stand-in for the DoJa class com.nttdocomo.net.URLEncoder (not the vendor's code):
 * URL encoding of the phone's Shift_JIS (Windows-31J, as the server decodes).
 */
package com.nttdocomo.net;

import java.io.UnsupportedEncodingException;

public final class URLEncoder {
    public static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "MS932");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
