package com.calbevex.gaussApi5_0;

/**
 **
 ** Container class for loading the GAUSS Engine JNI library.  Users must call
 ** GaussLibrary.setName(String libraryName) before initializing the GAUSS Engine,
 ** if you need to load a non-standard library name before running any GAUSS 
 ** Engine procedures.
 **
 **/

public class GaussLibrary {
    //The name of the library to be loaded.
    private static String SHARED_LIBRARY_NAME="GaussJavaApi5_0RT";

    //If True the library has been loaded.
    private static boolean loaded = false;
	
    // private constructor
    private GaussLibrary(){
    }

    /**
     ** Sets the JNI library name.  This method must be called before
     ** the library is loaded.  Errors occur if it is too late to
     ** set the name, or the name is null or empty.
     **
     **/
    public static synchronized void setName(String libraryName){	
	// The name is fixed once the library is loaded, because Gauss.load builds the file name from
	// getName().
	if(isLoaded()){
	    throw new IllegalStateException("Tried to set JNI Library Name after library '"+
					    SHARED_LIBRARY_NAME+"' was loaded.");
	}
	if (libraryName == null){
	    throw new NullPointerException("libraryName is null");
	}
	// The name is stored trimmed, and a whitespace-only name is rejected.
	libraryName = libraryName.trim();
	if (libraryName.length() == 0){
	    throw new IllegalArgumentException("libraryName is an empty string");
	}
	SHARED_LIBRARY_NAME = libraryName;
    }//END setName().
	
    /**
     ** Returns the JNI library name.
     **
     **/
    public static synchronized String getName(){	
	return SHARED_LIBRARY_NAME;
    }//END getName()
	
    /**
     ** Returns value indicating if the GAUSS Engine Library JNI Library 
     ** has been loaded.
     **
     ** @return boolean value of loaded
     **
     ** @see setName
     **
     */
    public static synchronized boolean isLoaded(){
	return loaded;
    }//END loaded().

    /*
     ** Sets the loaded value
     **
     ** @see isLoaded
     **
     */
    static synchronized void setLoaded(){
	// This is set only after System.load succeeds in Gauss.load, so a failed load leaves the name
	// changeable.
	loaded=true;
    }//END setLoaded().
	
}//END class GaussLibrary.
