/*
 * Stand-in for Google Mobile Ads' ad request (com.google.android.gms.ads.AdRequest and its
 * Builder): it carries nothing, since no ad is ever loaded here.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code a load reports: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
