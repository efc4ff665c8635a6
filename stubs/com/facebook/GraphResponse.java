/*
 * Stand-in for the Facebook SDK's GraphResponse: a graph request's error, if it failed.
 */
package com.facebook;

/**
 * Holds only the error, while the SDK's response also carries the returned JSON.
 */
public class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
