/*
 * Appends the text of each incoming push to one '^'-joined string kept under "gcmmsg" in the
 * session preferences, where a later reader splits and clears it. Empty or absent texts are
 * dropped.
 */
package com.ellavio.nemt_disptach_hospic_premium.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Stores each pushed message under "gcmmsg", pieces joined by '^'; the home page shows and clears them.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = remoteMessage.getData().get("message");
        // Falls back to the notification body when the data payload has no "message" key.
        if (message == null && remoteMessage.getNotification() != null) {
            message = remoteMessage.getNotification().getBody();
        }
        if (message == null || message.isEmpty()) {
            return;
        }
        UserSessionManager um = new UserSessionManager();
        // The read and the write share one lock so two messages handled at once cannot both append
        // to the same old value. For example, a stored "A" plus an incoming "B" becomes "A^B".
        synchronized (MyFirebaseMessagingService.class) {
            String stored = um.getmsg(this, "gcmmsg");
            um.setmsg(this, "gcmmsg", stored.isEmpty() ? message : stored + "^" + message);
        }
    }
}
