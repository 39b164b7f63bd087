/*
 * Checked exception for map loading that keeps an integer error code, such as WRONG_HEADER or
 * NO_FILE, beside an optional message.
 */
package com.norralin.ubimaplib.data;

public class MapTypeWrongException extends Exception {

	public static final int WRONG_HEADER = 1;
	public static final int WRONG_INDEX = 2;
	public static final int NO_FILE = 3;
    public static final int LACK_OF_TEXTURE_RES = 4;
    public static final int WRONG_CONTENT = 5;

    private int errorCode;

    public MapTypeWrongException(int code) {
        errorCode = code;
    }

    public MapTypeWrongException(String msg, int code) {
        super(msg);
        errorCode = code;
    }
}
