package jp.peltenix.museum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: plays the Unity engine's part. Robolectric launches the manifest's launcher activity,
 * then this calls the activity's public methods once each, the way the game scripts do, and prints
 * the activity's log and what Unity heard. Run it with: mvn -q test -Dtest=UnityStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {
    @Test
    public void start() throws Exception {
        // Sends every log line, the "Unity" messages included, to standard output.
        ShadowLog.stream = System.out;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.peltenix.museum");
        // Same launcher lookup as AdsActivityTest; throws if that activity is not an AdsActivity.
        AdsActivity activity = (AdsActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(AdsActivity.class), launch)
                .setup().get();

        activity.Init("Museum", "pub-0000000000000000", "", "", "", "", "https://app.example/privacy", "AdsManager");
        // Runs the posted work so Init's consent form shows; it and the next form are left open.
        shadowOf(Looper.getMainLooper()).idle();
        activity.setConsentForm();
        shadowOf(Looper.getMainLooper()).idle();
        activity.runFeedback(2);
        System.out.println("getVersion: " + activity.getVersion());
        System.out.println("isOnline: " + AdsActivity.isOnline(activity));
        File report = new File(activity.getFilesDir(), "report.txt");
        report.createNewFile();
        activity.initFilePathData();
        activity.addFilePathData(report.getPath());
        // No app is registered for mail or sharing, so these two start nothing.
        activity.postReportMail();
        activity.createChooser("Shared from the museum", "");
        activity.quit();
    }
}
