/*
 * Bridges a Unity game to Android services: GDPR ad-consent handling, vibration, sharing, report
 * mail with attachments, version lookup and connectivity checks. Consent starts in Init, which
 * posts a lookup whose answer arrives in ConsentInfoListener. That listener, or the consent form's
 * close callback, stores the choice in SharedPreferences and reports it to a named Unity object
 * through UnitySendMessage. Sharing and mail resolve a target app first and attach files as
 * FileProvider content URIs. Destroying the activity also ends the whole process.
 */
package jp.peltenix.museum;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdsActivity extends UnityPlayerActivity {
    static final boolean debug = false;
    /**
     * The preference file "pref" holds one boolean under "ads": true means non-personalized ads,
     * false means personalized.
     */
    static final String KEY_ADS = "ads";
    static final String PREF_ADS = "pref";
    /**
     * Method name invoked on the Unity object RV_UNITY_OBJ, with the argument "PERSONALIZED" or
     * "NON_PERSONALIZED".
     */
    static final String ChangedConsentState = "changedConsentState";

    protected static LinearLayout adsLayout;
    public static FrameLayout adRootLayout;
    /**
     * Static handle set in onCreate; getVersion reads the package manager through it, so it needs
     * onCreate to have run first.
     */
    public static AdsActivity ads_activity;
    protected int w;
    protected int h;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * activity; Init and setConsentForm post their work to it.
     */
    private Handler handler = new Handler();
    private boolean init_banner = false;
    private boolean init_layout = false;

    /**
     * Empty until Init sets it, so the log calls in onCreate run with an empty tag.
     */
    public String LOGTAG = "";
    public String PRIVACY_POLICY_URL = "";
    public String PUBLISHER_ID = "";
    public String ADMOB_APP_ID = "";
    public String ADMOB_BN_UNITID = "";
    public String ADMOB_IS_UNITID = "";
    public String ADMOB_RV_UNITID = "";
    public String RV_UNITY_OBJ = "";

    String TEST_DEVICE = "F53C2717C368B1B5ADA6E8F37E0A87CB";

    enum AD_TYPE {
        BANNER,
        INTERSTITIAL,
        REWARDVIDEO
    }

    // 共有時に付加する画像データ
    public List<String> filePaths = new ArrayList<String>();

    /**
     * Kept in a field because the listener's onConsentFormLoaded calls show on it after loading
     * finishes.
     */
    ConsentForm form;

    void initGDPR(){
        // The answer comes back asynchronously in ConsentInfoListener, not as a return value.
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{PUBLISHER_ID}, new ConsentInfoListener(this));
    }

    boolean isEEA(){
        return true;
    }

    void SetDebugUnitId() {
    }

    void SetNonPersonlalizedAds(boolean nonpersonalized){
        Log.d(LOGTAG, "[SetNonPersonlalizedAds] value="+nonpersonalized);
        // SharedPreferencesを設定の編集を可能にする
        SharedPreferences pref = getSharedPreferences(PREF_ADS, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_ADS, nonpersonalized);
        // commit writes synchronously, so a later GetNonPersonalizedAds already sees the new
        // value.
        editor.commit();
    }

    boolean GetNonPersonalizedAds(){
        // With nothing stored yet, the result is false (personalized).
        SharedPreferences pref = getSharedPreferences(PREF_ADS, MODE_PRIVATE);
        boolean ret = pref.getBoolean(KEY_ADS, false);
        Log.d(LOGTAG, "[GetNonPersonalizedAds] value="+ret);
        return ret;
    }

    /**
     * Only the tag, publisher id, policy URL and Unity object name are stored here; the remaining
     * id parameters are not assigned.
     */
    public void Init(String log_tag, String publisher_id, String admob_app_id, String admob_bn_unitid, String admob_is_unitid, String admob_rv_unitid, String privacy_policy_url, String rv_unity_obj) {
        Log.d(log_tag, privacy_policy_url+": "+rv_unity_obj);
        this.LOGTAG = log_tag;
        PUBLISHER_ID = publisher_id;
        PRIVACY_POLICY_URL = privacy_policy_url;
        RV_UNITY_OBJ = rv_unity_obj;
        // Unity gets PERSONALIZED at once, before the consent lookup answers; a later answer from
        // the listener or the form can replace it.
        UnityPlayer.UnitySendMessage(rv_unity_obj, ChangedConsentState, "PERSONALIZED");
        // Posting defers initGDPR until after Init returns, running it on the handler's thread.
        handler.post(new GdprInitRunnable(this));
    }

    void _setConsentForm(){
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(PRIVACY_POLICY_URL);
        } catch (MalformedURLException e) {
            // On a malformed URL privacyUrl stays null and is handed to the builder as null.
            e.printStackTrace();
        }
        // form is assigned before form.load() runs, so the loaded callback finds it set when it
        // calls show.
        form = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d(LOGTAG, "onConsentFormLoaded");

                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        Log.d(LOGTAG, "onConsentFormOpened");
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        Log.d(LOGTAG, "onConsentFormClosed: " + consentStatus + " userPrefersAdFree=" + userPrefersAdFree);
                        // Any other status, such as UNKNOWN, stores nothing and sends nothing to
                        // Unity.
                        if (consentStatus == ConsentStatus.PERSONALIZED) {
                            // パーソナライズド広告の許可
                            SetNonPersonlalizedAds(false);
                            UnityPlayer.UnitySendMessage(RV_UNITY_OBJ, ChangedConsentState, "PERSONALIZED");
                        } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            // 非パーソナライズド広告の許可
                            SetNonPersonlalizedAds(true);
                            UnityPlayer.UnitySendMessage(RV_UNITY_OBJ, ChangedConsentState, "NON_PERSONALIZED");
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.d(LOGTAG, "onConsentFormError: " + errorDescription);
                        // On a form error Unity is told PERSONALIZED, while the stored preference
                        // is left as it was.
                        UnityPlayer.UnitySendMessage(RV_UNITY_OBJ, ChangedConsentState, "PERSONALIZED");
                    }
                })
                .withNonPersonalizedAdsOption()
                .withPersonalizedAdsOption()
                .build();

        form.load();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The native library is loaded before super.onCreate, so it is in place before the Unity
        // player activity's own setup runs.
        System.loadLibrary("gamesdk");
        super.onCreate(savedInstanceState);

        Log.d(LOGTAG, "<AdsActivity onCreate>");

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // スクリーンオフ禁止
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Makes the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ads_activity = this;

        // 画面サイズを取得
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Read once at creation with the deprecated Display getters; the values are not refreshed
        // when the screen rotates.
        w = display.getWidth();
        h = display.getHeight();
    }

    /** 例外はログに出して処理を続ける */
    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            Log.d(LOGTAG, "onPause: "+e.toString());
        }
    }

    /** 例外はログに出して処理を続ける */
    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            Log.d(LOGTAG, "onResume: "+e.toString());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "onDestroy");

        super.onDestroy();

        // プロセスを終了する
        int pid = android.os.Process.myPid();
        // Killing the process right after super.onDestroy means static fields such as ads_activity
        // and adsLayout never outlive this activity.
        android.os.Process.killProcess(pid);
    }

    // アプリ終了
    public void quit() {
        Log.v(LOGTAG, "FINISH");
        // Also removes the task from recents; the resulting onDestroy then ends the process.
        finishAndRemoveTask();
    }

    // フィードバック
    // 1:タップ
    // 2:アプリ内音と同じ
    // 3:長め
    public void runFeedback(int type) {
        try {
            // Example: type 2 gives 80 ms, type 3 gives 160 ms, and any value other than 1 to 3
            // keeps the 5 ms default.
            int duration = 5;
            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

            if (type == 1) duration = 5;
            else if (type == 2) duration = 80;
            else if (type == 3) duration = 160;

            // From API 26 a one-shot VibrationEffect at default amplitude is used, older versions
            // take the plain duration; any exception is logged and no vibration happens.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                VibrationEffect ve = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
                vibrator.vibrate(ve);
            }
            else {
                vibrator.vibrate(duration);
            }
        } catch(Exception e) {
            Log.d(LOGTAG, "runFeedback("+type+")" + e.toString());
        }
    }


    public void setConsentForm(){
        // Public entry that defers the form to the handler, whereas ConsentInfoListener calls
        // _setConsentForm directly.
        handler.post(new ConsentFormRunnable(this));
    }

    public String getVersion() {
        String versionName = "";
        // Returns an empty string when the package lookup throws NameNotFoundException.
        PackageManager packageManager = ads_activity.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(ads_activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // 送信ファイルを初期化
    public void initFilePathData(){
        // Call before adding a new set of paths, since postReportMail attaches every path still in
        // the list.
        filePaths.clear();
    }

    public void addFilePathData(String path){
        filePaths.add(path);
    }

    // 拡張子からintent用のタイプを取得
    private String getIntentTypeForImage(String path) {
        // 拡張子確認する
        String ext = path.substring(path.lastIndexOf(".")+1).toLowerCase(Locale.getDefault());
        if("png".equals(ext)){
            return "image/png";
        }
        return "image/jpg";
    }

    // 指定アプリのIntent（作成）を取得
    private Intent createAppIntent(String packageName, String intentName, String intentType) throws Exception {

        try {
            Intent intent = new Intent(intentName);
            // タイプを設定
            intent.setType(intentType);

            // Lists activities that accept this action and MIME type as a default, using the Unity
            // player's current activity.
            List<ResolveInfo> resolveList = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // 指定のアプリがない場合は、全体から探す
            if ("".equals(packageName) || packageName == null) {
                // 指定パッケージ名のリストがない場合は、全アプリのリストから選ぶ
                if (!resolveList.isEmpty()) {
                    return intent;
                }
            } else {
                // 指定パッケージ名がリストにある場合は、パッケージ名を限定する
                for (ResolveInfo info : resolveList) {
                    // The first activity from the named package pins the intent to that class; if
                    // none matches, null is returned.
                    if (info.activityInfo.packageName.equals(packageName)) {
                        intent.setClassName(
                                info.activityInfo.packageName,
                                info.activityInfo.name);
                        return intent;
                    }
                }
            }

            // エラー
            return null;
        } catch(Exception ex) {
            throw ex;
        }

    }

    // レポートメール送信
    public void postReportMail() {
        try {
            // No package is named, so any app that handles multiple message/rfc822 sends
            // qualifies; when none exists the method returns without doing anything.
            Intent intent = createAppIntent(null, Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
            if(intent == null){
                return;
            }
            // メール送信　宛先
            intent.putExtra(Intent.EXTRA_EMAIL,new String[] {"support@app.example"});
            // 表題
            intent.putExtra(Intent.EXTRA_SUBJECT, "Data File");
            // 画像添付
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if(filePaths.isEmpty() == false){
                for(String p : filePaths) {
                    File file = new File(p);
                    // The authority is the package name plus ".provider"; getUriForFile throws for
                    // a file outside the provider's configured paths, and the catch below logs it.
                    Uri uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".provider",file);
                    uris.add(uri);
                }
            }
            // An empty list is still attached when no paths were added.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // These flags let the receiving app open the content URIs listed in EXTRA_STREAM.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // メーラー起動
            UnityPlayer.currentActivity.startActivity(intent);
        } catch(Exception ex) {
            Log.e(LOGTAG,"postMail", ex);
        }
    }

    // 共有
    public void createChooser(String text, String imagePath){
        try{
            String type = "text/plain";
            // 拡張子の確認
            if(imagePath.equals("") == false){
                type = getIntentTypeForImage(imagePath);
            }

            Intent intent = createAppIntent(null, Intent.ACTION_SEND, type);
            if(intent == null){
                return;
            }
            intent.putExtra(Intent.EXTRA_TEXT, text);

            if(imagePath.equals("") == false) {
                File image = new File(imagePath);
                Uri uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".provider",image);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // Granted
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // 共有ダイアログを表示
            String title = "Share";
            // Wrapping in a chooser shows the app picker every time instead of using a default
            // app.
            intent = Intent.createChooser(intent, title);
            UnityPlayer.currentActivity.startActivity(intent);
        } catch(Exception e) {
            Log.e(LOGTAG, "createChooser", e);
        }
    }

    public static boolean isOnline(Context context) {
        // 通信可能かチェックする
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no connectivity manager, no active network, or the active
        // network is not connected.
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                // ネット接続可能
                return true;
            }
        }
        return false;
    }
}
