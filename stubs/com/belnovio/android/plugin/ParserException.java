// Stand-in for the player app's ParserException, which the plug-in imports and which can't be had:
// a checked exception with the code the app reads.
package com.belnovio.android.plugin;

public class ParserException extends Exception {

    private final int code;

    public ParserException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
