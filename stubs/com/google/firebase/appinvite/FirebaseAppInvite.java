/*
 * Stand-in for Firebase App Invites (com.google.firebase.appinvite.FirebaseAppInvite): an invitation
 * is the "invitation_id" parameter of the deep link that opened the app, none without one.
 */
package com.google.firebase.appinvite;

import android.net.Uri;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class FirebaseAppInvite {
    private final String invitationId;

    private FirebaseAppInvite(String invitationId) {
        this.invitationId = invitationId;
    }

    public static FirebaseAppInvite getInvitation(PendingDynamicLinkData data) {
        Uri link = data == null ? null : data.getLink();
        String id = link == null || link.isOpaque() ? null : link.getQueryParameter("invitation_id");
        return id == null ? null : new FirebaseAppInvite(id);
    }

    public String getInvitationId() {
        return invitationId;
    }
}
