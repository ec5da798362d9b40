/*
 * Unchecked exception holding the enum reason an app is invalid, also included in its message.
 */
package com.ralrolor.mobihelp.exception;

public class InvalidAppException extends RuntimeException {
	
	private Enum errorType;
	
	public InvalidAppException(Enum error) {
        super("Mobihelp App is invalid : "+ error);
        errorType = error;
    }

	public Enum getErrorType() {
		return errorType;
	}
	


}
