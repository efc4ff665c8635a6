/*
 * Stand-in for the Facebook SDK's FacebookException: the error a login, share or graph request
 * ends with.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
