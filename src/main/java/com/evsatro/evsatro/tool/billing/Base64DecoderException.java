/*
 * Checked exception whose message stays null unless the string constructor is used.
 */
package com.evsatro.evsatro.tool.billing;

public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
