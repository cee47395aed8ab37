package com.kddi.market.alml.util;

/** Stand-in for au Market's ALML client library: Base64 decoding, handed on to Android's. */
public class Base64 {
    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
