// Stand-in for the ads consent SDK (an ad service, not rebuilt here): answers with the status last
// chosen in the stand-in ConsentForm on this device, UNKNOWN while there is none.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /**
     * Answers at once, unlike the SDK, which asks its server.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        String status = context.getSharedPreferences("consent", Context.MODE_PRIVATE)
                .getString("status", ConsentStatus.UNKNOWN.name());
        listener.onConsentInfoUpdated(ConsentStatus.valueOf(status));
    }
}
