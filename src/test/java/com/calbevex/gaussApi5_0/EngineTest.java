/*
 * Tests engine-wide settings, the workspace registry, saving and loading workspaces, typed
 * globals, data loop translation and matrix printing. setGlobals and assertGlobals store and check
 * one global of each kind, so the save and load tests can run the same round trip. The @AfterEach
 * shutdown returns the engine to a stopped state, which frees the settings that the tests below
 * show are locked while a workspace exists. Tests that change the workspace limit restore it to
 * 100.
 */
package com.calbevex.gaussApi5_0;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings, workspaces, saved workspaces, globals and data loop translation through the engine
 * stand-in; each test leaves the engine shut down.
 */
class EngineTest {

    /**
     * JUnit gives each test its own temporary directory, deleted afterwards.
     */
    @TempDir
    Path dir;

    static final GaussMatrix REAL = new GaussMatrix(new double[][] {{1, 2, 3}, {4, 5, 6}});
    static final GaussMatrix COMPLEX = new GaussMatrix(new double[][] {{1, 2}}, new double[][] {{-3, 4}});
    /**
     * The empty string in the last cell checks that an empty entry survives storing and loading.
     */
    static final GaussStringArray WORDS = new GaussStringArray(new String[][] {{"a", "bb"}, {"ccc", ""}});

    @AfterEach
    void shutdown() {
        Gauss.shutdown();
    }

    static void setGlobals(GaussWorkspace ws) {
        GaussMatrix text = new GaussMatrix(1, 2, false);
        // "eight ch" is exactly eight characters, the per-cell limit GaussMatrixTest shows, so it
        // comes back whole.
        text.setString(0, 0, "eight ch");
        text.setString(0, 1, "x");
        ws.setGlobal("real", REAL);
        ws.setGlobal("complex", COMPLEX);
        ws.setGlobal("text", text);
        // A plain Java String is stored as a string global and read back as a String.
        ws.setGlobal("greeting", "hello there");
        ws.setGlobal("words", WORDS);
    }

    static void assertGlobals(GaussWorkspace ws) {
        assertArrayEquals(REAL.getReals(), ((GaussMatrix) ws.getGlobal("real")).getReals());
        GaussMatrix complex = (GaussMatrix) ws.getGlobal("complex");
        assertTrue(complex.isComplex());
        assertArrayEquals(COMPLEX.getReals(), complex.getReals());
        assertArrayEquals(COMPLEX.getImags(), complex.getImags());
        assertArrayEquals(new String[][] {{"eight ch", "x"}}, ((GaussMatrix) ws.getGlobal("text")).getStrings());
        assertEquals("hello there", ws.getGlobal("greeting"));
        assertArrayEquals(WORDS.getStrings(), ((GaussStringArray) ws.getGlobal("words")).getStrings());
    }

    @Test
    void settingsReachTheEngineAndWaitForShutdown() throws Exception {
        // The flag matches the JVM's native byte order.
        assertEquals(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN, Gauss.isByteOrderBIG_ENDIAN());
        // The version string starts with the library name and a space.
        assertTrue(Gauss.getJNIVersion().startsWith(GaussLibrary.getName() + " "));
        assertTrue(GaussLibrary.isLoaded());
        // The library name cannot change once the library is loaded.
        assertThrows(IllegalStateException.class, () -> GaussLibrary.setName("Other"));
        // No other test sets a home, so the home comes from the variable until one is set.
        Gauss.setHomeVar("PATH");
        assertEquals("PATH", Gauss.getHomeVar());
        assertEquals(System.getenv("PATH"), Gauss.getHome());
        // Surrounding spaces are trimmed from the home.
        Gauss.setHome(" /opt/engine ");
        assertEquals("/opt/engine", Gauss.getHome());
        Path log = dir.resolve("engine.log");
        Files.writeString(log, "earlier\n");
        Gauss.setLogFileName(log.toString(), true);
        assertEquals(log.toString(), Gauss.getLogFileName());
        assertTrue(Gauss.enableSystemErrOutput(false));
        Gauss.setMaximumNumberOfWorkspaces(3);
        assertEquals(3, Gauss.getMaximumNumberOfWorkspaces());

        // Creating a workspace starts the engine; from then on each setting below throws
        // IllegalStateException until shutdown.
        GaussWorkspace ws = new GaussWorkspace("settings");
        assertThrows(GaussErrorLogException.class, () -> ws.getGlobal("missing"));
        assertThrows(IllegalStateException.class, () -> Gauss.setHome("/other"));
        assertThrows(IllegalStateException.class, () -> Gauss.setHomeVar("HOME"));
        assertThrows(IllegalStateException.class, () -> Gauss.setLogFileName("other.log"));
        assertThrows(IllegalStateException.class, () -> Gauss.enableSystemErrOutput(true));
        assertThrows(IllegalStateException.class, () -> Gauss.setMaximumNumberOfWorkspaces(5));
        Gauss.shutdown();

        assertEquals("earlier\nUndefined symbol: missing\n", Files.readString(log));
        Gauss.setLogFileName(null);
        assertNull(Gauss.getLogFileName());
        assertFalse(Gauss.enableSystemErrOutput(true));
        Gauss.setMaximumNumberOfWorkspaces(100);
        // Once the engine is stopped, a log file in a missing directory is refused at once with
        // the system error text.
        GaussException e = assertThrows(GaussException.class,
                                        () -> Gauss.setLogFileName(dir.resolve("no/such/dir.log").toString()));
        assertTrue(e.getMessage().contains("No such file or directory"), e.getMessage());
    }

    @Test
    void workspacesAreCreatedFoundAndDisposed() {
        Gauss.setMaximumNumberOfWorkspaces(2);
        try {
            // The name is trimmed before it is registered and looked up.
            GaussWorkspace alpha = new GaussWorkspace(" alpha ");
            assertSame(alpha, Gauss.getWorkspace("alpha"));
            assertEquals("alpha", alpha.getName());
            assertEquals("alpha", alpha.getGaussName());
            assertEquals(0, alpha.getNumberOfActiveCalls());
            // The first workspace gets handle 0.
            assertEquals("GaussWorkspace 'alpha' active (gaussWorkspaceHandle 0)", alpha.toString());
            assertThrows(IllegalArgumentException.class, () -> new GaussWorkspace("alpha"));
            GaussWorkspace beta = new GaussWorkspace("beta");
            GaussException full = assertThrows(GaussException.class, () -> new GaussWorkspace("gamma"));
            assertTrue(full.getMessage().contains("maximum of 2 workspaces"), full.getMessage());
            // A workspace that fails to be created is not registered.
            assertNull(Gauss.getWorkspace("gamma"));

            beta.shutdown();
            assertThrows(IllegalStateException.class, beta::getGaussName);
            assertFalse(beta.hasBeenDisposed());
            alpha.dispose();
            assertTrue(alpha.hasBeenDisposed());
            assertNull(Gauss.getWorkspace("alpha"));
            assertThrows(IllegalStateException.class, () -> alpha.getGlobal("x"));
            // Disposing alpha frees a slot, so a third workspace now fits under the limit of 2.
            GaussWorkspace gamma = new GaussWorkspace("gamma");
            Gauss.shutdown();
            assertTrue(beta.hasBeenDisposed());
            assertTrue(gamma.hasBeenDisposed());
            assertNull(Gauss.getWorkspace("beta"));
        } finally {
            Gauss.shutdown();
            Gauss.setMaximumNumberOfWorkspaces(100);
        }
    }

    @Test
    void savedWorkspaceComesBack() throws Exception {
        GaussWorkspace saver = new GaussWorkspace("saver");
        setGlobals(saver);
        File file = dir.resolve("saver.gsw").toFile();
        saver.saveWorkspace(file);

        // Loading through the constructor keeps the saved workspace's name as the load name, while
        // the new workspace keeps its own engine name.
        GaussWorkspace copy = new GaussWorkspace("copy", file);
        assertEquals(file.getPath(), copy.getLoadFileName());
        assertEquals("saver", copy.getLoadGaussName());
        assertEquals("copy", copy.getGaussName());
        assertGlobals(copy);

        GaussWorkspace other = new GaussWorkspace("other");
        // Loading into an existing workspace keeps that workspace's name.
        other.load(file);
        assertEquals("other", other.getGaussName());
        assertGlobals(other);

        File text = dir.resolve("text.txt").toFile();
        Files.writeString(text.toPath(), "not a workspace");
        GaussErrorLogException bad = assertThrows(GaussErrorLogException.class, () -> other.load(text));
        // Error log messages end with a newline.
        assertEquals("Not a workspace file: " + text.getPath() + "\n", bad.getMessage());
        assertThrows(GaussException.class, () -> new GaussWorkspace("nothing", new File(dir.toFile(), "none")));
        // A workspace whose load failed in the constructor is not registered.
        assertNull(Gauss.getWorkspace("nothing"));
    }

    @Test
    void globalsAreStoredTypedAndCopied() {
        GaussWorkspace ws = new GaussWorkspace("globals");
        setGlobals(ws);
        assertGlobals(ws);
        // Matrix info reports shape and complexity without fetching the data.
        assertEquals("GaussMatrixInfo Rows:1 Cols:2 isComplex:true", ws.getMatrixInfo("complex").toString());
        assertEquals("Not a matrix: greeting\n",
                     assertThrows(GaussErrorLogException.class, () -> ws.getMatrixInfo("greeting")).getMessage());
        assertEquals(Gauss.MATRIX, ws.getSymbolType("real"));
        assertEquals(Gauss.STRING, ws.getSymbolType("greeting"));
        assertEquals(Gauss.STRING_ARRAY, ws.getSymbolType("words"));
        assertEquals(Gauss.SYMBOL_NOT_FOUND, ws.getSymbolType("nothing"));
        // The static form classifies Java objects and gives -1 for unsupported types such as
        // Integer, which setGlobal refuses.
        assertEquals(Gauss.MATRIX, GaussWorkspace.getSymbolType(REAL));
        assertEquals(Gauss.STRING_ARRAY, GaussWorkspace.getSymbolType(WORDS));
        assertEquals(-1, GaussWorkspace.getSymbolType(Integer.valueOf(1)));
        assertThrows(IllegalArgumentException.class, () -> ws.setGlobal("n", Integer.valueOf(1)));

        GaussWorkspace second = new GaussWorkspace("second");
        // A copy to another workspace keeps the imaginary parts.
        ws.copyGlobal("complex", second, "c2");
        assertArrayEquals(COMPLEX.getImags(), ((GaussMatrix) second.getGlobal("c2")).getImags());
        GaussErrorLogException e = assertThrows(GaussErrorLogException.class,
                                                () -> ws.copyGlobal("nothing", second, "x"));
        assertEquals("Undefined symbol: nothing\n", e.getMessage());
        // A workspace can copy a global to itself under a new name.
        ws.copyGlobal("real", ws, "r2");
        assertArrayEquals(REAL.getReals(), ((GaussMatrix) ws.getGlobal("r2")).getReals());
        GaussWorkspace.addOutputWriter(new StringWriter() {
            public void flush() { throw new IllegalStateException("flush failed"); }
        });
        try {
            assertThrows(GaussException.class, () -> ws.copyGlobal("real", second, "r"));
        } finally {
            GaussWorkspace.removeAllOutputWriters();
        }
        // The active call count is back to 0 even after the failed copy.
        assertEquals(0, ws.getNumberOfActiveCalls());
    }

    @Test
    void dataLoopTranslationWritesTheDestination() throws Exception {
        File src = dir.resolve("loop.dl").toFile();
        Files.writeString(src.toPath(), "x = 1;\nprint x;\n");
        File dest = dir.resolve("loop.out").toFile();
        // The two-argument form returns the same destination File it was given.
        assertSame(dest, Gauss.translateDataLoop(src, dest));
        assertEquals("x = 1;\nprint x;\n", Files.readString(dest.toPath()));
        // The one-argument form writes to a temporary file and returns it.
        File temp = Gauss.translateDataLoop(src);
        assertEquals("x = 1;\nprint x;\n", Files.readString(temp.toPath()));
        GaussException e = assertThrows(GaussException.class,
                                        () -> Gauss.translateDataLoop(new File(dir.toFile(), "none"), dest));
        // A missing source gives error code 2 in the "error N : text" form.
        assertTrue(e.getMessage().startsWith("GaussException: error 2 : Cannot read"), e.getMessage());
    }

    @Test
    void matricesPrintThemselves() {
        // Output starts with a line separator, follows each value with a space and ends each row
        // with a line separator.
        assertEquals(Gauss.nl + "1.0 2.0 3.0 " + Gauss.nl + "4.0 5.0 6.0 " + Gauss.nl, REAL.toString());
        // Complex values print the signed imaginary part followed by i.
        assertEquals(Gauss.nl + "1.0-3.0i 2.0+4.0i " + Gauss.nl, COMPLEX.toString());
        GaussMatrix text = new GaussMatrix(1, 2, false);
        text.setString(0, 0, "ab");
        text.setString(0, 1, "cd");
        assertEquals(Gauss.nl + "ab cd " + Gauss.nl, text.asString());
    }
}
