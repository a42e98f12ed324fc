package com.calbevex.gaussApi5_0;

import au.com.ralmefen.utils.ReadWriteOrderedLock;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 ** GAUSS Engine interface class.
 **/
public class Gauss {

    /**
     ** GAUSS Java Api version.
     **/
    public static final String VERSION = "1.0.10";

    /**
     ** GAUSS Java Api date.
     **/
    public static final String DATE = "2004/04/09";

    //
    // Invalid Symbol type constant.
    //
    public static final int INVALID_SYMBOL = -1;

    //
    // Symbol not found constant.
    //
    public static final int SYMBOL_NOT_FOUND = 0;

    //
    // Matrix symbol type constant.
    //
    public static final int MATRIX = 6;

    //
    // Procedure symbol type constant.
    //
    public static final int PROCEDURE = 8;

    //
    // String symbol type constant.
    //
    public static final int STRING = 13;

    //
    // String Array symbol type constant.
    //
    public static final int STRING_ARRAY = 15;

    //
    // Other symbol type constant.
    //
    public static final int OTHER = 99;

    // platform independent new line constant.
    public static final String nl;


    /**
     * When true, lock requests and releases are traced to System.out. The value is also passed to
     * the ReadWriteOrderedLock constructor during class initialization, so changing it later
     * affects only the println traces, not the lock.
     */
    static boolean DEBUG_THREADS = false;

    // Strings passed to the native library are terminated by a 0 byte.
    private static final byte[] TERMINATION_CHARS = {0};
    /**
     * Appended to every string before getBytes() so the native side gets a 0-terminated byte
     * buffer. The terminator counts toward MAX_PATH_BYTES: a 1023-byte path plus the terminator is
     * exactly 1024 bytes and passes.
     */
    final static String STRING_TERMINATION = new String(TERMINATION_CHARS);

    // Maximum number of bytes in a path passed to the native library.
    final static int MAX_PATH_BYTES = 1024;

    // Maximum number of bytes in an expression passed to the native library.
    final static int MAX_EXPRESSION_BYTES = 20475;

    // Null GAUSS Workspace Handle.
    final static int NULL_HANDLE = -1;

    // `true` if the platform byte order is big endian.
    private static boolean byteOrderBIG_ENDIAN;


    /**
     * Read only when JNI_Initialize is first called lazily, so a new value takes effect only while
     * the engine is uninitialized.
     */
    private static int maximumNumberOfWorkspaces = 100;

    // HashMap is not synchronized, access is synchronized on the map itself.
    private static HashMap workspaces = new HashMap(50);

    // The GAUSS Engine has been initialized.
    private static boolean initialized = false;

    /**
     * Remembers the last value given to JNI_SetSystemErrOutput so enableSystemErrOutput can return
     * the previous state. It starts true to match the documented default.
     */
    private static Boolean systemErrEnabled = new Boolean(true);

    // private object used to synchronize the workspace handle functions.
    private static Object workspaceHandleLock = new Object();

    // private object used to synchronize initialization and settings of the GAUSS Engine.
    private static Object initializeLock = new Object();

    /**
     * createWorkspace and translateDataLoop hold the read lock and shutdown holds the write lock.
     * Shutdown therefore waits for creations in progress, and no creation or translation starts
     * while the engine is being torn down.
     */
    private static ReadWriteOrderedLock createShutdownLock = new ReadWriteOrderedLock(DEBUG_THREADS);

    /**
     * These are constructed by field initializers, which run before the static block below, so
     * this class has not yet loaded the native library when they are built. Nothing in this class
     * reads them.
     */
    private final static GaussException gaussException = new GaussException();
    private final static GaussMatrix gaussMatrix = new GaussMatrix();
    private final static GaussMatrixInfo gaussMatrixInfo = new GaussMatrixInfo();
    private final static GaussStringArray gaussStringArray = new GaussStringArray();
    private final static GaussWorkspace gaussWorkspace = new GaussWorkspace();


    static {
        // the native library must be loaded before any native call.
        load();
        // The property is read through the public System API.
        nl = System.getProperty("line.separator");
        // This is a native call, so it must follow load(). The cached result lets
        // isByteOrderBIG_ENDIAN answer without crossing into native code.
        byteOrderBIG_ENDIAN = JNI_GetByteOrder();
    }


    /**
     ** Private constructor.
     **/
    private Gauss () {
    }


    /**
     ** Returns `true` if and only if this platform uses the big endian
     ** order.
     **
     ** @return `true` if and only if this platform uses the big endian
     **         order.
     **
     **/
    public static boolean isByteOrderBIG_ENDIAN () {
        return byteOrderBIG_ENDIAN;
    } // END isByteOrderBIG_ENDIAN().


    /**
     ** Sets the log file name to use for this run of the GAUSS
     ** workspaces and overwrites the file if it exists.
     **
     ** @param logFileName The name of the logfile to be used by the
     ** GAUSS workspaces.
     **
     ** @exception IllegalArgumentException If `logFileName` is an
     ** empty string or an invalid file name.
     **
     ** @exception IllegalStateException If this is called after the
     ** first GAUSS Workspace has been created.
     **
     ** @see Gauss#getLogFileName()
     ** @see Gauss#setHome(String)
     **
     **/
    public static void setLogFileName (String logFileName) {
        setLogFileName(logFileName, false);
    } // END setLogFileName().


    /**
     ** Sets the log file name to use for this run of the GAUSS
     ** workspaces.
     **
     ** @param logFileName The name of the logfile to be used by the
     ** GAUSS.
     **
     ** @param append If `true` log file output will be appended,
     ** otherwise an existing log file will be overwritten.
     **
     ** @exception IllegalArgumentException If `logFileName` is an
     ** empty string or an invalid file name.
     **
     ** @exception IllegalStateException If this is called after the
     ** first GAUSS Workspace has been created.
     **
     ** @see Gauss#getLogFileName()
     ** @see Gauss#setHome(String)
     **
     **/
    public static void setLogFileName (String logFileName, boolean append) {
        // The initialized check and the native call are made under the same lock that lazy
        // initialization uses, so the engine cannot start between them.
        synchronized (initializeLock) {
            if (initialized)
                throw new IllegalStateException("Tried to setLogFileName after GAUSS was initialized.  Call GAUSS.shutdown() first.");
            if (logFileName != null)
                logFileName = checkForEmptyString(logFileName, "logFileName");
            // "a" appends and "w" overwrites. The mode is sent to the engine 0-terminated, like
            // the name.
            String overWriteMode = (append ? "a" : "w") + STRING_TERMINATION;
            String terminatedLogFileName = (logFileName == null) ? null : logFileName + STRING_TERMINATION;
            byte[] logFileNameBytes = null;
            try {
                if (terminatedLogFileName != null) {
                    logFileNameBytes = terminatedLogFileName.getBytes();
                    // The limit counts encoded bytes in the platform default charset, not
                    // characters. The message quotes only the first MAX_PATH_BYTES / 4 = 256
                    // chars, which keeps substring in range: a string over 1024 bytes has more
                    // than 256 chars as long as no char encodes to more than 4 bytes.
                    if (logFileNameBytes.length > MAX_PATH_BYTES)
                        throw new IllegalArgumentException("New log file name exceeds " + MAX_PATH_BYTES +
                                                           " bytes.  '" + terminatedLogFileName.substring(0, MAX_PATH_BYTES / 4) + "....'");
                }
                JNI_SetLogFile(logFileNameBytes, overWriteMode.getBytes());
            } finally {
                // This runs in finally, so engine output is flushed whether or not the native call
                // throws.
                GaussWorkspace.flushOutput();
            }
        }
    } // END setLogFileName().


    /**
     ** Sets the home directory for the GAUSS Engine.
     **
     ** @param homeDir The directory to use for the GAUSS Home.
     **
     ** @exception NullPointerException If `homeDir` is `null`.
     **
     ** @exception IllegalArgumentException If `homeDir` is an
     ** empty string or an invalid file name.
     **
     ** @exception IllegalStateException If this is called after the
     ** GAUSS Workspaces have been initialized.
     **
     ** @exception GaussException If JNI call to GAUSS Engine sets
     ** error code.
     **
     ** @see Gauss#getHome()
     ** @see Gauss#getLogFileName()
     **
     **/
    public static void setHome (String homeDir) {
        synchronized (initializeLock) {
            if (initialized)
                throw new IllegalStateException("Tried to setHome after GAUSS was initialized.  Call GAUSS.shutdown() first.");
            // The value is trimmed, so surrounding whitespace never reaches the engine. A null
            // argument throws NullPointerException with "homeDir" as its message.
            homeDir = checkForEmptyString(homeDir, "homeDir");
            homeDir += STRING_TERMINATION;
            try {
                byte[] homeDirBytes = homeDir.getBytes();
                if (homeDirBytes.length > MAX_PATH_BYTES)
                    throw new IllegalArgumentException("New GAUSS Home dir exceeds " + MAX_PATH_BYTES +
                                                       " bytes '" + homeDir.substring(0, MAX_PATH_BYTES / 4) + "....'");
                JNI_SetHome(homeDirBytes);
            } finally {
                GaussWorkspace.flushOutput();
            }
        }
    } // END setHome().


    /**
     ** Sets the environmental variable used to get the GAUSS Home
     ** directory.
     **
     ** @param homeVarName The name of the environmental variable for
     ** GAUSS to use as the Home directory.
     **
     ** @exception NullPointerException If `homeVarName` is `null`.
     **
     ** @exception IllegalArgumentException If `homeVarName` is an
     ** empty string.
     **
     ** @see Gauss#getHomeVar()
     ** @see Gauss#setHome(String)
     **
     **/
    public static void setHomeVar (String homeVarName) {
        synchronized (initializeLock) {
            if (initialized)
                throw new IllegalStateException("Tried to setHomeVar after GAUSS was initialized.  Call GAUSS.shutdown() first.");
            // The empty-string check reports the name "environmentalVariableName", not the
            // parameter name.
            homeVarName = checkForEmptyString(homeVarName, "environmentalVariableName");
            homeVarName += STRING_TERMINATION;
            try {
                byte[] homeVarNameBytes = homeVarName.getBytes();
                if (homeVarNameBytes.length > MAX_PATH_BYTES)
                    throw new IllegalArgumentException("New GAUSS Home environmental variable exceeds " +
                                                       MAX_PATH_BYTES + " bytes '" + homeVarName.substring(0, MAX_PATH_BYTES/4) + "....'");
                JNI_SetHomeVar(homeVarNameBytes);
            } finally {
                GaussWorkspace.flushOutput();
            }
        }
    } // END setHomeVar().


    /**
     ** Returns the named workspace or `null` if it doesn't exist.
     **
     ** @param workspaceName The name of the GAUSS workspace.
     **
     ** @exception NullPointerException If `workspaceName` is `null`.
     **
     ** @exception IllegalArgumentException If `workspaceName` is
     ** an empty string.
     **
     **/
    public static GaussWorkspace getWorkspace (String workspaceName) {
        // The lookup uses the trimmed name, so " ws " and "ws" find the same entry.
        workspaceName = checkForEmptyString(workspaceName, "workspaceName");
        GaussWorkspace workspace;
        synchronized (workspaces) {
            workspace = (GaussWorkspace) workspaces.get(workspaceName);
        }
        return workspace;
    } // END getWorkspace.


    /**
     ** Returns the log file name for this JVM instance, or `null`
     ** if the GAUSS Engine returned none.
     **
     ** @return The log file name for this JVM instance, or `null`.
     **
     ** @see Gauss#setLogFileName(String,boolean)
     ** @see Gauss#getHome()
     **
     **/
    public static String getLogFileName () {
        // The native getters run under initializeLock so they do not interleave with the setters
        // or with lazy initialization.
        synchronized (initializeLock) {
            try {
                byte[] logFileName = JNI_GetLogFile();
                if (logFileName == null)
                    return null;
                return new String(logFileName);
            } finally {
                GaussWorkspace.flushOutput();
            }
        }
    } // END getLogFileName().


    /**
     ** Returns the name and version information for the GAUSS JNI
     ** library.
     **
     ** @return The name and version information for the GAUSS
     ** JNI library.
     **
     **/
    public static String getJNIVersion () {
        synchronized (initializeLock) {
            try {
                byte[] jniVersion = JNI_GetJNIVersion();
                // The result is the library name from GaussLibrary, a space, then the
                // engine-reported version.
                return GaussLibrary.getName() + " " + new String(jniVersion);
            } finally {
                GaussWorkspace.flushOutput();
            }
        }
    } // END getJNIVersion().


    /**
     ** Returns name of the GAUSS Home directory.
     **
     ** @return The GAUSS Home directory.
     **
     ** @exception GaussException If the GAUSS Engine returned no
     ** Home directory.
     **
     ** @see Gauss#setHome(String)
     ** @see Gauss#getLogFileName()
     ** @see Gauss#setHomeVar(String)
     ** @see Gauss#getHomeVar()
     **
     **/
    public static String getHome () {
        synchronized (initializeLock) {
            try {
                byte[] home = JNI_GetHome();
                // Unlike getLogFileName and getHomeVar, a missing home directory is treated as an
                // error.
                if (home == null)
                    throw new GaussException("getHome() returned null");
                return new String(home);
            } finally {
                GaussWorkspace.flushOutput();
            }
        }
    } // END getHome().


    /**
     ** Returns name of the GAUSS Home directory enviromental variable.
     **
     ** @return The name of the GAUSS Home directory enviromental variable.  Name
     ** will be an empty string if the GAUSS Engine returned none.
     **
     ** @see Gauss#setHomeVar(String)
     ** @see Gauss#getHome()
     **
     **/
    public static String getHomeVar () {
        synchronized (initializeLock) {
            try {
                byte[] homeVar = JNI_GetHomeVar();
                // An empty string is returned instead of null when the engine reports no variable.
                if (homeVar == null)
                    return "";
                return new String(homeVar);
            } finally {
                GaussWorkspace.flushOutput();
            }
        }
    } // END getHomeVar().


    /**
     ** Enables or disables the output of error messages to System.err.
     ** By default system error messages are enabled.
     **
     ** @param enable If `true` error messages will be sent to System.err,
     ** otherwise error messages will not go to System.err.
     **
     **
     ** @exception IllegalStateException If this is called after the
     ** first GAUSS Workspace has been created.
     **
     ** @return The previous state of system error output.
     **
     **/
    public static boolean enableSystemErrOutput (boolean enable) {
        synchronized (initializeLock) {
            if (initialized)
                throw new IllegalStateException("Tried to enableSystemErrOutput after GAUSS " +
                                                "was initialized.  Call GAUSS.shutdown() first.");

            try {
                // The native call comes first; if it throws, systemErrEnabled keeps its old value
                // and nothing is returned.
                JNI_SetSystemErrOutput(enable);
                boolean prev = systemErrEnabled.booleanValue();
                systemErrEnabled = new Boolean(enable);
                return prev;
            } finally {
                GaussWorkspace.flushOutput();
            }
        }
    } // END enableSystemErrOutput().


    /**
     ** Closes all GAUSS Workspaces, shuts down the GAUSS Engine and
     ** returns the Gauss class to its uninitialized state.
     **
     ** @exception GaussException If JNI call to GAUSS Engine sets
     ** error code.
     **
     **/
    public static void shutdown () {
        if (DEBUG_THREADS) System.out.println("in shutdown request ShutDown WriteLock() on thread:"
                                                  + Thread.currentThread().getName());
        try {
            // The lock is acquired outside the try, so releaseLock in finally is never called for
            // a lock that was not obtained. An interrupt is reported as a GaussException with
            // error code 0.
            createShutdownLock.requestWriteLock();
        } catch (InterruptedException e) {
            throw new GaussException("Call to shutdown() interrupted.", e, 0);
        }

        try {
            // Only createWorkspace and translateDataLoop set initialized, and both do so under the
            // read lock. While this thread holds the write lock, initialized cannot become true,
            // so this early return skips initializeLock.
            if (!initialized)
                return;

            synchronized (initializeLock) {
                // re-check under the lock.
                if (!initialized)
                    return;

                GaussWorkspace[] activeWorkspaces;
                synchronized (workspaces) {
                    // The workspaces are copied under the map lock, so the loops below walk a
                    // fixed array even if the map changes.
                    activeWorkspaces = (GaussWorkspace[])workspaces.values().toArray(new GaussWorkspace[0]);
                }
                // Every workspace is shut down before any workspace is disposed.
                for (int i = 0; i < activeWorkspaces.length; i++)
                    activeWorkspaces[i].shutdown();
                for (int i = 0; i < activeWorkspaces.length; i++)
                    activeWorkspaces[i].dispose();

                synchronized (workspaces) {
                    // The map is cleared after the dispose calls, so any entry still present is
                    // dropped before the engine is shut down.
                    workspaces.clear();
                }
                // initialized is cleared only after JNI_Shutdown returns. If that call throws, the
                // class stays initialized.
                JNI_Shutdown();
                initialized = false;
            }
        } finally {
            if (DEBUG_THREADS) System.out.println("exiting shutdown release ShutDown WriteLock() on thread:"
                                                      + Thread.currentThread().getName());
            // The lock is released on every path, including the early returns above and any
            // exception.
            createShutdownLock.releaseLock();
            GaussWorkspace.flushOutput();
        }
    } // END shutdown().


    /**
     ** Runs DataLoop on srcFile and places the resulting 
     ** matrix data file in a temporary file.  The temporary
     ** file is registered to be deleted on exit.
     **
     ** @param srcFile Name of the input data file to translate.
     **
     ** @return File object to the translated data file.
     **
     ** @exception GaussException If JNI call to GAUSS Engine sets
     ** error code.
     **
     **/
    public static File translateDataLoop (File srcFile) {
        // The temp file is created in the default temporary directory with prefix "jdl" and,
        // because the suffix is null, the ".tmp" suffix.
        File destFile;
        try {
            destFile = File.createTempFile("jdl", null);
        } catch (IOException e) {
            throw new GaussException("Could not create temporary file.", e);
        }
        // The file is registered before translation, so it is removed at JVM exit even if
        // translation throws.
        destFile.deleteOnExit();
        return translateDataLoop(srcFile, destFile);
    } // END translateDataLoop().


    /**
     ** Runs DataLoop on srcFile and places the resulting 
     ** matrix data file in destFile.
     **
     ** @param srcFile Name of the input data file to translate.
     **
     ** @param destFile Name the translated data file.
     **
     ** @return `destFile`.
     **
     ** @exception GaussException If JNI call to GAUSS Engine sets
     ** error code or the translation had errors.
     **
     **/
    public static File translateDataLoop (File srcFile, File destFile) {
        int numErrors = 0;
        String terminatedName = srcFile.getPath() + STRING_TERMINATION;
        byte[] srcFileNameBytes = terminatedName.getBytes();
        // Both path lengths are checked before the read lock is requested, so an over-long name
        // fails without waiting on a shutdown.
        if (srcFileNameBytes.length > MAX_PATH_BYTES)
            throw new IllegalArgumentException("srcFileName exceeds " + MAX_PATH_BYTES +
                                               " bytes.  '" + terminatedName.substring(0, MAX_PATH_BYTES/4) + "....'");

        terminatedName = destFile.getPath() + STRING_TERMINATION;
        byte[] destFileNameBytes = terminatedName.getBytes();
        if (destFileNameBytes.length > MAX_PATH_BYTES)
            throw new IllegalArgumentException("destFileName exceeds " + MAX_PATH_BYTES +
                                               " bytes.  '" + terminatedName.substring(0, MAX_PATH_BYTES/4) + "....'");

        if (DEBUG_THREADS) System.out.println("in translateDataLoop request GAUSS ReadLock() on thread:"
                                                  + Thread.currentThread().getName());

        try {
            createShutdownLock.requestReadLock();
        } catch (InterruptedException e) {
            throw new GaussException(" translateDataLoop() interrupted while "
                                         + "waiting for GAUSS Engine to shutdown()/initialize().", e, 0);
        }

        try {
            // This is double-checked lazy initialization. The outer test avoids the lock once the
            // engine is running; the inner test under initializeLock lets only one thread call
            // JNI_Initialize. The read lock keeps shutdown out meanwhile.
            if (!initialized)
                synchronized (initializeLock) {
                    if (!initialized) {
                        // initialized is set only after JNI_Initialize returns, so a failed call
                        // leaves the class uninitialized and the next caller tries again.
                        JNI_Initialize(maximumNumberOfWorkspaces);
                        initialized = true;
                    }
                }

            numErrors = JNI_TranslateDataLoop(srcFileNameBytes, destFileNameBytes);
            // Only a positive count throws; zero or a negative count returns destFile.
            if (numErrors > 0)
                throw new GaussException("translateDataLoop had " + numErrors + " errors.");
            return destFile;
        } finally {
            if (DEBUG_THREADS) System.out.println("exiting translateDataLoop release GAUSS ReadLock() on thread:"
                                                      + Thread.currentThread().getName());
            createShutdownLock.releaseLock();
            GaussWorkspace.flushOutput();
        }
    } // END translateDataLoop().


    // ----------------------------------------------------------------- //
    //  Package Private interface
    // ----------------------------------------------------------------- //


    /**
     ** Returns `true` if the GAUSS Engine has been initialized.
     **/
    static boolean initialized () {
        return initialized;
    } // END initialized().


    /**
     ** Upcall for the GAUSS Java Api to create a GAUSS workspace.
     **
     ** @param workspace The GAUSS workspace object to associated with
     ** a workspace in the Gauss Engine.
     **/
    static void createWorkspace (final GaussWorkspace workspace) {
        // This starts as NULL_HANDLE, so the release in finally does nothing if no handle was
        // ever obtained.
        int gaussWorkspaceHandle = NULL_HANDLE;
        if (DEBUG_THREADS) System.out.println("in createWorkspace for "
                                                  + workspace.getName() + " request GAUSS ReadLock() on thread:"
                                                  + Thread.currentThread().getName());
        try {
            createShutdownLock.requestReadLock();
        } catch (InterruptedException e) {
            throw new GaussException("createWorkspace() interrupted while "
                                         + "waiting for GAUSS Engine to shutdown()/initialize().", e, 0);
        }

        try {
            // This uses the same double-checked lazy initialization as translateDataLoop, under
            // the read lock.
            if (!initialized)
                synchronized (initializeLock) {
                    if (!initialized) {
                        JNI_Initialize(maximumNumberOfWorkspaces);
                        initialized = true;
                    }
                }
            
            String name = workspace.getName();
            // add name to workspaces.
            synchronized (workspaces) {
                // Only a workspace whose hasBeenDisposed() is true can be created. The check and
                // the insertion share one map lock, so two concurrent creates of the same name
                // cannot both succeed.
                if (!workspace.hasBeenDisposed())
                    throw new IllegalArgumentException("GaussWorkspace '" + name + "' is already active.");
                if (workspaces.containsKey(workspace.getName()))
                    throw new IllegalArgumentException("GaussWorkspace '" + name + "' already exists.");

                // The workspace is registered before any native call. If creation does not
                // complete, the finally block removes the entry again.
                workspaces.put(workspace.getName(), workspace);
            }

            // Convert name to a 0 terminated native byte buffer.
            name += STRING_TERMINATION;
            byte[] newWorkspaceName = name.getBytes();

            byte[] loadFileNameBytes = null;
            String loadFileName = null;
            if ((loadFileName = workspace.getLoadFileName()) != null) {
                loadFileName += STRING_TERMINATION;
                loadFileNameBytes = loadFileName.getBytes();
            }

            // The name length is checked after registration, so this exception also goes through
            // the cleanup in finally. The load file name has no length check here.
            if (newWorkspaceName.length > MAX_PATH_BYTES)
                throw new IllegalArgumentException("New workspace name exceeds " + MAX_PATH_BYTES + " bytes '"
                                                       + name.substring(0, MAX_PATH_BYTES / 4) + "....'");

            // The handle is taken only after every earlier check has passed. A failure before this
            // point leaves gaussWorkspaceHandle at NULL_HANDLE, with nothing to release.
            gaussWorkspaceHandle = getFreeWorkspaceHandle();
            if (loadFileName != null)   // Create workspace from a file.
                JNI_LoadWorkspace(newWorkspaceName, loadFileNameBytes, gaussWorkspaceHandle);
            else  // Create the GAUSS workspace.
                JNI_CreateWorkspace(newWorkspaceName, gaussWorkspaceHandle);

            workspace.setGaussWorkspaceHandle(gaussWorkspaceHandle);
        } finally {
            // Failure is detected from the workspace's own handle, so this relies on the workspace
            // holding NULL_HANDLE until setGaussWorkspaceHandle above succeeds.
            if (workspace.getGaussWorkspaceHandle() == NULL_HANDLE) {
                // an exception occured.
                synchronized (workspaces) {
                    // only remove the entry if it belongs to this workspace.
                    if (workspaces.get(workspace.getName()) == workspace)
                        workspaces.remove(workspace.getName());
                }
                // This returns a handle obtained from getFreeWorkspaceHandle when the native
                // create or load threw. NULL_HANDLE is ignored.
                releaseWorkspaceHandle(gaussWorkspaceHandle);
            }
            if (DEBUG_THREADS) System.out.println("exiting createWorkspace for " + 
                                                      workspace.getName() + " release GAUSS ReadLock() on thread:" 
                                                      + Thread.currentThread().getName());
            createShutdownLock.releaseLock();
            GaussWorkspace.flushOutput();
        }
    } // END createWorkspace().


    /**
     ** Upcall for the GAUSS Java Api to dispose of a GAUSS workspace
     ** in the Gauss Engine.
     **
     ** @param workspace The GAUSS workspace object used to
     ** determine the workspace object in the Gauss Engine to be
     ** discarded.
     **/
    static void disposeWorkspace (final GaussWorkspace workspace) {
        // This starts as NULL_HANDLE so the release in finally is skipped when no handle was taken.
        int gaussWorkspaceHandle = NULL_HANDLE;
        if (DEBUG_THREADS) System.out.println("in disposeWorkspace for " + 
                                                  workspace.getName() + " on thread:" 
                                                  + Thread.currentThread().getName());

        try {
            // No read lock is taken here. When the engine is not initialized, nothing is freed and
            // the handle stays NULL_HANDLE.
            if (initialized) {
                synchronized (workspaces) {
                    // Returning here still runs the finally block, where NULL_HANDLE is ignored.
                    if (workspace.hasBeenDisposed())
                        return;

                    // The handle swap and the map removal happen together under the map lock, so
                    // two threads disposing the same workspace cannot both get the old handle. The
                    // returned value is the handle to free.
                    gaussWorkspaceHandle = workspace.setGaussWorkspaceHandle(NULL_HANDLE);
                    workspaces.remove(workspace.getName());
                }
                // The native free runs outside the map lock. The handle is given back to the
                // engine afterwards, in finally.
                JNI_FreeWorkspace(gaussWorkspaceHandle);
            }
        } finally {
            releaseWorkspaceHandle(gaussWorkspaceHandle);
            GaussWorkspace.flushOutput();
            if (DEBUG_THREADS) System.out.println("exiting disposeWorkspace for " + 
                                                      workspace.getName() + " on thread:" 
                                                      + Thread.currentThread().getName());
        }
    } // END disposeWorkspace().


    // ----------------------------------------------------------------- //
    //  Private interface
    // ----------------------------------------------------------------- //


    /**
     ** Returns a free workspace handle from the GAUSS Engine.
     **/
    private static int getFreeWorkspaceHandle () throws GaussException {
        // Callers must initialize the engine first; createWorkspace does so under the read lock
        // before calling this.
        if (!initialized) // initialized should be set in the createWorkspace calling function before this call.
            throw new IllegalStateException("Tried to getFreeWorkspaceHandle before GAUSS Engine initialized.");
        // Handle allocation and release are serialized on their own lock, separate from the map
        // lock and initializeLock.
        synchronized (workspaceHandleLock) {
            return JNI_GetFreeWorkspaceHandle();
        }
    } // END getFreeWorkspaceHandle().


    /**
     ** Releases the indicated workspace handle in the GAUSS Engine.
     **
     ** @param gaussWorkspaceHandle The workspace handle to release,
     ** ignored if it is the null handle.
     **/
    private static void releaseWorkspaceHandle (int gaussWorkspaceHandle) throws GaussException {
        if (gaussWorkspaceHandle != NULL_HANDLE) {
            // The initialized check and the native release happen under initializeLock, so
            // shutdown cannot run between them. Lock order is initializeLock, then
            // workspaceHandleLock; no method in this class takes initializeLock while holding the
            // map or handle lock.
            synchronized (initializeLock) {
                if (!initialized)
                    throw new IllegalStateException("Tried to releaseWorkspaceHandle before GAUSS Engine initialized.");
                synchronized (workspaceHandleLock) {
                    JNI_ReleaseWorkspaceHandle(gaussWorkspaceHandle);
                }
            }
        }
    } // END releaseWorkspaceHandle().


    /**
     ** Bit set Endian check.
     **
     ** @return`true` if platfrom is BIG_ENDIAN.
     **/
    private static native boolean JNI_GetByteOrder();


    /**
     ** GAUSS JNI hook to initialize the GAUSS Runtime Engine
     **
     ** @param maximumNumberOfWorkspaces
     **/
    private static native void JNI_Initialize(int maximumNumberOfWorkspaces);


    /**
     ** GAUSS JNI hook to shutdown the GAUSS Runtime Engine
     **/
    private static native void JNI_Shutdown();


    /**
     ** GAUSS JNI call to get the JNI version of the GAUSS Engine Library.
     **
     ** @return Version number.
     **/
    private static native byte[] JNI_GetJNIVersion();


    /**
     ** GAUSS JNI call to enable/disable the writting of all errors to 
     ** System.err.
     **
     ** @param enable `true` if error messages are to be written to
     ** System.err.
     **/
    private static native void JNI_SetSystemErrOutput(boolean enable);


    /**
     ** GAUSS JNI call to set the system logfile name.  The logfile
     ** will be shared by all GAUSS workspaces created.
     **
     ** @param logFileName The name of the logfile to be used by the
     ** GAUSS workspaces.
     **/
    private static native void JNI_SetLogFile(byte[] logFileName, byte[] mode);


    /**
     ** GAUSS JNI call to set the home directory for the GAUSS Engine.
     **
     ** @param homeDir The directory to use for the GAUSS Home.
     **
     **/
    private static native void JNI_SetHome(byte[] homeDir);


    /**
     ** GAUSS JNI call to set the environmental variable used to get
     ** the GAUSS Home directory.
     **
     ** @param homeVarName The name of the environmental variable for
     ** GAUSS to use as the Home directory.
     **
     **/
    private static native void JNI_SetHomeVar(byte[] homeVarName);


    /**
     ** GAUSS JNI get system logfile name.
     **
     ** @return The name of the logfile for all GAUSS workspaces created.
     **/
    private static native byte[] JNI_GetLogFile();


    /**
     ** Returns name of the GAUSS Home directory.
     **
     ** @return The GAUSS Home directory.
     **
     **/
    private static native byte[] JNI_GetHome();


    /**
     ** Returns name of the GAUSS Home directory enviromental variable.
     **
     ** @return The name of the GAUSS Home directory enviromental variable.
     **
     **/
    private static native byte[] JNI_GetHomeVar();


    /**
     ** GAUSS JNI call to release a workspace handle.
     **
     ** @param gaussWorkspaceHandle The workspace handle to release.
     **/
    private static native void JNI_ReleaseWorkspaceHandle(int gaussWorkspaceHandle);


    /**
     ** GAUSS JNI call to get a free workspace handle.
     **
     ** @return A free workspace handle.
     **/
    private static native int JNI_GetFreeWorkspaceHandle();


    /**
     ** GAUSS JNI call to free a workspace from the GAUSS Engine
     **
     ** @param gaussWorkspaceHandle The GAUSS numbered workspace id of
     ** the workspace to be freed.
     **/
    private static native void JNI_FreeWorkspace(int gaussWorkspaceHandle);


    /**
     ** GAUSS JNI call to create a workspace in the GAUSS Engine
     **
     ** @param name The workspace name.
     **
     ** @param gaussWorkspaceHandle The GAUSS numbered workspace id to
     ** be used by the new workspace created.
     **/
    private static native void JNI_CreateWorkspace(byte[] name, int gaussWorkspaceHandle);


    /**
     ** GAUSS JNI call to create a workspace from a saved workspace
     ** file in the GAUSS Engine
     **
     ** @param name The workspace name.
     **
     ** @param loadFileName The name of the file with the saved GAUSS
     ** workspace data.
     **
     ** @param gaussWorkspaceHandle The GAUSS numbered workspace id to
     ** be used by the new workspace created.
     **/
    private static native void JNI_LoadWorkspace (byte[] name, byte[] loadFileName,
                                                  int gaussWorkspaceHandle);


    /**
     ** Runs DataLoop on srcFileName and places the resulting 
     ** matrix data file in destFileName.
     **
     ** @param srcFileName Name of the input data file to translate.
     ** @param destFileName Name the translated data file.
     **
     ** @return Number of errors encountered during translation.
     **
     ** @exception GaussException If JNI call to GAUSS Engine sets
     ** error code.
     **
     **/
    private static native int JNI_TranslateDataLoop(byte[] srcFileName, byte[] destFileName);


    /**
     * The method is synchronized and checks isLoaded, so a repeated call does not load the library
     * twice. The relative "jgrte/" path resolves against the working directory. For example, on
     * Windows with the default name, the file is <cwd>/jgrte/GaussJavaApi5_0RT.dll; any os.name
     * without "Win" gets ".so".
     */
    private static synchronized void load () {

        if (GaussLibrary.isLoaded()) return;

        String extension;
        if (System.getProperty("os.name").indexOf("Win") > -1)
            extension = ".dll";
        else
            extension = ".so";
        String fullPathName = new File("jgrte/" + GaussLibrary.getName() + extension).getAbsolutePath();

        // System.load needs an absolute path, hence getAbsolutePath. If loading throws, setLoaded
        // is not reached, so the name can still be changed and loading retried.
        System.load(fullPathName);
        GaussLibrary.setLoaded();
    } // END load()


    /**
     ** Method used to verify a String is not
     ** null and does not have the length 0 after trimming.
     ** Returns the trimmed String.
     **/
    static String checkForEmptyString (String toBeChecked, String nameToBeChecked) {
        // The trimmed value is returned, so callers must use the result rather than their
        // argument. A null argument throws NullPointerException whose message is the checked name.
        if (toBeChecked == null)
            throw new NullPointerException(nameToBeChecked);

        if (toBeChecked.trim().length() == 0)
            throw new IllegalArgumentException(nameToBeChecked + " is an empty string");
        return toBeChecked.trim();
    } // END checkForEmptyString().


    /**
     * Zero and negative values are rejected before the lock is taken.
     */
    public static void setMaximumNumberOfWorkspaces (int maxWorkspaces) {
        if (maxWorkspaces <= 0)
            throw new IllegalArgumentException("maxWorkspaces must be > 0");
        synchronized (initializeLock) {
            if (initialized)
                throw new IllegalStateException("Tried to setMaximumNumberOfWorkspaces after GAUSS was initialized.  Call GAUSS.shutdown() first.");
            maximumNumberOfWorkspaces = maxWorkspaces;
        }
    } // END setMaximumNumberOfWorkspaces().


    public static int getMaximumNumberOfWorkspaces () {
        return maximumNumberOfWorkspaces;
    } // END getMaximumNumberOfWorkspaces().

} // END Gauss().
