package com.briratec.app.exceptions;

/**
 * Reported (not thrown) when execution reaches a branch the code never expects, such as an
 * unhandled enum value.
 */
public class BriratecUnexpectedCodePathException extends RuntimeException {

    public BriratecUnexpectedCodePathException(String message) {
        super(message);
    }
}
