/*
 * Stand-in for OneSignal 3.x (a push service; its firebase-messaging range is not served here).
 * Only the members the app calls, and openNotification(), which hands an opened notification to
 * the registered handler as the push service would.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {
    public final OSNotification notification = new OSNotification();

    OSNotificationOpenResult(JSONObject additionalData) {
        notification.payload.additionalData = additionalData;
    }
}
