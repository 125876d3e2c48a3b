/*
 * Stand-in for the DoJa class com.nttdocomo.net.URLDecoder (not the vendor's code):
 * URL decoding to the phone's Shift_JIS (Windows-31J, as the server encodes).
 */
package com.nttdocomo.net;

import java.io.UnsupportedEncodingException;

public final class URLDecoder {
    public static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "MS932");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
