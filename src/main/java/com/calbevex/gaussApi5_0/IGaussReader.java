package com.calbevex.gaussApi5_0;

/**
 * Keyboard input for the engine's programs. GaussWorkspace.setGaussReader() sets one for the calling
 * thread, and the engine's cons, key, keyw and keyav read through it.
 * @see GaussReader
 */
public interface IGaussReader {

	/**
	 * Read up to 'maxchar' characters from the input, stopping at the
	 * first newline.
	 * @param maxchar maximum number of characters to be read
	 * @return the String of characters that were read
	 */
	public String cons(int maxchar) throws Exception;

	/**
	 * Returns the ascii code of the next key without blocking, or 0 if
	 * no input is ready.
	 */
	public int key() throws Exception;

	/**
	 * Like key(), but blocks until a key is available.
	 */
	public int keyw() throws Exception;

	/**
	 * Returns the ascii code of the next key, leaving it in the input, or 0 if
	 * no key is pressed.
	 */
	public int keyav() throws Exception;
}
