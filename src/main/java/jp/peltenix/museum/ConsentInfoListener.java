/*
 * Receives the result of the consent lookup started by initGDPR and turns it into a stored
 * preference plus a message to the Unity object. UNKNOWN stores personalized and opens the consent
 * form, whose close callback reports the final choice; PERSONALIZED and NON_PERSONALIZED are
 * stored and reported at once; a failed lookup reports PERSONALIZED without touching the stored
 * value.
 */
package jp.peltenix.museum;

import android.util.Log;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;
import com.unity3d.player.UnityPlayer;

class ConsentInfoListener implements ConsentInfoUpdateListener {
    final AdsActivity activity;
    ConsentInfoListener(AdsActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        Log.d(activity.LOGTAG, "AdsActivity : onConsentInfoUpdated - " + consentStatus);

        // User's consent status successfully updated.
        if (activity.isEEA()) {
            if (consentStatus == ConsentStatus.UNKNOWN) {
                // 未選択なのでとりあえずパーソナライズド広告として同意フォームを出す
                activity.SetNonPersonlalizedAds(false);
                // Called directly rather than through ConsentFormRunnable, so the form is built on
                // the thread delivering this callback; Unity hears nothing more until the form
                // closes or fails.
                activity._setConsentForm();
            } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                // パーソナライズド広告
                activity.SetNonPersonlalizedAds(false);
                UnityPlayer.UnitySendMessage(activity.RV_UNITY_OBJ, AdsActivity.ChangedConsentState, "PERSONALIZED");
            } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                // 非パーソナライズド広告
                activity.SetNonPersonlalizedAds(true);
                UnityPlayer.UnitySendMessage(activity.RV_UNITY_OBJ, AdsActivity.ChangedConsentState, "NON_PERSONALIZED");
            }
        } else {
            // EEA以外であればPERSONALIZEDとする
            UnityPlayer.UnitySendMessage(activity.RV_UNITY_OBJ, AdsActivity.ChangedConsentState, "PERSONALIZED");
        }
    }

    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
        // User's consent status failed to update.
        Log.d(activity.LOGTAG, "AdsActivity : onFailedToUpdateConsentInfo --- " + errorDescription);
        UnityPlayer.UnitySendMessage(activity.RV_UNITY_OBJ, AdsActivity.ChangedConsentState, "PERSONALIZED");
    }
}
