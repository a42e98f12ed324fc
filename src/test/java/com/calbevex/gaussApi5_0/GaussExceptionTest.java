/*
 * Checks the message forms: GaussException adds its own name, then an "error N :" part when a code
 * is given, and uses the cause's text when there is a cause.
 */
package com.calbevex.gaussApi5_0;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

/** The message forms of GaussException and GaussErrorLogException. */
class GaussExceptionTest {

    @Test
    void messagesShowTheCodeOrTheCause() {
        assertEquals("GaussException: plain", new GaussException("plain").getMessage());
        GaussException coded = new GaussException("bad file".getBytes(), 2);
        assertEquals("GaussException: error 2 : bad file", coded.toString());
        assertEquals(2, coded.getErrorCode());
        IOException io = new IOException("disk");
        GaussException caused = new GaussException("ignored", io, 0);
        // With a cause, the message text passed in is ignored.
        assertEquals("GaussException: error 0 : java.io.IOException: disk", caused.getMessage());
        assertSame(io, caused.getCause());
        // Without a code, the code is Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, new GaussException(io).getErrorCode());
        // The error log exception shows its text unchanged, with no prefix.
        GaussErrorLogException log = new GaussErrorLogException("first\nsecond\n");
        assertEquals("first\nsecond\n", log.getMessage());
        assertEquals("first\nsecond\n", log.toString());
    }
}
