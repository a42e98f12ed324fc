package com.calbevex.gaussApi5_0;

/**
 **
 ** Container class for Gauss error messages from the error log file.
 **
 **/
public class GaussErrorLogException extends GaussException {
	// create copy of GaussException function without errorCode 
	public GaussErrorLogException (String s) {
		super(s, Integer.MIN_VALUE);
	}

	/**
	 * This returns the bare log text, without the "GaussException: " prefix that the superclass
	 * adds.
	 */
	public String getMessage () {
		return getMessageArgument();
	}

} // END GaussErrorLogException.
