/*
 * Stand-in for the Facebook SDK's AccessToken: who is signed in, with which permissions, and the
 * friends the sign-in screen gave (a JSON array).
 */
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken current;

    private final String userId;
    private final Set<String> permissions;
    private final String friends;

    public AccessToken(String userId, Set<String> permissions, String friends) {
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.friends = friends != null ? friends : "[]";
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    String getUserId() {
        return userId;
    }

    String getFriends() {
        return friends;
    }
}
