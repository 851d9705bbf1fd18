/*
 * Decodes in one left-to-right pass: it tries the four-digit form before the two-digit one, and
 * hex checks both the digits and the bounds.
 */
package com.telnorio.doctor.utils;

/**
 * 与 JavaScript 的 unescape 相同: 解码 %XX 和 %uXXXX, 其余字符原样保留
 */
public class Escape {

    public static String unescape(String src) {
        StringBuilder out = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '%') {
                // "%u4e2d" gives 0x4E2D; i += 5 plus the loop step skips all six characters. A bad
                // %u falls through to the two-digit try, which fails on the u and keeps the %.
                int code = src.startsWith("u", i + 1) ? hex(src, i + 2, 4) : -1;
                if (code >= 0) {
                    out.append((char) code);
                    i += 5;
                    continue;
                }
                code = hex(src, i + 1, 2);
                if (code >= 0) {
                    out.append((char) code);
                    i += 2;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * start 起 count 位十六进制数的值, 不足或不是十六进制返回 -1
     */
    private static int hex(String src, int start, int count) {
        // Too few characters left, as with "%4" at the end, returns -1, so the % is copied as is.
        if (start + count > src.length()) {
            return -1;
        }
        int value = 0;
        for (int i = start; i < start + count; i++) {
            int digit = "0123456789abcdef".indexOf(Character.toLowerCase(src.charAt(i)));
            if (digit < 0) {
                return -1;
            }
            value = value * 16 + digit;
        }
        return value;
    }
}
