/*
 * Stand-in for com.ixidev.gdpr (a consent dialog library), which is not served here. Only the
 * members the app calls: check() records that no consent was given, so ads are requested as
 * non-personalized from then on.
 */
package com.ixidev.gdpr;

import android.content.Context;

public class GDPRChecker {
    public enum Request {
        NON_PERSONALIZED
    }

    private static Request request;

    public static Request getRequest() {
        return request;
    }

    public GDPRChecker withContext(Context context) {
        return this;
    }

    public GDPRChecker withPrivacyUrl(String privacyUrl) {
        return this;
    }

    public GDPRChecker withPublisherIds(String... publisherIds) {
        return this;
    }

    public GDPRChecker withTestMode(String testDeviceId) {
        return this;
    }

    public void check() {
        request = Request.NON_PERSONALIZED;
    }
}
