/*
 * Tests running programs, evaluating expressions, calling procedures, compiled programs and
 * keyboard input through one workspace per test. Each test's output and error text is captured in
 * the out and errors writers registered in start(). stop() removes the writers and reader and
 * shuts the engine down, so no test sees another's state. Expected values are traced through the
 * language rules: matrix product versus scalar scaling, read-only calls, and procedures with
 * several return values.
 */
package com.calbevex.gaussApi5_0;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Programs, expressions, procedures, compiled programs, keyboard input and the language rules they
 * rest on, through the engine stand-in.
 */
class LanguageTest {

    @TempDir
    Path dir;

    GaussWorkspace ws;
    StringWriter out = new StringWriter();
    StringWriter errors = new StringWriter();

    @BeforeEach
    void start() {
        ws = new GaussWorkspace("language");
        GaussWorkspace.addOutputWriter(out);
        GaussWorkspace.addErrorWriter(errors);
    }

    @AfterEach
    void stop() {
        GaussWorkspace.removeAllOutputWriters();
        GaussWorkspace.removeAllErrorWriters();
        GaussWorkspace.setGaussReader(null);
        Gauss.shutdown();
    }

    static double[][] reals(Object matrix) {
        return ((GaussMatrix) matrix).getReals();
    }

    @Test
    void programsRunFromStringsAndFiles() throws Exception {
        ws.setGlobal("a", new GaussMatrix(new double[][] {{1, 2}, {3, 4}}));
        // The last statement needs no semicolon, and print writes each row on its own line with
        // space-separated values.
        ws.run("b = a + 1;\nprint b; s = \"done\"");
        File file = dir.resolve("prog.txt").toFile();
        Files.writeString(file.toPath(), "print s $+ \"!\"; print {0.5 -2e-1}");
        ws.run(file);
        assertEquals("2 3\n4 5\ndone!\n0.5 -0.2\n", out.toString());
        assertArrayEquals(new double[][] {{2, 3}, {4, 5}}, reals(ws.getGlobal("b")));

        // Running stops at the first error: c was assigned, e never was.
        GaussErrorLogException e = assertThrows(GaussErrorLogException.class, () -> ws.run("c = 1; d = nope * 2; e = 3"));
        assertEquals("Undefined symbol: nope\n", e.getMessage());
        // The same text also goes to the registered error writer.
        assertEquals(e.getMessage(), errors.toString());
        assertEquals(Gauss.MATRIX, ws.getSymbolType("c"));
        assertEquals(Gauss.SYMBOL_NOT_FOUND, ws.getSymbolType("e"));

        ws.clearGlobal("b");
        assertEquals(Gauss.SYMBOL_NOT_FOUND, ws.getSymbolType("b"));
        ws.run("proc (0) = nothing(); retp; endp");
        // clear removes procedures as well as globals.
        ws.clear();
        assertEquals(Gauss.SYMBOL_NOT_FOUND, ws.getSymbolType("a"));
        assertEquals(Gauss.SYMBOL_NOT_FOUND, ws.getSymbolType("nothing"));
    }

    @Test
    void writersTakeJavaTextAndSharedDefaultsLabelTheThread() throws Exception {
        GaussWorkspace.output("from java ");
        GaussWorkspace.error("java error\n");
        GaussWorkspace.flushOutputs();
        GaussWorkspace.removeOutputWriter(out);
        // After its removal the writer gets no more text.
        GaussWorkspace.output("not added");
        assertEquals("from java ", out.toString());
        assertEquals("java error\n", errors.toString());

        StringWriter shared = new StringWriter();
        GaussWorkspace.setDefaultOutput(shared);
        // The printer thread writes to the shared default, and the expected text shows a header
        // naming the thread before its output.
        Thread printer = new Thread(() -> ws.run("print 7"), "printer");
        printer.start();
        printer.join();
        // Restores the default output so later tests do not write into this test's writer.
        GaussWorkspace.setDefaultOutput(new PrintWriter(System.out));
        assertEquals(Gauss.nl + "Thread:printer -- " + Gauss.nl + "7\n", shared.toString());
    }

    @Test
    void expressionsGiveTheirValues() {
        ws.setGlobal("a", new GaussMatrix(new double[][] {{1, 2}, {3, 4}}));
        // -a * 2 + 10 / (4 - 2) gives {{-2+5, -4+5}, {-6+5, -8+5}} = {{3, 1}, {-1, -3}}.
        Object[] one = ws.execute("-a * 2 + 10 / (4 - 2);");
        assertEquals(1, one.length);
        assertArrayEquals(new double[][] {{3, 1}, {-1, -3}}, reals(one[0]));
        ws.run("proc (2) = split(x); retp(x - 1, \"x\" $+ \"y\"); endp");
        Object[] two = ws.execute("split(a)");
        assertArrayEquals(new double[][] {{0, 1}, {2, 3}}, reals(two[0]));
        assertEquals("xy", two[1]);
        // Used inside an expression, split gives only its first value: 2 - 1 = 1.
        assertArrayEquals(new double[][] {{1}}, reals(ws.execute("split(2) * 1")[0]));
    }

    @Test
    void proceduresAreCalledWithJavaArguments() {
        ws.run("proc (2) = label(m, s); count = 1; m = m * m; retp(m, s $+ \"!\"); endp");
        Object[] values = ws.call("label", new Object[] {new GaussMatrix(new double[][] {{1, 2}, {3, 4}}), "hi"});
        // m * m is the matrix product {{7, 10}, {15, 22}}.
        assertArrayEquals(new double[][] {{7, 10}, {15, 22}}, reals(values[0]));
        assertEquals("hi!", values[1]);
        // The parameter m stays local to the procedure.
        assertEquals(Gauss.SYMBOL_NOT_FOUND, ws.getSymbolType("m"));
        GaussErrorLogException e = assertThrows(GaussErrorLogException.class,
                                                () -> ws.call("label", new Object[] {"only one"}));
        assertEquals("Wrong number of arguments to label: 2 expected, 1 given\n", e.getMessage());
        assertThrows(GaussErrorLogException.class, () -> ws.call("missing", new Object[0]));
        // Integer arguments are refused before the call is made.
        assertThrows(IllegalArgumentException.class, () -> ws.call("label", new Object[] {1, 2}));
    }

    @Test
    void readOnlyCallsMayNotChangeGlobals() {
        ws.run("g = 1; proc (1) = bump(x); g = g + x; retp(g); endp; proc (1) = peek(x); x = x + g; retp(x); endp");
        GaussMatrix two = new GaussMatrix(2);
        // In read-only mode, peek may change its own parameter: 2 + g = 3.
        assertArrayEquals(new double[][] {{3}}, reals(ws.call("peek", new Object[] {two}, true)[0]));
        assertThrows(GaussErrorLogException.class, () -> ws.call("bump", new Object[] {two}, true));
        // Read-only mode (the third argument here) also refuses assignments in run.
        assertThrows(GaussErrorLogException.class, () -> ws.run("g = 5", true, true));
        assertThrows(GaussErrorLogException.class, () -> ws.execute("bump(1)", false, true));
        assertArrayEquals(new double[][] {{1}}, reals(ws.getGlobal("g")));
        assertArrayEquals(new double[][] {{3}}, reals(ws.call("bump", new Object[] {two})[0]));
    }

    @Test
    void matrixProductAndElementWiseArithmetic() {
        // '*' between two matrices is the matrix product, and with a scalar it scales each
        // element; v is 2x2 times 2x1, giving {{3}, {7}}.
        ws.run("p = {1 2, 3 4} * {5 6, 7 8}; q = {1 2, 3 4} * 2; r = {1 2} - {3 5}; v = {1 2, 3 4} * {1, 1}");
        assertArrayEquals(new double[][] {{19, 22}, {43, 50}}, reals(ws.getGlobal("p")));
        assertArrayEquals(new double[][] {{2, 4}, {6, 8}}, reals(ws.getGlobal("q")));
        assertArrayEquals(new double[][] {{-2, -3}}, reals(ws.getGlobal("r")));
        assertArrayEquals(new double[][] {{3}, {7}}, reals(ws.getGlobal("v")));
        // 1x2 by 1x2 does not conform for a product.
        assertEquals("Nonconformable matrices: 1x2 * 1x2\n",
                     assertThrows(GaussErrorLogException.class, () -> ws.run("x = {1 2} * {3 4}")).getMessage());
        // '+' needs equal shapes, so a row plus a column fails.
        assertThrows(GaussErrorLogException.class, () -> ws.run("x = {1 2} + {1, 2}"));
        // Arithmetic on this value c is refused with the message below.
        ws.setGlobal("c", new GaussMatrix(1, 2));
        assertEquals("Operands must be real matrices\n",
                     assertThrows(GaussErrorLogException.class, () -> ws.run("x = c + 1")).getMessage());
        assertThrows(GaussErrorLogException.class, () -> ws.run("x = \"a\" $+ 1"));
        // A matrix literal with ragged rows is refused.
        assertThrows(GaussErrorLogException.class, () -> ws.run("x = {1 2, 3}"));
        assertEquals("Syntax error at ')'\n",
                     assertThrows(GaussErrorLogException.class, () -> ws.run("x = (1 + 2))")).getMessage());
    }

    @Test
    void compiledProgramsRunFromTheirFiles() throws Exception {
        File saved = dir.resolve("saved.gcg").toFile();
        // save compiles the program to a file, which run(File) then runs.
        ws.save("print 6 * 7", saved);
        ws.run(saved);
        File source = dir.resolve("source.txt").toFile();
        Files.writeString(source.toPath(), "print 2 - 3");
        File compiled = dir.resolve("compiled.gcg").toFile();
        ws.save(source, compiled);
        ws.run(compiled);
        assertEquals("42\n-1\n", out.toString());
        assertThrows(GaussException.class, () -> ws.save("print 1", new File(dir.toFile(), "no/dir.gcg")));
    }

    @Test
    void programsReadTheKeyboardThroughTheReader() {
        // cons reads "typed text", keyav peeks at 'Q', key takes it, and the next key finds the
        // end and gives 0.
        GaussWorkspace.setGaussReader(new GaussReader(new StringReader("typed text\nQ")));
        ws.run("line = cons; k = keyav; k2 = key; k3 = key; print line");
        assertEquals("typed text\n", out.toString());
        assertArrayEquals(new double[][] {{'Q'}}, reals(ws.getGlobal("k")));
        assertArrayEquals(new double[][] {{'Q'}}, reals(ws.getGlobal("k2")));
        assertArrayEquals(new double[][] {{0}}, reals(ws.getGlobal("k3")));

        GaussWorkspace.setGaussReader(null);
        GaussException e = assertThrows(GaussException.class, () -> ws.run("k = keyw; k2 = keyw"));
        // The expected message carries the prefix twice.
        assertEquals("GaussException: GaussException: keyw or show called but no input IGaussReader set.",
                     e.getMessage());
        // The run changed both k and k2 before the exception reached Java: k holds 0 and k2 holds
        // -1.
        assertArrayEquals(new double[][] {{0}}, reals(ws.getGlobal("k")));
        assertArrayEquals(new double[][] {{-1}}, reals(ws.getGlobal("k2")));
    }
}
