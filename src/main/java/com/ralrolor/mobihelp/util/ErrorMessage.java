/*
 * Maps each service failure condition to the readable text that getMessage returns.
 */
package com.ralrolor.mobihelp.util;

public enum ErrorMessage {
    ACCOUNT_SUSPENDED("The helpdesk account has been suspended"),
    APP_DELETED("The mobihelp app has been deleted"),
    INVALID_APP_CREDENTIALS("Invalid App Credentials. Please check the configuration");

    private String message;

    ErrorMessage(String message) {
        this.message = message;
    }

    public String getMessage(){
        return message;
    }
}
