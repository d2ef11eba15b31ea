package jp.peltenix.museum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.google.ads.consent.ConsentStatus;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsActivityTest {
    /**
     * Rebuilt by launch() before every test, so no test sees another test's activity or its
     * consent state.
     */
    private AdsActivity activity;

    @Before
    public void launch() throws Exception {
        // FileProvider keeps each authority's folders in a static cache, and Robolectric gives
        // each test a new data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so it is made accessible and read with a null
        // instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The class started is whichever activity the manifest names as launcher; asSubclass
        // throws ClassCastException if it is not an AdsActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.peltenix.museum");
        activity = (AdsActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(AdsActivity.class), launch)
                .setup().get();
    }

    /**
     * Each message reads "object method message", for example "AdsManager changedConsentState
     * PERSONALIZED", in the order the activity sent them.
     */
    private List<String> unityHeard() {
        List<String> heard = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) heard.add(item.msg);
        return heard;
    }

    private void idle() {
        // Runs the tasks already queued on the main looper, which is where the consent dialogs get
        // shown and answered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void init() {
        activity.Init("Museum", "pub-1", "", "", "", "", "https://app.example/privacy", "AdsManager");
        idle();
    }

    /**
     * Registers a fake app that handles this action and MIME type; without one, the activity
     * starts nothing, as the first call in each sharing test shows.
     */
    private void installApp(String action, String type) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "com.example.app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType(type), info);
    }

    /**
     * Placed in the activity's files folder, which is why the content URIs below end in
     * /files/<name>.
     */
    private File file(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        file.createNewFile();
        return file;
    }

    @Test
    public void startsFullScreenAndQuitEndsTheProcess() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertEquals(activity, AdsActivity.ads_activity);
        assertEquals(activity, UnityPlayer.currentActivity);
        assertTrue(activity.w > 0 && activity.h > 0);

        activity.quit();
        assertTrue(activity.isFinishing());
        // A second activity is built and destroyed before the kill is checked; ShadowProcess only
        // records the kill, so the test JVM keeps running.
        Robolectric.buildActivity(AdsActivity.class).setup().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // Init, the consent status and the form, then a second Init and setConsentForm
    @Test
    public void initAsksForConsentAndTheFormTellsUnity() {
        activity.Init("Museum", "pub-1", "", "", "", "", "https://app.example/privacy", "AdsManager");
        // One PERSONALIZED message arrives before the looper runs, while the form itself appears
        // only after idle().
        assertEquals(List.of("AdsManager changedConsentState PERSONALIZED"), unityHeard());
        idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());

        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.GetNonPersonalizedAds());
        assertEquals("AdsManager changedConsentState NON_PERSONALIZED", unityHeard().get(1));

        ShadowDialog.reset();
        init();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("AdsManager changedConsentState NON_PERSONALIZED", unityHeard().get(3));

        // The form opens on demand even with a stored choice; the positive (Personalized) button
        // sets the preference back to false.
        activity.setConsentForm();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.GetNonPersonalizedAds());
        assertEquals("AdsManager changedConsentState PERSONALIZED", unityHeard().get(4));
    }

    @Test
    public void consentListenerBranches() {
        // Made without Init, so the Unity object name and the privacy URL are set by hand to the
        // values init() passes.
        ConsentInfoListener listener = new ConsentInfoListener(activity);
        activity.RV_UNITY_OBJ = "AdsManager";
        activity.PRIVACY_POLICY_URL = "https://app.example/privacy";

        listener.onConsentInfoUpdated(ConsentStatus.NON_PERSONALIZED);
        assertTrue(activity.GetNonPersonalizedAds());
        // A failed update leaves the preference at true but still reports PERSONALIZED to Unity,
        // as the second entry in the expected list shows.
        listener.onFailedToUpdateConsentInfo("offline");
        assertTrue(activity.GetNonPersonalizedAds());
        listener.onConsentInfoUpdated(ConsentStatus.PERSONALIZED);
        assertFalse(activity.GetNonPersonalizedAds());
        assertEquals(List.of("AdsManager changedConsentState NON_PERSONALIZED",
                "AdsManager changedConsentState PERSONALIZED",
                "AdsManager changedConsentState PERSONALIZED"), unityHeard());

        activity.SetNonPersonlalizedAds(true);
        // UNKNOWN resets the preference to false and opens the form but sends nothing, so the
        // count stays at 3.
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
        assertFalse(activity.GetNonPersonalizedAds());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, unityHeard().size());
    }

    @Test
    public void formBackedOutOrBrokenSendsNoChoice() {
        init();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(1, unityHeard().size());

        activity.SetNonPersonlalizedAds(true);
        // With an unusable URL the form does not open, yet Unity hears PERSONALIZED while the
        // stored preference stays true.
        activity.PRIVACY_POLICY_URL = "not a url";
        activity.setConsentForm();
        idle();
        assertTrue(activity.GetNonPersonalizedAds());
        assertEquals("AdsManager changedConsentState PERSONALIZED", unityHeard().get(1));
    }

    @Test
    public void adsPreferenceIsStoredAndDefaultsToPersonalized() {
        assertFalse(activity.GetNonPersonalizedAds());
        activity.SetNonPersonlalizedAds(true);
        // The preference is kept as the boolean "ads" in the private "pref" file, so it outlives
        // the activity.
        assertTrue(activity.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("ads", false));
        assertTrue(activity.GetNonPersonalizedAds());
    }

    @Test
    public void feedbackTypeGivesDuration() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Pairs of feedback type and expected vibration in ms; type 7 gives 5 ms, as type 1 does.
        int[][] typeToMillis = {{1, 5}, {2, 80}, {3, 160}, {7, 5}};
        for (int[] pair : typeToMillis) {
            activity.runFeedback(pair[0]);
            // The shadow keeps only the latest vibration length, so each pass checks its own call.
            assertEquals(pair[1], shadowOf(vibrator).getMilliseconds());
        }
    }

    @Test
    public void versionIsTheManifestVersionName() {
        assertEquals("1.0", activity.getVersion());
    }

    @Test
    public void reportMailAttachesEachFile() throws Exception {
        activity.initFilePathData();
        activity.addFilePathData(file("save.dat").getPath());
        // No mail app is registered yet, so nothing starts; the attached file list is kept and
        // save.dat still goes out with the next mail.
        activity.postReportMail();
        assertNull(shadowOf(activity).getNextStartedActivity());

        installApp(Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
        activity.addFilePathData(file("log.txt").getPath());
        activity.postReportMail();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Data File", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The URIs follow the order the files were added and use the package's ".provider"
        // authority with the files root.
        assertEquals(List.of(Uri.parse("content://jp.peltenix.museum.provider/files/save.dat"),
                Uri.parse("content://jp.peltenix.museum.provider/files/log.txt")),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving mail app open these content URIs.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareWrapsTextAndImageInAChooser() throws Exception {
        // An empty path shares text only; with no text app registered, no chooser starts.
        activity.createChooser("hello", "");
        assertNull(shadowOf(activity).getNextStartedActivity());

        installApp(Intent.ACTION_SEND, "text/plain");
        activity.createChooser("hello", "");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        installApp(Intent.ACTION_SEND, "image/png");
        installApp(Intent.ACTION_SEND, "image/jpg");
        // The extension is matched without regard to case: "shot.PNG" is sent as image/png and
        // "shot.jpeg" as image/jpg.
        for (String name : new String[] {"shot.PNG", "shot.jpeg"}) {
            activity.createChooser("hello", file(name).getPath());
            send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(name.endsWith("PNG") ? "image/png" : "image/jpg", send.getType());
            assertEquals(Uri.parse("content://jp.peltenix.museum.provider/files/" + name),
                    send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void onlineOnlyWithAConnectedNetwork() {
        assertTrue(AdsActivity.isOnline(activity));
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts out connected; with no active network, isOnline gives false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(AdsActivity.isOnline(activity));
    }
}
