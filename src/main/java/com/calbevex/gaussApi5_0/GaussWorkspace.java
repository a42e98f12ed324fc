package com.calbevex.gaussApi5_0;

import au.com.ralmefen.utils.ReadWriteOrderedLock;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
* GaussWorkspace provides access to a separate instance of the GAUSS engine with its own GAUSS workspace.
* You can use  {@link #load load} to load a GAUSS Workspace file from disk  to give the
* workspace an initial state.
* GaussWorkspace provides a dispose() method to free up resources allocated for the
* workspace.
* @see Gauss
* @see GaussMatrix
* @see GaussStringArray
* @see GaussException
*/
public class GaussWorkspace {

	 /**The maximum number of error messages reported by the GAUSS engine during a single call
	 * that are collected into the error log thrown as a GaussErrorLogException.
	 * Further messages are still sent to the error Writers. The default is 6.
	 */
	 public static int	MAX_NUMBER_OF_ERROR_MESSAGES = 6;
	
	 private static final int COMPILE_EXECUTE = 1;
	 private static final int COMPILE_EXECUTE_FILE = 2;
	 private static final int COMPILE_SAVE = 3;
	 private static final int COMPILE_SAVE_FILE = 4;
	 private static final int  LOAD_EXECUTE_FILE = 5;
	 private static final int SAVE_WORKSPACE = 6;
	 private static final int SET_MATRIX = 7;
	 private static final int SET_STRING = 8;
	 private static final int SET_STRING_ARRAY = 9;

	 private static Writer defaultOutput = new PrintWriter(System.out);

	 private static Writer defaultError = new PrintWriter(System.err);

	 private static String lastDefaultOutputThread = "";

	 private static String lastDefaultErrorThread = "";

	 /**
	  * The writer lists are per thread. Adding a Writer affects only the calling thread. Once a
	  * thread has any Writer, the shared defaults are no longer used for it.
	  */
	 private static ThreadLocal outputList = new ThreadLocal() {
		 protected Object initialValue() { return new ArrayList(1); }
	};
	 private static ThreadLocal errorList = new ThreadLocal() {
		 protected Object initialValue() { return new ArrayList(1); }
	};
	 private static ThreadLocal input = new ThreadLocal() {
		 protected Object initialValue() { return null; }
	};
	 private static ThreadLocal errorMsg = new ThreadLocal() {
		 protected Object initialValue() { return null; }
	};
	 private static ThreadLocal writeException = new ThreadLocal() {
		 protected Object initialValue() { return null; }
	};
	 private static ThreadLocal errorMsgNo = new ThreadLocal() {
		 protected Object initialValue() { return new Integer(0); }
	};
	 private static ThreadLocal nextKey = new ThreadLocal() {
		 protected Object initialValue() { return new Integer(0); }
	};

	private ReadWriteOrderedLock callDisposeLock;

	ReadWriteOrderedLock workspaceLock;

	private String name = null;

	private String fileName = null;

	private String loadedGaussName = null;

	private int gaussWorkspaceHandle = Gauss.NULL_HANDLE;

	private int activeCalls = 0;

	private boolean shutdownCalled = false;

	/**Initializes a GaussWorkspace ready for use; the constructor allocates the Gauss engine for use by
	* this GaussWorkspace.
	* @param name  a unique name to identify the GaussWorkspace
	*/
	public GaussWorkspace(String name) {

		this.callDisposeLock = new ReadWriteOrderedLock(Gauss.DEBUG_THREADS);
		this.workspaceLock = new ReadWriteOrderedLock(Gauss.DEBUG_THREADS);

		this.name = Gauss.checkForEmptyString(name, "workspaceName");
		Gauss.createWorkspace(this);
	}

	/** Initializes a GaussWorkspace ready for use; the constructor allocates the Gauss engine for use by
	* this GaussWorkspace and sets its Gauss name to the given name.
	* @param name  a unique name to identify the GaussWorkspace.
	* @param file The file to load the initial state for the GaussWorkspace from.
	* @see #load load
	*
	*/
	public GaussWorkspace(String name,File file){

		// fileName is set before the engine workspace is created. The name GAUSS reports after
		// creation is saved before the workspace is renamed to this.name. getLoadGaussName()
		// returns that saved name.
		this.callDisposeLock = new ReadWriteOrderedLock(Gauss.DEBUG_THREADS);
		this.workspaceLock = new ReadWriteOrderedLock(Gauss.DEBUG_THREADS);

		this.name= Gauss.checkForEmptyString(name,"workspaceName");
		this.fileName = file.getPath();
		Gauss.createWorkspace(this);
		this.loadedGaussName = getGaussName();
		this.setGaussName(this.name);
	}

	/**
	 * Leaves the handle at Gauss.NULL_HANDLE, so until a handle is set every call is refused and
	 * hasBeenDisposed() is true.
	 */
	GaussWorkspace() {

		  this.callDisposeLock = new ReadWriteOrderedLock(Gauss.DEBUG_THREADS);
		  this.workspaceLock = new ReadWriteOrderedLock(Gauss.DEBUG_THREADS);

	}

	 /**Sets the default Writer object to use for output. This
	 * Writer is shared by all GaussWorkspace objects.
	 * @param newDefaultOutput the new Writer to use as the default for this and all workspaces.
	 */
	 public static  void setDefaultOutput(Writer newDefaultOutput) {
		if (newDefaultOutput == null) {
			throw new NullPointerException("Cannot set a null defaultOut");
		}
		// The defaults are static and shared by every thread and workspace. A null Writer is
		// rejected, so the defaults are never null.
		synchronized (defaultOutput) {
			defaultOutput = newDefaultOutput;
		}
	}

	 /**Sets the default Writer object to use for error messages and errors. This
	 * Writer is shared by all GaussWorkspace objects.
	 * @param newDefaultError the new Writer to use as the default for this and all workspaces.
	 */
	 public static  void setDefaultError(Writer newDefaultError) {

		if (newDefaultError == null) {
			throw new NullPointerException("Cannot set a null defaultError");
		}
		synchronized (defaultError) {
			defaultError = newDefaultError;
		}
	}

	 public static  void setGaussReader(IGaussReader theGaussReader) {
		input.set(theGaussReader);
	}

	 public static Writer getDefaultOutput() {
		 synchronized (defaultOutput) {
			 return defaultOutput;
		 }	
	}

	 public static Writer getDefaultError() {
		 synchronized (defaultError) {
		 	return defaultError;
		 }
	}
	
	 public static  IGaussReader getGaussReader() {
		return (IGaussReader) input.get();
	}
	
	 /**
	  * Returns Gauss.MATRIX for GaussMatrix, Gauss.STRING for String, Gauss.STRING_ARRAY for
	  * GaussStringArray, and Gauss.INVALID_SYMBOL for null or any other type. call() accepts only
	  * these three codes.
	  */
	 public static  int getSymbolType(Object o) {

		if (o == null) {
			return Gauss.INVALID_SYMBOL;
		} else if (o instanceof GaussMatrix) {
			return Gauss.MATRIX;
		} else if (o instanceof String) {
			return Gauss.STRING;
		} else if (o instanceof GaussStringArray) {
			return Gauss.STRING_ARRAY;
		} else {
			return Gauss.INVALID_SYMBOL;
		}
	}

	 /**
	  * Output is flushed before the error text so the two appear in order; error text is always
	  * flushed. The exception slot is cleared before and after, so only a failure from this write
	  * is thrown, wrapped in GaussException.
	  */
	 public static  void error(String buffer) {
		Exception ex = null;
		writeException.set(null);
		flushOutput();
		outputIoString(buffer, (ArrayList) errorList.get(), true, true);
		ex = (Exception)writeException.get();
		writeException.set(null);
		if(ex != null){
			throw new GaussException(ex);
		}

	}

	 public static  void output(String buffer) {
		  output(buffer,false);
	}

	 /**
	  * Without flush the text may stay buffered until a later flush, error, or the end of a call.
	  */
	 public static  void output(String buffer, boolean flush) {
		Exception ex = null;
		writeException.set(null);
		outputIoString(buffer, (ArrayList) outputList.get(),false,flush);
		ex = (Exception)writeException.get();
		writeException.set(null);
		if(ex != null){
			throw new GaussException(ex);
		}
	}

	 public static  void addOutputWriter(Writer gaussOutput) {
		if (gaussOutput == null) {
			throw new NullPointerException("Cannot add a null Writer");
		}
		ArrayList tempList = (ArrayList) outputList.get();
		tempList.add(gaussOutput);
		outputList.set(tempList);
	}

	 public static  void removeOutputWriter(Writer gaussOutput) {
		if (gaussOutput == null) {
			throw new NullPointerException("Cannot remove a null Writer");
		}
		ArrayList tempList = (ArrayList) outputList.get();
		int ix = tempList.indexOf(gaussOutput);
		if (ix >= 0) {
			tempList.remove(ix);
		}
		outputList.set(tempList);
	}

	 public static  void removeAllOutputWriters() {
		ArrayList tempList = (ArrayList) outputList.get();
		tempList.clear();
		outputList.set(tempList);
	}

	 public static  void addErrorWriter(Writer gaussOutput) {
		if (gaussOutput == null) {
			throw new NullPointerException("Cannot add a null Writer");
		}
		ArrayList tempList = (ArrayList) errorList.get();
		tempList.add(gaussOutput);
		errorList.set(tempList);
	}

	 public static  void removeErrorWriter(Writer gaussOutput) {
		if (gaussOutput == null) {
			throw new NullPointerException("Cannot remove a null Writer");
		}
		ArrayList tempList = (ArrayList) errorList.get();
		int ix = tempList.indexOf(gaussOutput);
		if (ix >= 0) {
			tempList.remove(ix);
		}
		errorList.set(tempList);
	}

	 public static  void removeAllErrorWriters() {
		ArrayList tempList = (ArrayList) errorList.get();
		tempList.clear();
		errorList.set(tempList);
	}

	 public static  void flushOutputs() {
		Exception ex = null;
		writeException.set(null);
		flushOutput();
		ex = (Exception)writeException.get();
		writeException.set(null);
		if(ex != null){
			throw new GaussException(ex);
		}
	}

	 /**
	  * Never throws. Failures go to writeException, where the caller must check for them. With no
	  * per-thread writers it flushes only the shared default output, not the error Writer.
	  */
	 static  void flushOutput() {
		ArrayList tempList = (ArrayList) outputList.get();
		if (tempList.isEmpty()) {
			try {
				synchronized(defaultOutput) {
					defaultOutput.flush();
				}
			} catch (Exception ex) {
				if (writeException.get() == null) {
					writeException.set(ex);
				}
			}
		} else {
			for (int i = 0; i < tempList.size(); i++) {
				try {
					Writer temp = (Writer) tempList.get(i);
					temp.flush();
				} catch (Exception ex) {
					if (writeException.get() == null) {
						writeException.set(ex);
					}
				}
			}
		}
	}

	/**
	 * With no reader, or when the reader throws, the result follows the shared counter: a single
	 * zero byte on a 0 turn, "x" on a -1 turn. Example: two reads in one call give the zero byte,
	 * then "x". Only the first failure in a call is kept in writeException.
	 */
	private static byte[] getBytes(int length) {

		IGaussReader tempCons = (IGaussReader) input.get();

		byte[]  buf = new byte[]{(byte)0};

		if (tempCons == null) {
			if (writeException.get() == null) {
				writeException.set(new GaussException("con or cons called but no input IGaussReader set."));
            }
			Integer ikey = (Integer) nextKey.get();
			if (ikey.intValue() != 0) {
				buf = "x".getBytes();
            }

			updateNextKey(ikey);
			return buf;
		}
		try {
			String temp = tempCons.cons(length);

			buf = temp.getBytes();
			// An over-long reply is recorded as an error but is still returned in full. The check
			// counts bytes in the platform charset, not chars.
			if ( buf.length > length && (writeException.get() == null)) {
				writeException.set(new GaussException("String returned by call to IGaussReader.cons() exceeded " + length + " maxBytesToRead. String:'" + temp + "'"));
			}

			return buf;
		} catch (Exception ex) {
			if (writeException.get() == null) {
				writeException.set(ex);
			}
			Integer ikey = (Integer) nextKey.get();
			if (ikey.intValue() != 0) {
				buf = "x".getBytes();
			}
			updateNextKey(ikey);
			return buf;
		}
	}

	/**
	 * Output is flushed first so GAUSS text and error text appear in order. Only the first
	 * MAX_NUMBER_OF_ERROR_MESSAGES entries are appended to the log; every entry is still written
	 * out. Example: with the default 6, eight messages put the first 6 in the log and all 8 on the
	 * error Writers.
	 */
	private static void outputErrorGaussBytes(byte[] buf) {
		flushOutput();
		String logEntry = "";
		String errorEntry = new String(buf);
		int errorNum = ((Integer)errorMsgNo.get()).intValue();
		if(errorNum < MAX_NUMBER_OF_ERROR_MESSAGES){
			logEntry = (String)errorMsg.get(); 

			if(logEntry != null){
				logEntry += errorEntry;
				errorMsg.set(logEntry);
			}else{
				errorMsg.set(errorEntry);
			}
			errorMsgNo.set(new Integer(errorNum +1));
		}
		
		outputIoString(errorEntry,(ArrayList) errorList.get(), true, true);
	}

	private static void outputGaussBytes(byte [] buf) {
		String text = new String(buf);
		outputIoString(text,(ArrayList) outputList.get(), false, false);
	}

	/**
	 * Never throws. The first Writer failure is parked in writeException for the caller to raise.
	 * When this thread has no writers of its own, the shared defaults are used under both
	 * monitors, always taken defaultError then defaultOutput.
	 */
	private static void outputIoString(String theString, ArrayList tempList, boolean error, boolean flush) {
		if (tempList.isEmpty()) {
		     synchronized(defaultError) {
		      synchronized(defaultOutput) {
			 String newThread = Thread.currentThread().getName();
                         String header = Gauss.nl +
                                         "Thread:" + Thread.currentThread().getName() + " -- " +
                                         Gauss.nl; 
				try {
					Writer temp;
					if(error){
						temp = defaultError;
						// The last writing thread is tracked separately for each shared Writer.
						// When a different thread starts writing, the pending text is flushed and
						// a "Thread:<name>" header is written first, so output from different
						// threads stays labelled. Per-thread writers never get this header.
						if (!lastDefaultErrorThread.equals(newThread)) {
			            				temp.flush();
			            				temp.write(header);
                        		    		lastDefaultErrorThread = newThread;
                        			}
					}else{
						temp = defaultOutput;
						if (!lastDefaultOutputThread.equals(newThread)) {
			            				temp.flush();
			            				temp.write(header);
                        		            	lastDefaultOutputThread = newThread;
                        			}
					}
					temp.write(theString);
					if(flush){
						temp.flush();
					}
				} catch (Exception ex) {
					if (writeException.get() == null) {
						writeException.set(ex);
					}
				}
		      }//synchronized(defaultOutput)
		     }//synchronized(defaultError)
		} else {
		    for (int i = 0; i < tempList.size(); i++) {
				try {
					Writer temp = (Writer) tempList.get(i);
					temp.write(theString);
					if(flush){
						temp.flush();
					}
				} catch (Exception ex) {
					if (writeException.get() == null) {
						writeException.set(ex);
					}
				}
			}
		}
	}

	/**
	 * Fallback key sequence used when there is no IGaussReader or it throws: 0, -1, 0, -1, ... The
	 * sequence restarts at 0 in addCall() and removeCall(). key(), keyw(), keyav() and getBytes()
	 * all share one counter, so they alternate together.
	 */
	private static void updateNextKey(int ikey) {
		if (ikey == 0) {
		    nextKey.set(new Integer(-1));
		} else {
			nextKey.set(new Integer(0));
        }
	}

	private static int key() {
		IGaussReader tempKey = (IGaussReader) input.get();
		int ikey = 0;
		if (tempKey == null) {
			if (writeException.get() == null) {
				writeException.set(new GaussException("key() called but no input IGaussReader set."));
			}

			ikey = ((Integer) nextKey.get()).intValue();
			updateNextKey(ikey);
			return ikey;
		}

		try {
			ikey = tempKey.key();
			return ikey;
		} catch (Exception ex) {
			if (writeException.get() == null) {
				writeException.set(ex);
			}
			ikey = ((Integer) nextKey.get()).intValue();
			updateNextKey(ikey);
			return ikey;
		}
	}

	private static int keyw() {
		IGaussReader tempKeyw = (IGaussReader) input.get();
		int ikey = 0;
		if (tempKeyw == null) {
			if (writeException.get() == null) {
			    writeException.set(new GaussException("keyw or show called but no input IGaussReader set."));
			}
			ikey = ((Integer) nextKey.get()).intValue();

			updateNextKey(ikey);
			return ikey;
		}
		try {
			ikey = tempKeyw.keyw();
			return ikey;
		} catch (Exception ex) {
			if (writeException.get() == null) {
				writeException.set(ex);
			}
			ikey = ((Integer) nextKey.get()).intValue();
			updateNextKey(ikey);
			return ikey;
		}
	}

	private static int keyav() {
		IGaussReader tempKeyav = (IGaussReader) input.get();
		int ikey = 0;
		if (tempKeyav == null) {
			if (writeException.get() == null) {
				writeException.set(new GaussException("keyav() called but no input IGaussReader set"));
			}
			ikey = ((Integer) nextKey.get()).intValue();

			updateNextKey(ikey);
			return ikey;
		}
		try {
			ikey = tempKeyav.keyav();
			return ikey;
		} catch (Exception ex) {
			if (writeException.get() == null) {
				writeException.set(ex);
			}
			ikey = ((Integer) nextKey.get()).intValue();
			updateNextKey(ikey);
			return ikey;
		}
	}

	/** Copies a String, GaussMatrix, or GaussStringArray into a GAUSS global variable.
	* The global can be used in GAUSS programs,
	* expressions and GAUSS procedure called with GaussWorkspace.execute() or GaussWorkspace.call().
	* @param globalName the name of the GAUSS global variable to set.
	* @param global the new value for the global.  The value is copied into the global.
	*@throws NullPointerException thrown if global is null.
	*@throws IllegalArgumentException thrown if global is not a GaussMatix, String or GaussStringArray.
	*@see Gauss
	*@see GaussMatrix
	*@see GaussStringArray
	*/
	public void setGlobal(String globalName, Object global) {

		globalName = Gauss.checkForEmptyString(globalName, "globalName");

		if (global == null) {
		    throw new NullPointerException("Cannot set a null global");
		}
		if (global instanceof String) {
		    // A String value goes in as platform-charset bytes without a terminator. Only the name
		    // gets one, in setObject().
		    setObject(globalName, ((String) global).getBytes(), SET_STRING);
		} else if (global instanceof GaussMatrix) {
		    setObject(globalName, global, SET_MATRIX);
		} else if(global instanceof GaussStringArray) {
		    setObject(globalName, global, SET_STRING_ARRAY);
		}else{
			throw new IllegalArgumentException("global is not a String, GaussMatrix or GaussStringArray");
        }
	}

	/**Gets the name of this GaussWorkspace set with the constructor.
	*/
	public String getName() {
		return this.name;
	}

	/**Gets the name of the file that was used to construct the GaussWorkspace.  If the
	* file was not used to initialize the workspace null is returned.
	*@see #GaussWorkspace(String,File) GaussWorkspace(String,File)
	*/
	public String getLoadFileName() {
		return this.fileName;
	}

	/**Gets the Gauss name the workspace had after it was loaded from file, before it was
	* renamed to the GaussWorkspace name.  If the workspace was not loaded from a file null is returned.
	*@see #GaussWorkspace(String,File) GaussWorkspace(String,File)
	*/
	public String getLoadGaussName() {
		return this.loadedGaussName;
	}

	/**Gets the Gauss name of this workspace from the Gauss engine.
	* An empty String is returned if the engine reports no name.
	*/
	public String getGaussName() {
		int lk = Gauss.NULL_HANDLE;
		String ret = null;

		if ((lk = addCall()) < 0) {
			throw new IllegalStateException("GaussWorkspace " + getName() + " has beed disposed.");
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in getGaussName for " + getName()+ " requestReadLock() on thread:" + Thread.currentThread().getName());
		}
		try{
			workspaceLock.requestReadLock();
		}catch(InterruptedException ie){
			removeCall(false);
			throw new GaussException("getGaussName() interrupted while waiting to access the GAUSS Engine.", ie, 0);
		}
		try {
			byte[] buf = JNI_GetGaussName(lk);
			// A null reply from the engine is returned as "", never as null.
			if(buf == null){
				return "";
			}
			return new String(buf);
		} catch (RuntimeException ex) {
			throwErrorMsgException();
			throw ex;
		}finally{
			workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in getGaussName for " + getName()+ " releaseReadLock() on thread:" + Thread.currentThread().getName());
			}
			removeCall(true);
		}
	}

	/**Sets the Gauss name of this workspace in the Gauss engine.
	* @param name The new Gauss name of the workspace.
	*@throws NullPointerException thrown if name is null.
	*/
	protected void setGaussName(String name) {
		int lk = Gauss.NULL_HANDLE;

		if(name == null){
			throw new NullPointerException("Gauss name cannot be null.");
		}
		if ((lk = addCall()) < 0) {
			throw new IllegalStateException("GaussWorkspace " + getName() + " has beed disposed.");
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in setGaussName for " + getName() + " requestReadLock() on thread:" + Thread.currentThread().getName());
		}
		try{
			// Renaming takes only a read lock, just like the read-only getters.
			workspaceLock.requestReadLock();
		}catch(InterruptedException ie){
			removeCall(false);
			throw new GaussException("setGaussName() interrupted while waiting to access the GAUSS Engine.", ie, 0);
		}
		try {
			JNI_SetGaussName(lk,(name + Gauss.STRING_TERMINATION).getBytes());
		} catch (RuntimeException ex) {
			throwErrorMsgException();
			throw ex;
		}finally{
			workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in setGaussName for " + getName() + " releaseReadLock() on thread:" + Thread.currentThread().getName());
			}
			removeCall(true);
		}
	}

	/**Gets the value to a Gauss global and returns a String, GaussMatrix or GaussStringArray.
	*@param globalName the name of the Gauss global.
	*/
	public Object getGlobal(String globalName) {

		int lk = Gauss.NULL_HANDLE;

		globalName = Gauss.checkForEmptyString(globalName, "globalName");

		if ((lk = addCall()) < 0) {
			throw new IllegalStateException("GaussWorkspace " + getName() + " has been disposed.");
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in getGlobal for " + getName() + " requestReadLock() on thread:" + Thread.currentThread().getName());
		}
		try{
			workspaceLock.requestReadLock();
		}catch(InterruptedException ie){
			removeCall(false);
			throw new GaussException("getGlobal() interrupted while waiting for access to GAUSS Engine.", ie, 0);
		}
		try{
			return JNI_GetGlobal(lk,(globalName + Gauss.STRING_TERMINATION).getBytes());
		}catch(RuntimeException ex){
			throwErrorMsgException();
			throw ex;
		}finally{
			workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in getGlobal for " + getName() + " releaseReadLock() on thread:" + Thread.currentThread().getName());
			}
			removeCall(true);
		}
	}

	/** Gets information about a Gauss global matrix.
	*@param globalMatrixName the name of the Gauss global.
	*@see GaussMatrixInfo
	*/
	public GaussMatrixInfo getMatrixInfo(String globalMatrixName) {

		int lk = Gauss.NULL_HANDLE;

		globalMatrixName = Gauss.checkForEmptyString(globalMatrixName, "globalMatrixName");
		if ((lk = addCall()) < 0) {
			throw new IllegalStateException("GaussWorkspace " + getName() + " has beed disposed.");
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in getMatrixInfo for " + getName() + " requestReadLock() on thread:" + Thread.currentThread().getName());
		}
		try{
			workspaceLock.requestReadLock();
		}catch(InterruptedException ie){
			removeCall(false);
			throw new GaussException("getMatrixInfo() interrupted while waiting for access to GAUSS Engine.", ie, 0);
		}
		try{
			return (GaussMatrixInfo) JNI_GetMatrixInfo(lk,(globalMatrixName + Gauss.STRING_TERMINATION).getBytes());
		}catch(RuntimeException ex){
			throwErrorMsgException();
			throw ex;
		}finally{
			workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in getMatrixInfo for " + getName() + " releaseReadLock() on thread:" + Thread.currentThread().getName());
			}
			removeCall(true);
		}
	}

	/**Gets the Gauss symbol type for a Gauss global.  This function returns an int representing the
	* type of global in the Gauss engine.
	*@param globalName the Gauss global name.
	*/
	public int getSymbolType(String globalName) {

		int lk = Gauss.NULL_HANDLE;

		globalName = Gauss.checkForEmptyString(globalName, "globalName");
		if ((lk = addCall()) < 0) {
			throw new IllegalStateException("GaussWorkspace " + getName() + " has beed disposed.");
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in getSymbolType for " + getName() + " requestReadLock() on thread:" + Thread.currentThread().getName());
		}
		try{
			workspaceLock.requestReadLock();
		}catch(InterruptedException ie){
			removeCall(false);
			throw new GaussException("getSymbolType() interrupted while waiting for access to GAUSS Engine.", ie, 0);
		}
		try{
			return JNI_GetSymbolType(lk,(globalName + Gauss.STRING_TERMINATION).getBytes());
		}catch(RuntimeException ex){
			throwErrorMsgException();
			throw ex;
		}finally{
			workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in getSymbolType for " + getName() + " releaseReadLock() on thread:" + Thread.currentThread().getName());
			}
			removeCall(true);
		}
	}

	/**Gets the number of calls currently active on this GaussWorkspace.
	*/
	public synchronized int  getNumberOfActiveCalls() {
		return activeCalls;
	}

	/**Clears the named global from the GaussWorkspace.
	*/
	public void clearGlobal(String globalName) {

		globalName = Gauss.checkForEmptyString(globalName, "globalName");
		// Runs through the normal program path, which needs the write lock. globalName is placed
		// straight into the statement.
		run("clearg " + globalName + ";", false, false);
	}
	
	/**Copys from the specified from Gauss global in from workspace into the specified
	* toGloubalName in the toWorkspace.
	*@param fromGlobalName  the name of the global to copy from this GaussWorkspace.
	*@param toWorkspace the GaussWorkspace to receive the global.
	*@param toGlobalName the name to copy the global to in the toWorkspace.
	*/
	public void copyGlobal(String fromGlobalName, GaussWorkspace toWorkspace, String toGlobalName) {

		int fromWorkspaceHandle = Gauss.NULL_HANDLE,toWorkspaceHandle = Gauss.NULL_HANDLE;

		fromGlobalName = Gauss.checkForEmptyString(fromGlobalName, "fromGlobalName");
		toGlobalName = Gauss.checkForEmptyString(toGlobalName, "toGlobalName");

		if (toWorkspace == null) {
			throw new NullPointerException("toWorkspace");
        }
		if ((fromWorkspaceHandle = addCall()) < 0) {
			throw new IllegalStateException("GaussWorkspace " + getName() + " has beed disposed.");
		}
		// Both workspaces must stay undisposed for the whole copy. If the target is already
		// disposed, the source's call is undone before throwing.
		if ((toWorkspaceHandle = toWorkspace.addCall()) < 0) {
			removeCall(false);
			throw new IllegalStateException("GaussWorkspace " + toWorkspace.getName() + " has beed disposed.");
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in copyGlobal for " + getName() + " requestReadLock() on thread:" + Thread.currentThread().getName());
		}
		// The source gets a read lock and the target a write lock, in that order. They are
		// released in reverse. Each failure path undoes exactly the steps already taken.
		try{
			// A copy within one workspace takes its write lock twice, since a thread that holds
			// a read lock may not also take the write lock.
			if(toWorkspace == this){
				workspaceLock.requestWriteLock();
			}else{
				workspaceLock.requestReadLock();
			}
		}catch(InterruptedException ie){
			try{
				toWorkspace.removeCall(false);
			}finally{
				removeCall(false);
			}
			throw new GaussException("getGlobal() interrupted while waiting for access to GAUSS Engine.", ie, 0);
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in copyGlobal for " + toWorkspace.getName() + " requestWriteLock() on thread:" + Thread.currentThread().getName());
		}
		try{
			toWorkspace.workspaceLock.requestWriteLock();
		}catch(InterruptedException ie){
			workspaceLock.releaseLock();
			try{
				toWorkspace.removeCall(false);
			}finally{
				removeCall(false);
			}
			throw new GaussException("copyGlobal() interrupted while waiting for access to GAUSS Engine.", ie, 0);
		}
		try{
			JNI_CopyGlobal(fromWorkspaceHandle,(fromGlobalName +  Gauss.STRING_TERMINATION).getBytes(), toWorkspaceHandle, (toGlobalName + Gauss.STRING_TERMINATION).getBytes());
			// The error log is per thread: thrown here, before toWorkspace.removeCall(false) drops it.
			throwErrorMsgException();
		}catch(RuntimeException ex){
			throwErrorMsgException();
			throw ex;
		}finally{
			toWorkspace.workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in copyGlobal for " + toWorkspace.getName() + " releaseWriteLock() on thread:" + Thread.currentThread().getName());
			}
			workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in copyGlobal for " + getName() + " releaseReadLock() on thread:" + Thread.currentThread().getName());
			}
			try{
				toWorkspace.removeCall(false);
			}finally{
				removeCall(true);
			}
		}
	}

	/**Runs a GAUSS procedure in this GaussWorkspace.
	*@param procedureName  the name of the GAUSS procedure to call.
	*@param args The arguments to pass into the procedure.  The array can be of 0 length.
	*@return the values returned by the procedure.
	*@throws IllegalArgumentException if an argument is not a GaussMatrix, String or GaussStringArray.
	*@see Gauss
	*@see GaussMatrix
	*@see GaussStringArray
	*/
	public Object[] call(String procedureName, Object[] args) {
		return call(procedureName, args, false);
	}

	/**Runs a GAUSS procedure in this GaussWorkspace.
	*@param procedureName  the name of the GAUSS procedure to call.
	*@param args The arguments to pass into the procedure.  The array can be of 0 length.
	*@param readOnly default is false.  If true only a read lock is taken on the workspace
	*while the procedure runs.
	*@return the values returned by the procedure.
	*@throws IllegalArgumentException if an argument is not a GaussMatrix, String or GaussStringArray.
	*@see Gauss
	*@see GaussMatrix
	*@see GaussStringArray
	*/
	public Object[] call(String procedureName, Object[] args, boolean readOnly) {
		int i = 0;
		int lk = Gauss.NULL_HANDLE;

		procedureName = Gauss.checkForEmptyString(procedureName, "procedureName");
	
		// A null array is rejected. Every element is checked before addCall(), so a bad argument
		// never reaches the engine or takes a lock.
		if (args == null) {
			throw new NullPointerException("args.  Use new Object[0] if the procedure takes no arguments");
		}
		for (i = 0; i < args.length; i++) {
			switch (getSymbolType(args[i])) {
				case Gauss.MATRIX:
				case Gauss.STRING:
				case Gauss.STRING_ARRAY:
					break;
				default:
					throw new IllegalArgumentException("args[" + i + "] is not a GaussMatrix or String or GaussStringArray");
			}
		}
		if ((lk = addCall()) < 0) {
			throw new IllegalStateException("GaussWorkspace " + getName() + " has beed disposed.");
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in call for " + getName() + ((readOnly) ? " requestReadLock()" : " requestWriteLock()") + " on thread:" + Thread.currentThread().getName());
		}
		try{
			// With readOnly a read lock is taken, which other read-only calls on this workspace
			// can share. The same flag is passed on to the native call.
			if(readOnly){
				workspaceLock.requestReadLock();
			}else{
				workspaceLock.requestWriteLock();
			}
		}catch(InterruptedException ie){
			removeCall(false);
			throw new GaussException("call() interrupted while waiting for access to GAUSS Engine.", ie, 0);
		}
		try{
			return JNI_CallProcedure(lk,(procedureName + Gauss.STRING_TERMINATION).getBytes(),args,readOnly);
		}catch(RuntimeException ex){
			throwErrorMsgException();
			throw ex;
		}finally{
			workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in call for " + getName() + ((readOnly) ? " releaseReadLock()" : " releaseWriteLock()") + " on thread:" +  Thread.currentThread().getName());
			}
			removeCall(true);
		}
	}


	/**Compiles and runs a string in the GAUSS language.
	*@param program The string to compile and run.
	*/
	public void run(String program) {
		run(program, false, false);
	}

	/**Compiles and runs a string in the GAUSS language.
	*@param program      The string to compile and run.
	*@param preExtract if true the program is precompiled before it is run.
	*@param readOnly default is false.  Only when both preExtract and readOnly are true
	*is a read lock taken on the workspace instead of a write lock.
	*/
	public void run(String program, boolean preExtract,boolean readOnly) {
		compileExecuteSaveProgram(program, preExtract, readOnly,COMPILE_EXECUTE,null);
	}

	/**Runs a GAUSS program in the file.
	* @param file the file containing the program to run.
	*/
	public void run(File file) {
		run(file,false,false);
	}

	/**Runs a GAUSS program in the file.
	* @param file the file containing the program to run.
	* @param preExtract if true the program is precompiled before it is run.
	*@param readOnly default is false.  Only when both preExtract and readOnly are true
	*is a read lock taken on the workspace instead of a write lock.
	*/
	public void run(File file, boolean preExtract, boolean readOnly) {

		compileExecuteSaveProgram(file.getPath(),preExtract,readOnly, COMPILE_EXECUTE_FILE, null);
	}

	/**Clears all the globals and procedures from the GaussWorkspace.
	*/
	public void clear() {
		// Runs the GAUSS "new" command with a write lock.
		run("new", false, false);
	}

	/**Loads and runs a GAUSS file in the GaussWorkspace.
	 *@param gafFile a GAUSS Workspace file, for example one written with saveWorkspace().
	 */
	public void load(File gafFile) {
		compileExecuteSaveProgram(gafFile.getPath(), false,false,LOAD_EXECUTE_FILE, null);
	}

	/**Compiles and saves a GAUSS program from a string.
	*@param program The program to compile and save.
	*@param outputFile the file to write the compiled program to.
	*/
	public void save(String program, File outputFile) {
		save(program, false,false,outputFile);
	}

	/**Compiles and saves a GAUSS program from a string.
	*@param program The program to compile and save.
	*@param preExtract if true the program is precompiled before it is saved, and only
	*a read lock is taken on the workspace.
	*@param readOnly default is false.
	*@param outputFile the file to write the compiled program to.
	*/
	public void save(String program, boolean preExtract, boolean readOnly, File outputFile) {
		compileExecuteSaveProgram(program, preExtract,readOnly,COMPILE_SAVE,outputFile.getPath());
	}

	/**Loads a GAUSS program file, compiles and saves the program.
	*@param inputFile the file to with the program to compile and save.
	*@param outputFile the file to write the compiled program to.
	*/
	public void save(File inputFile, File outputFile) {
		save(inputFile, false,false, outputFile);
	}

	/**Loads a GAUSS program file, compiles and saves the program.
	*@param inputFile the file to with the program to compile and save.
	*@param outputFile the file to write the compiled program to.
	*@param preExtract if true the program is precompiled before it is saved, and only
	*a read lock is taken on the workspace.
	*@param readOnly default is false.
	*
	*/
	public void save(File inputFile, boolean preExtract, boolean readOnly, File outputFile) {
		compileExecuteSaveProgram(inputFile.getPath(), preExtract,readOnly,COMPILE_SAVE_FILE, outputFile.getPath());
	}

	/**Saves the GaussWorkspace to a Gauss workspace file.
	*@param gafFile File to save the Gauss Workspace to.
	*/
	public void saveWorkspace(File gafFile) {
		compileExecuteSaveProgram(gafFile.getPath(),true,true,SAVE_WORKSPACE, null);
	}

	/**Compiles and runs a string in Gauss, returns the calculated result.
	*@param expression The string to compile and run in Gauss.
	*@return the result of the Gauss computation
	*/
	public Object[] execute(String expression) {

		return execute(expression,false,false);
	}

	/**Compiles and runs an expression in Gauss, returns the result of the Gauss computation.
	*@param expression The string to compile and run in Gauss.
	*@param preExtract if true the expression is precompiled before it is run.
	*@param readOnly default is false.  If true only a read lock is taken on the workspace.
	*@throws IllegalArgumentException if the expression exceeds 20475 bytes.
	*/
	public Object[] execute(String expression, boolean preExtract, boolean readOnly) {
		int lk = Gauss.NULL_HANDLE;

		if ((lk = addCall()) < 0) {
			throw new IllegalStateException("GaussWorkspace " + getName() + " has been disposed.");
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in execute for " + getName() + ((readOnly) ? " requestReadLock()" : " requestWriteLock()") + " on thread:" + Thread.currentThread().getName());
		}
		try{
			if(readOnly){
				workspaceLock.requestReadLock();
			}else{
				workspaceLock.requestWriteLock();
			}
		}catch(InterruptedException ie){
			removeCall(false);
			throw new GaussException("execute() interrupted while waiting for access to GAUSS Engine.", ie, 0);
		}
		// The empty check and the size check sit inside the try for the same reason. A rejected
		// expression still releases the lock and ends the call.
		try{
			expression = Gauss.checkForEmptyString(expression, "expression");
			expression += Gauss.STRING_TERMINATION;
			byte []  bytes = expression.getBytes();
	
			// The limit counts bytes after the terminator is added, in the platform charset.
			// Multibyte text reaches it with fewer than 20475 chars. Only the first 256 chars are
			// quoted in the message.
			if(bytes.length > Gauss.MAX_EXPRESSION_BYTES){
				expression = expression.substring(0,256);
				throw new IllegalArgumentException("Expression exceeds 20475 bytes.&nbsp;  '" + expression + "....'");	
			}
			return JNI_CompileExecuteExpression(lk,bytes, preExtract,readOnly);
		}catch(RuntimeException ex){
			throwErrorMsgException();
			throw ex;
		}finally{
			workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in execute for " + getName() + ((readOnly) ? " releaseReadLock()" : " releaseWriteLock()") + " on thread:" + Thread.currentThread().getName());
			}
			removeCall(true);
		}
	}

	/**
	 * Also true before a handle is first set. It is false after shutdown() until dispose().
	 */
	public boolean hasBeenDisposed() {
		return (getGaussWorkspaceHandle() == Gauss.NULL_HANDLE);
	}

	/**
	 * Only a flag. From now on addCall() refuses every call, so each method reports the workspace
	 * as disposed. The engine handle is kept, so hasBeenDisposed() stays false until dispose().
	 */
	public void shutdown(){
		this.shutdownCalled = true;
	}

	public void dispose() {

		// Checked before the lock is taken, so disposing an already disposed workspace returns
		// without blocking.
		if (hasBeenDisposed()) {
			return;
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("In dispose for " + getName() + " requestWriteLock() on thread:" + Thread.currentThread().getName());
		}
		// While this write lock is held, new calls fail at once in addCall() and are not queued.
		// The lock is granted only after all in-flight calls have released their read locks in
		// removeCall().
		try{
			callDisposeLock.requestWriteLock();
		}catch (InterruptedException ie){
			throw new GaussException("dispose() interrupted while waiting for calls to workspace to complete.", ie, 0);
		}
		try{
			Gauss.disposeWorkspace(this);
		}finally{
			if(Gauss.DEBUG_THREADS){
				System.out.println("Exiting dispose for " + getName() + " releaseWriteLock() on thread:" + Thread.currentThread().getName());
			}
			callDisposeLock.releaseLock();
		}
	}

	public String toString() {
		String ret = "GaussWorkspace '" + getName() + "'";
		// The file part appears only for workspaces built from a file.
		if (fileName != null) {
			ret += Gauss.nl + " loaded from " + fileName + Gauss.nl;
        }
		if (hasBeenDisposed()) {
			ret += " disposed ";
		} else {
			ret += " active (gaussWorkspaceHandle " + getGaussWorkspaceHandle() + ")";
        }

		return ret;
	}

	/**
	 * Returns the previous handle. A handle of Gauss.NULL_HANDLE means there is no engine
	 * workspace, and addCall() refuses calls.
	 */
	synchronized int setGaussWorkspaceHandle(int handle) {
		int ret = this.gaussWorkspaceHandle;
		this.gaussWorkspaceHandle = handle;
		return ret;
	}

	synchronized int getGaussWorkspaceHandle() {
		return this.gaussWorkspaceHandle;
	}

	/**
	 * Entry gate for every engine call. It only tries for a read lock on callDisposeLock and never
	 * waits for it: while dispose() holds the write lock, or after shutdown(), or once the handle
	 * is Gauss.NULL_HANDLE, it returns Gauss.NULL_HANDLE and the caller throws
	 * IllegalStateException. On success the read lock stays held until the matching removeCall(),
	 * so dispose() blocks until every active call has finished. The returned handle is what the caller passes to the native methods.
	 */
	synchronized int addCall() {

		int lk = Gauss.NULL_HANDLE;

		if(Gauss.DEBUG_THREADS){
			System.out.println("in addCall for " + getName()+ " requestReadTryLock() on thread:" + Thread.currentThread().getName());
		}
		if(callDisposeLock.requestReadTryLock()){
			if(this.shutdownCalled){
				callDisposeLock.releaseLock();
				return Gauss.NULL_HANDLE;
			}
			lk = getGaussWorkspaceHandle();
			if (lk == Gauss.NULL_HANDLE) {
				if(Gauss.DEBUG_THREADS){
					System.out.println("Error workspace disposed in addCall for " + getName() + " releaseReadLock() on thread:" + Thread.currentThread().getName());
				}
				callDisposeLock.releaseLock();
			}else{
				this.activeCalls++;
				// The error state is per thread and shared by all workspaces. It is reset here so
				// a call never reports a write failure or GAUSS message left over from an earlier
				// call on this thread. Input fallback also restarts at 0.
				writeException.set(null);
				errorMsg.set(null);
				errorMsgNo.set(new Integer(0));
				nextKey.set(new Integer(0));
			}        	
		}
		return lk;
	}

	/**
	 * Must run exactly once for every addCall() that returned a handle, including the interrupt
	 * paths. Output is flushed first, so text GAUSS produced reaches the writers before any
	 * exception is thrown. The callDisposeLock read lock is released before anything can throw, so
	 * a thrown log never keeps dispose() waiting.
	 */
	synchronized void removeCall(boolean throwException) {

		flushOutput();
		Exception ex = null;
		nextKey.set(new Integer(0));
		this.activeCalls--;
		if(Gauss.DEBUG_THREADS){
			System.out.println("in removeCall for " + getName()+ " releaseReadLock() on thread:" + Thread.currentThread().getName());
		}
		this.callDisposeLock.releaseLock();
		// This check comes after the release, so an unmatched removeCall() has already released a
		// lock before it is reported.
		if(this.activeCalls < 0){
			throw new IllegalStateException("Too many workspace access completed on workspace " + getName());
		}
		String temp = (String) errorMsg.get();
		errorMsg.set(null);
		errorMsgNo.set(new Integer(0));
		ex = (Exception)writeException.get();
		writeException.set(null);
		// The collected GAUSS error log takes priority over a Writer failure, and only one of them
		// is thrown. When throwException is false the log is dropped silently, but a recorded
		// Writer failure is still thrown.
		if (throwException && (temp != null)) {
			throw new GaussErrorLogException(temp);
		}else if(ex != null){
			throw new GaussException(ex);
		}
	}

	private void setObject(String name, Object o, int type){

		int lk = Gauss.NULL_HANDLE;

		if ((lk = addCall()) < 0) {
			throw new IllegalStateException("GaussWorkspace " + getName() + " has been disposed.");
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in setObject for " + getName()+ " requestWriteLock() on thread:" + Thread.currentThread().getName());
		}
		try{
			workspaceLock.requestWriteLock();
		}catch(InterruptedException ie){
			removeCall(false);
			throw new GaussException("setObject() interrupted while waiting for access to GAUSS Engine.", ie, 0);
		}
		try{
			// Every name passed to the native layer is sent as bytes with Gauss.STRING_TERMINATION
			// appended.
			name += Gauss.STRING_TERMINATION;
			byte[] nameBuffer = name.getBytes();
			switch (type) {
				case SET_STRING:
					byte[] stringBuffer = (byte[]) o;
					JNI_SetString(lk,nameBuffer, stringBuffer);
					break;
				case SET_MATRIX:
					JNI_SetMatrix(lk,nameBuffer, (GaussMatrix) o);
					break;
				case SET_STRING_ARRAY:
					JNI_SetStringArray(lk,nameBuffer, (GaussStringArray) o);
					break;
				default:
					throw new RuntimeException(" Invalid action:" + type);
			}
		}catch(RuntimeException ex){
			throwErrorMsgException();
			throw ex;
		}finally{
			workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in setObject for " + getName() + " releaseWriteLock() on thread:" + Thread.currentThread().getName());
			}    

			removeCall(true);
		}
	}

	/**
	 * If the engine sent any error messages during this call, the log is thrown in place of the
	 * pending RuntimeException. Clearing it here stops removeCall(true) from throwing the same log
	 * a second time.
	 */
	private void throwErrorMsgException(){

		String temp = (String) errorMsg.get();
		errorMsg.set(null);
		errorMsgNo.set(new Integer(0));
		if (temp != null) {
			throw new GaussErrorLogException(temp);
		}
	}
	
	/**
	 * Shared body of run, load, save and saveWorkspace. The lock choice differs by type. The two
	 * save types take a read lock whenever preExtract is true. Every other type needs both
	 * preExtract and readOnly for a read lock; otherwise it takes a write lock. Because
	 * saveWorkspace() passes true, true, it only takes a read lock.
	 */
	private void compileExecuteSaveProgram(String program, boolean preExtract, boolean readOnly,int type, String outputFile) {
		int lk = Gauss.NULL_HANDLE;

		if ((lk = addCall()) < 0) {
			throw new IllegalStateException("GaussWorkspace " + getName() + " has been disposed.");
		}
		if(Gauss.DEBUG_THREADS){
			System.out.println("in compileExecuteSaveProgram for " + getName()+ " " + ((readOnly)?"requestReadLock()":"requestWriteLock()") + " on thread:" + Thread.currentThread().getName());
		}
		try{
			switch(type){
				case COMPILE_SAVE:
				case COMPILE_SAVE_FILE:
					if(preExtract){
						workspaceLock.requestReadLock();
					}else{
						workspaceLock.requestWriteLock();
					}
					break;
				default:
					if(preExtract  && readOnly){
						workspaceLock.requestReadLock();
					}else{
						workspaceLock.requestWriteLock();
					}
			}

		}catch(InterruptedException ie){
			removeCall(false);
			throw new GaussException("Interrupted while waiting for access to GAUSS Engine.", ie, 0);
		}
		try{
			// Validated after the lock is taken, inside the try. A bad argument therefore still
			// goes through the finally block, which releases the lock and calls removeCall().
			program = Gauss.checkForEmptyString(program, "program or file name");
			// True when the program text spans lines. It is only passed to the string variants;
			// for the file types, program holds a path.
			boolean preExtractProgram = (program.indexOf("\n") >= 0);
			byte[] programBuffer = (program  + Gauss.STRING_TERMINATION).getBytes();
			byte[] outputBuffer = (outputFile == null)?null:(outputFile + Gauss.STRING_TERMINATION).getBytes();
			switch (type) {
				case COMPILE_EXECUTE:
					JNI_CompileExecuteProgram(lk,programBuffer, preExtract,readOnly,preExtractProgram);
					break;
				case COMPILE_EXECUTE_FILE:
					JNI_CompileExecuteProgramFile(lk,programBuffer, preExtract,readOnly);
					break;
				case COMPILE_SAVE:
					JNI_CompileSaveProgram(lk,programBuffer, preExtract,readOnly,preExtractProgram,outputBuffer);
					break;
				case COMPILE_SAVE_FILE:
					JNI_CompileSaveProgramFile(lk,programBuffer, preExtract,readOnly,outputBuffer);
					break;
				case LOAD_EXECUTE_FILE:
					JNI_LoadExecuteProgramFile(lk,programBuffer);
					break;
				case SAVE_WORKSPACE:
					JNI_SaveWorkspace(lk,programBuffer);
					break;
				default:
					throw new RuntimeException(" Invalid action:" + type);
			}
		}catch(RuntimeException ex){
			throwErrorMsgException();
			throw ex;
		}finally{
			workspaceLock.releaseLock();
			if(Gauss.DEBUG_THREADS){
				System.out.println("in compileExecuteSaveProgram for " + getName() + " " + ((readOnly)?"releaseReadLock()":"releaseWriteLock()" )+ " on thread:" + Thread.currentThread().getName());
			}
			removeCall(true);
		}
	}

	/**
	 * Turns the write lock into a read lock without releasing it in between.
	 */
	private void swapLock(){
		workspaceLock.swapWriteToReadLock();
	}

	private native Object[] JNI_CompileExecuteExpression(int gaussWorkspaceHandle,byte[] bytes, boolean preExtract, boolean readOnly);

	private native void JNI_CompileExecuteProgram(int gaussWorkspaceHandle,byte[] bytes, boolean loadAndExtract, boolean readOnly, boolean preExtract);

	private native void JNI_CompileExecuteProgramFile(int gaussWorkspaceHandle,byte[] bytes, boolean loadAndExtract,boolean readOnly);

	private native void JNI_CompileSaveProgram(int gaussWorkspaceHandle,byte[] nameBuffer, boolean extract, boolean readOnly, boolean preExtract, byte[] outputBuffer);

	private native void JNI_CompileSaveProgramFile(int gaussWorkspaceHandle,byte[] bytes, boolean extract, boolean readOnly,byte[] outputBuffer);

	private native void JNI_LoadExecuteProgramFile(int gaussWorkspaceHandle,byte[] bytes);

	private native void JNI_SaveWorkspace(int gaussWorkspaceHandle,byte[] fileNameBuffer);

	private native void JNI_SetMatrix(int gaussWorkspaceHandle,byte[] nameBuffer, GaussMatrix matrix);

	private native void JNI_SetString(int gaussWorkspaceHandle,byte[] nameBuffer, byte[] string);

	private native void JNI_SetStringArray(int gaussWorkspaceHandle,byte[] nameBuffer, GaussStringArray stringArray);

	private native Object JNI_GetGlobal(int gaussWorkspaceHandle,byte[] globalNameBuffer);

	private native void JNI_CopyGlobal(int fromWorkspaceHandle,byte[] fromGlobalNameBuffer,int toWorkspaceHandle, byte[] toGlobalNameBuffer);

	private native Object JNI_GetMatrixInfo(int gaussWorkspaceHandle,byte[] globalNameBuffer);

	private native int JNI_GetSymbolType(int gaussWorkspaceHandle,byte[] globalNameBuffer);

	private native Object[] JNI_CallProcedure(int gaussWorkspaceHandle,byte[] procedureBuffer, Object[] args, boolean readOnly);

	private static native byte[]  JNI_GetGaussName(int gaussWorkspaceHandle);

	private native void JNI_SetGaussName(int gaussWorkspaceHandle,byte[] nameBuffer);
}
