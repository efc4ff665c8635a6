/*
 * Stand-in for the Facebook SDK's LoginResult: handed to the login callback on success (the plugin
 * reads nothing from it; the new token is AccessToken.getCurrentAccessToken()).
 */
package com.facebook.login;

/**
 * Carries nothing, while the SDK's result holds the new access token and the granted permissions.
 */
public class LoginResult {
}
