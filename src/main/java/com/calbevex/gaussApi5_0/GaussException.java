package com.calbevex.gaussApi5_0;

/**
 **
 ** Container class for Gauss Engine error messages and return codes.
 ** An optional Throwable can be associated to this object to indicate
 ** the causative exception.
 **
 **/
public class GaussException extends RuntimeException {
	/**
	 * Integer.MIN_VALUE means no error code; getMessage then leaves out the "error N" part.
	 */
	private int errorCode = Integer.MIN_VALUE;

	private Throwable cause = null;

	/**
	 * The message bytes are decoded with the platform default charset.
	 */
	GaussException (byte[] b) {
		this(b, Integer.MIN_VALUE);
	}

	GaussException (byte[] b, int errorCode) {
		super(new String(b));
		this.errorCode = errorCode;
	}

	/**
	 ** Constructs a `GaussException` with the specified detail message.
	 **
	 ** @param s the detail message
	 **/
	public GaussException (String s) {
		this(s, Integer.MIN_VALUE);
	}

	/**
	 ** Constructs a `GaussException` with the specified detail message.
	 **
	 ** @param s the detail message
	 ** @param errorCode the return code
	 **/
	public GaussException (String s, int errorCode) {
		super(s);
		this.errorCode = errorCode;
	}

	/**
	 ** Constructs a `GaussException`.
	 **
	 ** @param s the detail message
	 ** @param cause Throwable object to associate with the error.
	 **/
	public GaussException (String s, Throwable cause) {
		this(s, cause, Integer.MIN_VALUE);
	}

	/**
	 ** Constructs a `GaussException`.
	 **
	 ** @param s the detail message
	 ** @param cause Throwable object to associate with the error.
	 ** @param errorCode the return code
	 **/
	public GaussException (String s, Throwable cause, int errorCode) {
		super(s);
		this.cause = cause;
		this.errorCode = errorCode;
	}

	/**
	 ** Constructs a `GaussException`.
	 **
	 ** @param cause Throwable object to associate with the error.
	 **/
	public GaussException (Throwable cause) {
		this.cause = cause;
	}

	/**
	 ** Constructs a `GaussException`.
	 **
	 ** @param cause Throwable object to associate with the error.
	 ** @param errorCode the return code
	 **/
	public GaussException (Throwable cause, int errorCode) {
		this.cause = cause;
		this.errorCode = errorCode;
	}

	/** 
	 ** Package private no-arg constructor.
	 **/
	GaussException () {}

	public Throwable getCause () {
		// A cause that is this object itself is reported as null.
		return cause == this ? null : cause;
	}

	/**
	 ** Gets the error code
	 **
	 * @return the error code
	 */
	public int getErrorCode () {
		return errorCode;
	}

	/**
	 * This gives subclasses the unformatted detail message.
	 */
	protected String getMessageArgument () {
		return super.getMessage();
	}

	/**
	 ** Gets the detail message.  Includes error number if one has been set.
	 * 
	 *
	 * @return the detail message
	 */
	public String getMessage () {
		// A set cause replaces the detail message with cause.toString(). For example, error 5 with
		// message "x" and no cause gives "GaussException: error 5 : x".
		String message = cause == null ? super.getMessage() : cause.toString();
		if (getErrorCode() != Integer.MIN_VALUE)
			return "GaussException: error " + errorCode + " : " + message;
		else
			return "GaussException: " + message;
	}

	/**
	 ** Returns the detail message from getMessage().
	 * 
	 *
	 * @return a string representation of this object
	 */
	public String toString () {
		return getMessage();
	}
} // END GaussException.
