/*
 * Checks that Escape.unescape decodes %XX and %uXXXX escapes while leaving plus signs and
 * malformed escapes unchanged.
 */
package com.telnorio.doctor.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EscapeTest {

    @Test
    public void unescapesLikeJavaScript() {
        assertEquals("{\"storeId\":12}", Escape.unescape("%7B%22storeId%22%3A12%7D"));
        // The plus sign stays literal and is not turned into a space.
        assertEquals("门店 a+b", Escape.unescape("%u95E8%u5E97%20a+b"));
        // malformed or cut-off sequences stay as they are
        assertEquals("%zz %u12 %4", Escape.unescape("%zz %u12 %4"));
    }
}
