/*
 * Checked exception that carries only a text message to its caller.
 */
package com.dorlalin.BritishAccentLearn.in_app.exceptions;

public class InAppException extends Exception {

    public InAppException(String message) {
        super(message);
    }
}
