// Stand-in for Google Mobile Ads' LoadAdError: the error every load ends with, as there is no ad server here.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
