package com.calbevex.gaussApi5_0;

import java.io.PushbackReader;
import java.io.Reader;

/**
 * GaussReader expands on the Reader because it provides
 * methods for getting key presses and string constants in
 * a Gauss compatible manner.
 */
public class GaussReader implements IGaussReader {
	/** The Reader getting input. */
	private PushbackReader input = null;
	/** The size of the pushback buffer. */
	private int pushback_buffer_size = 1024;
	/**
	 * Wrap the given Reader. Characters will be pushed back into this
	 * Reader when needed. So if an application wants to keep data from
	 * being pushed back into this reader, it must not access the original
	 * Reader that was passed in, but use this new GaussReader.
	 * @param in the Reader to wrap
	 * @throws IllegalArgumentException if Reader is null
	 */
	public GaussReader(Reader in){
		if (in == null){
			throw new IllegalArgumentException("Input Reader cannot be null");
		}
		// All reads go through this PushbackReader, so characters pushed back by cons() and
		// keyav() are seen by the next read.
		input = new PushbackReader(in, pushback_buffer_size);
	}
	
	/**
	 * Wrap the given Reader. Characters will be pushed back into this
	 * Reader when needed. So if an application wants to keep data from
	 * being pushed back into this reader, it must not access the original
	 * Reader that was passed in, but use this new GaussReader.
	 * @param in the Reader to wrap
	 * @param pushback_buffer_size the size of the pushback buffer
	 * @throws IllegalArgumentException if Reader is null
	 */
	public GaussReader(Reader in, int pushback_buffer_size){
		if (in == null){
			throw new IllegalArgumentException("Input Reader cannot be null");
		}
		// A non-positive size makes PushbackReader throw IllegalArgumentException before the field
		// is set.
		input = new PushbackReader(in, pushback_buffer_size);
		this.pushback_buffer_size = pushback_buffer_size;
	}
	
	/**
	 * Read up to 'maxchar' characters from the input, stopping at the
	 * first newline. Return a String rather than populating a character
	 * array as read() does.
	 * @param maxchar maximum number of characters to be read
	 * @return the String of characters that were read
	 * @throws Exception
	 */
	public String cons(int maxchar) throws Exception {
		// Make sure 'maxchar' isn't larger than the the PushbackReader's
		// buffer.
		if (maxchar > pushback_buffer_size){
			maxchar = pushback_buffer_size;
		}
		// Capping maxchar keeps each unread below within the pushback buffer. A negative maxchar
		// fails at this allocation.
		char charBuff[] = new char[maxchar];
		int p = 0;
		// length of the newline that ended the line, 0 if none was found
		int newlineLength = 0;
		while (p < maxchar){
			// One read may return fewer chars than asked, so the loop keeps filling until maxchar,
			// the end of the stream or a newline.
			int c = input.read(charBuff, p, maxchar - p);
			if(c==-1){
				break;
			}
			// Look for first newline: \n, \r or \r\n.
			boolean found = false;
			int i = p;
			// index of the last character of the newline sequence
			int end = p + c;
			while (i < p + c){
				if (charBuff[i] == '\n'){
					found = true;
					end = i;
					break;
				}
				if (charBuff[i] == '\r'){
					end = i;
					// \r\n counts as one newline only when both characters arrive in the same
					// read. A \r at the very end of a chunk ends the line alone, and a following
					// \n is left for the next call.
					if (i < p+c-1 && charBuff[i+1] == '\n'){
						end = i+1;
					}
					found = true;
					break;
				}
				i++;
			}
			// did not find a newline char 
			if (!found){
				p+=c;
				continue;
			}
			// found a newline character; push back what follows it.
			if (end < p+c-1){
				// Characters after the newline go back to the stream for the next call.
				input.unread(charBuff, end+1, p+c-end-1);
			}
			// p becomes the newline's index, so the newline itself is dropped from the result and
			// is only pushed back when the result is trimmed below.
			newlineLength = end + 1 - i;
			p = i;
			break;
		}
		String val = new String(charBuff, 0, p);
		// Check to see that this string isn't too long
		byte[] byteArray = val.getBytes();
		// The default charset may encode a char as several bytes. Trailing chars are pushed back
		// one at a time until the bytes fit maxchar. With UTF-8 and maxchar 4, "aébc" is 5 bytes,
		// so 'c' goes back. A dropped newline goes back first, so the tail is read as its own line.
		if (byteArray.length > maxchar && newlineLength > 0){
			input.unread(charBuff, p, newlineLength);
		}
		while (byteArray.length > maxchar){
			input.unread(charBuff, p-1, 1);
			p-=1;
			val = new String(charBuff, 0, p);
			byteArray = val.getBytes();
		}
		return val;
	}
	
	/**
	 * Returns the ascii code of the next key without blocking, or 0 if
	 * no input is ready.
	 * @return the ascii code for the last key pressed
	 * @throws Exception
	 */
	public int key() throws Exception {
		// This returns 0 when nothing is ready, so a NUL key and no key look the same.
		if (!input.ready()){
			return 0;
		}
		char[] buff = new char[1];
		int number_read = input.read(buff);
		if (number_read == -1){
			return 0;
		}
		String string = new String(buff);
		byte[] byteArray = string.getBytes();
		// Only characters that encode to a single byte in the default charset are accepted.
		if (byteArray.length != 1){
			throw new GaussException(
					" In key(), the character '" + buff[0] + 
					"' resulted in more than 1 native byte.");
		}
		// Masking gives a value from 0 to 255 instead of a negative byte value.
		return byteArray[0]&0xFF;
	}

	/**
	 * Like key(), but blocks until a key is available. Returns 0 at the
	 * end of the stream.
	 */
	public int keyw() throws Exception {
		char[] buff = new char[1];
		int number_read = input.read(buff);
		if (number_read == -1){
			return 0;
		}
		String string = new String(buff);
		byte[] byteArray = string.getBytes();
		if (byteArray.length != 1){
			throw new GaussException(
					" In keyw(), the character '" + buff[0] + 
					"' resulted in more than 1 native byte.");
		}
		return byteArray[0]&0xFF;
	}
	
	/**
	 * Check for a key press. Returns 0 if no key is pressed. Otherwise,
	 * returns the ascii code of the key that is pressed, leaving it
	 * in the input.
	 * @return the ascii code for the last key pressed
	 * @throws Exception
	 */
	public int keyav() throws Exception {
		if (!input.ready()){
			return 0;
		}
		int number_read = 0;
		char[] buff = new char[1];
		number_read = input.read(buff);
		// possible, even after ready() indicates there is data, that
		// the end of the stream has closed.
		if (number_read == -1){
			return 0;
		}
		String string = new String(buff);
		byte[] byteArray = string.getBytes();
		if (byteArray.length != 1){
			throw new GaussException(
					" In keyav(), the character '" + buff[0] + 
					"' resulted in more than 1 native byte.");
		}
		// Pushing the char back leaves it for the next read, so keyav looks at the key without
		// consuming it.
		input.unread(buff);
		return byteArray[0]&0xFF;
	}

}
