/*
 * Carries a posted request from setConsentForm to _setConsentForm, logging first, so the form is
 * built on the handler's thread.
 */
package jp.peltenix.museum;

import android.util.Log;

class ConsentFormRunnable implements Runnable {
    final AdsActivity activity;
    ConsentFormRunnable(AdsActivity _activity) {
        activity = _activity;
    }
    @Override
    public void run(){
        Log.d(activity.LOGTAG, "setConsentForm");
        activity._setConsentForm();
    }
}
