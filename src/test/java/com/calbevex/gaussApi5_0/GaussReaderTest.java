/*
 * Checks how GaussReader splits input into lines for cons and single keys for key, keyw and keyav,
 * reading from strings.
 */
package com.calbevex.gaussApi5_0;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import org.junit.jupiter.api.Test;

/** The reader's rules for cons and the key functions, without the engine. */
class GaussReaderTest {

    @Test
    void consStopsAtEachKindOfLineEnd() throws Exception {
        // \n, \r\n, \r and the end of input each end a line; after the end, cons returns an empty
        // string.
        GaussReader r = new GaussReader(new StringReader("one\ntwo\r\nthree\rfour"));
        assertEquals("one", r.cons(100));
        assertEquals("two", r.cons(100));
        assertEquals("three", r.cons(100));
        assertEquals("four", r.cons(100));
        assertEquals("", r.cons(100));
    }

    @Test
    void consKeepsToMaxcharAndPushesTheRestBack() throws Exception {
        GaussReader r = new GaussReader(new StringReader("abcdef\nxy"));
        // The characters past maxchar stay for the next call, and the line end is used up with
        // "def", so keyw then sees 'x'.
        assertEquals("abc", r.cons(3));
        assertEquals("def", r.cons(10));
        assertEquals('x', r.keyw());
        GaussReader wide = new GaussReader(new StringReader("a\u00e9bc\na\u00e9\u00e9\nxy"));
        // maxchar counts native bytes, and é takes two of the four here: "aéb" fits, "aéé" is cut
        // to "aé".
        assertEquals("a\u00e9b", wide.cons(4));
        assertEquals("c", wide.cons(4));
        assertEquals("a\u00e9", wide.cons(4));
        assertEquals("\u00e9", wide.cons(4));
        assertEquals("xy", wide.cons(4));
    }

    @Test
    void keysAreSingleBytes() throws Exception {
        GaussReader r = new GaussReader(new StringReader("AB\u00e9"));
        // keyav leaves the key in place, so key returns the same 'A'.
        assertEquals('A', r.keyav());
        assertEquals('A', r.key());
        assertEquals('B', r.keyw());
        // A character needing more than one native byte is refused, and it is used up, since the
        // next key finds the end and returns 0.
        GaussException e = assertThrows(GaussException.class, r::key);
        assertTrue(e.getMessage().contains("more than 1 native byte"));
        assertEquals(0, r.key());
        assertEquals(0, r.keyw());
        assertThrows(IllegalArgumentException.class, () -> new GaussReader(null));
    }
}
