/*
 * Stand-in for OneSignal 3.x (a push service; its firebase-messaging range is not served here).
 * Only the members the app calls, and openNotification(), which hands an opened notification to
 * the registered handler as the push service would.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public final class OneSignal {
    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationOpenedHandler openedHandler;
    private static boolean subscribed = true;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }

    public static boolean isSubscribed() {
        return subscribed;
    }

    /** What the push service does when the user taps a notification carrying this data. */
    public static void openNotification(JSONObject additionalData) {
        if (openedHandler != null) openedHandler.notificationOpened(new OSNotificationOpenResult(additionalData));
    }

    public static final class Builder {
        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }
}
