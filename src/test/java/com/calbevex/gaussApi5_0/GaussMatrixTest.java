/*
 * Tests matrices and string arrays in Java alone, checking the public accessors against the native
 * byte layout passed to the engine.
 */
package com.calbevex.gaussApi5_0;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import org.junit.jupiter.api.Test;

/** Matrices in Java, without the engine. */
class GaussMatrixTest {

    /**
     * Reads gaussNativeBytes as doubles in the platform's byte order, the order the native layout
     * is built in.
     */
    private static double[] natives(GaussMatrix m) {
        DoubleBuffer d = ByteBuffer.wrap(m.gaussNativeBytes).order(ByteOrder.nativeOrder()).asDoubleBuffer();
        double[] all = new double[d.remaining()];
        d.get(all);
        return all;
    }

    @Test
    void realMatrixIsRowMajorInNativeBytes() {
        GaussMatrix m = new GaussMatrix(new double[][] {{1, 2, 3}, {4, 5, 6}});
        m.setReal(1, 2, 9);
        // Storage is row-major: element (1, 2) of a 2x3 matrix is at index 1*3+2 = 5.
        assertArrayEquals(new double[] {1, 2, 3, 4, 5, 9}, natives(m));
        assertArrayEquals(new double[][] {{1, 2, 3}, {4, 5, 9}}, m.getReals());
        // A real matrix returns zeros for its imaginary parts.
        assertArrayEquals(new double[][] {{0, 0, 0}, {0, 0, 0}}, m.getImags());
        assertEquals("GaussMatrixInfo Rows:2 Cols:3 isComplex:false", m.getMatrixInfo().toString());
        // The copy constructor is independent of its source.
        GaussMatrix copy = new GaussMatrix(m);
        copy.setReal(0, 0, -1);
        assertEquals(1, m.getReal(0, 0));
        // Three rows of zero columns give a matrix with no rows.
        assertEquals(0, new GaussMatrix(new double[3][0]).getRows());
    }

    @Test
    void complexMatrixKeepsRealBlockThenImaginaryBlock() {
        GaussMatrix m = new GaussMatrix(new double[][] {{1, 2}, {3, 4}}, new double[][] {{5, 6}, {7, 8}});
        m.setImag(1, 0, -7);
        // Imaginary parts follow all real parts: element (1, 0) is at 4 + 1*2 + 0 = 6.
        assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6, -7, 8}, natives(m));
        assertArrayEquals(new double[][] {{5, 6}, {-7, 8}}, m.getImags());
        assertArrayEquals(new double[] {2.5, -1}, natives(new GaussMatrix(2.5, -1)));
        GaussMatrix zeros = new GaussMatrix(new GaussMatrixInfo(2, 3, true));
        // A 2x3 complex matrix holds 6 real and 6 imaginary doubles, 12 in all.
        assertEquals(12, natives(zeros).length);
    }

    @Test
    void stringsTakeEightBytesEach() {
        GaussMatrix m = new GaussMatrix(1, 2, false);
        m.setString(0, 0, "abc");
        // Each cell holds eight bytes, so eleven characters are cut to "abcdefgh".
        m.setString(0, 1, "abcdefghijk");
        assertArrayEquals(new String[][] {{"abc", "abcdefgh"}}, m.getStrings());
        assertEquals('c', m.gaussNativeBytes[2]);
        // Shorter strings are padded with zero bytes: byte 3 follows "abc".
        assertEquals(0, m.gaussNativeBytes[3]);
        // Byte 15 is the last byte of the second cell, 8 + 7, holding 'h'.
        assertEquals('h', m.gaussNativeBytes[15]);
    }

    @Test
    void badShapesAndIndexesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new GaussMatrix(new double[][] {{1, 2}, {3}}));
        assertThrows(IllegalArgumentException.class,
                     () -> new GaussMatrix(new double[][] {{1, 2}}, new double[][] {{1}}));
        assertThrows(IllegalArgumentException.class, () -> new GaussMatrix(0, 3, false));
        assertThrows(IllegalArgumentException.class, () -> new GaussMatrixInfo(-1, 2, false));
        // 100000 rows by 100000 columns is 10^10 elements, which is refused.
        assertThrows(IllegalArgumentException.class, () -> new GaussMatrixInfo(100000, 100000, false));
        GaussMatrix real = new GaussMatrix(new double[][] {{1, 2}});
        assertThrows(IllegalStateException.class, () -> real.setImag(0, 0, 1));
        // Reading an imaginary part of a real matrix gives 0, though setting one throws.
        assertEquals(0, real.getImag(0, 1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> real.getReal(1, 0));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> real.setString(0, 2, "x"));
    }

    @Test
    void stringArrayIsRectangularAndCopied() {
        String[][] data = {{"a", "bb"}, {"ccc", "d"}};
        GaussStringArray sa = new GaussStringArray(data);
        data[0][0] = "changed";
        assertArrayEquals(new String[][] {{"a", "bb"}, {"ccc", "d"}}, sa.getStrings());
        assertThrows(IllegalArgumentException.class, () -> new GaussStringArray(new String[][] {{"a"}, {}}));
    }
}
