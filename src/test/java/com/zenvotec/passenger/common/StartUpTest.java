/*
 * Robolectric tests for app start and the first-run flow of WelcomeActivity: YXApplication's
 * settings and push alias, the privacy consent dialog, the storage permission request, the offer
 * of a newer release, and the hand-off to MainActivity. State is shared between the tests and the
 * app through the "setting" preferences, which agreePolicy and login write and the app reads.
 * State also passes through the static fields of the JPushInterface class the app calls. Most
 * tests end in assertMainStarted, which waits for WelcomeActivity to finish and then checks that
 * MainActivity was the screen it started.
 */
package com.zenvotec.passenger.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvotec.passenger.Screen;
import com.zenvotec.passenger.common.activity.MainActivity;
import com.zenvotec.passenger.common.activity.PrivacyActivity;
import com.zenvotec.passenger.common.activity.WelcomeActivity;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.util.PointDouble;
import com.zenvotec.passenger.gansu.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import cn.jpush.android.api.JPushInterface;

/** App start (YXApplication) and the first-run privacy consent (WelcomeActivity, PrivacyDialog). */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * The same Application the activities run in, so preferences written and permissions granted
     * through it are what the screens see.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicationStartsWithManifestSettingsAndThirdParties() {
        YXApplication yx = YXApplication.getInstance();
        // Only the start of the database file's name is checked, so any suffix the helper adds
        // still passes.
        assertTrue(new File(yx.getDatabase().getPath()).getName().startsWith("passenger"));
        // All three addresses point at the local server on port 18601, under the vn-taxi-api and
        // vn-fss paths.
        assertEquals("http://127.0.0.1:18601/vn-taxi-api/", HttpRequester.getURL());
        assertEquals("http://127.0.0.1:18601/vn-taxi-api/call/register.do", HttpRequester.registerURL);
        assertEquals("http://127.0.0.1:18601/vn-fss/upload", HttpRequester.upLoadImg);
        assertEquals(app.getString(R.string.app_id), yx.getWxId());
        // s2c is expected to leave the point as it is: both coordinates come back within 1e-9 of
        // 36.06 and 103.83.
        PointDouble p = YXApplication.getModifyOffset().s2c(new PointDouble(36.06, 103.83));
        assertEquals(36.06, p.getLat(), 1e-9);
        assertEquals(103.83, p.getLon(), 1e-9);
        assertTrue(yx.isInitDone());
        // The JPush class here only records calls, and init sets this flag, so true means
        // YXApplication called init.
        assertTrue(JPushInterface.initialized);
    }

    @Test
    public void pushAliasIsTheStoredPhoneOnceLoggedIn() {
        // Cleared first so that a value left by an earlier call cannot make the first check pass
        // or fail.
        JPushInterface.alias = null;
        YXApplication.getInstance().setPushAlias();
        // With no PhoneNumber in "setting", setPushAlias sets no alias.
        assertNull(JPushInterface.alias);
        // Stores phone and UID the way a login would, so that setPushAlias can find the number.
        login(app, "13800001234", 7);
        YXApplication.getInstance().setPushAlias();
        assertEquals("13800001234", JPushInterface.alias);
    }

    @Test
    public void firstRunAgreeAndGrantStorageGoesToMain() {
        // setup() drives create, start and resume; IS_AGREE_POLICY is not yet stored, so the
        // privacy dialog shows.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_privacy_tips);
        // The tips text must name the privacy policy, 《隐私政策》.
        assertTrue(tips.getText().toString().contains("《隐私政策》"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        // Agreeing is remembered in "setting", which is how later starts skip the dialog.
        assertTrue(app.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("IS_AGREE_POLICY", false));

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // After agreeing, the screen asks for both storage permissions under request code 1002.
        assertEquals(1002, shadowOf(welcome).getLastRequestedPermission().requestCode);
        // Granted before the result is delivered, so that a permission check made while handling
        // the result agrees with it.
        shadowOf(app).grantPermissions(storage);
        // Robolectric records the request but does not answer it, so the test delivers the result
        // itself.
        welcome.onRequestPermissionsResult(1002, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Screen.idle();
        assertMainStarted(welcome);
    }

    @Test
    public void storageDeniedStillGoesToMain() {
        // Consent is stored up front, so no dialog stands in the way and only the permission
        // answer is tested.
        agreePolicy(app);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Both permissions refused: the screen still moves on to MainActivity.
        welcome.onRequestPermissionsResult(1002, storage,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertMainStarted(welcome);
    }

    @Test
    public void laterStartSkipsTheDialog() {
        agreePolicy(app);
        // Consent stored and both permissions held: nothing is left to ask.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        Screen.idle();
        assertMainStarted(welcome);
    }

    @Test
    public void newerReleaseIsOfferedThenDownloadedAndInstalled() throws Exception {
        agreePolicy(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Screen.server();
        // 100,000 bytes from a Random seeded with 2, so the same bytes can be compared after the
        // download.
        byte[] apk = new byte[100_000];
        new Random(2).nextBytes(apk);
        // versionCode 2 counts as newer than the installed app, while versionCode 1 at the end
        // does not.
        release(2, "1.1", apk);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The offer names the release's versionName: "There is a new version 1.1, go and update?"
        Screen.waitFor(() -> Screen.text().contains("当前有新的版本1.1，是否前往更新？"));
        // Cancelling the offer still leads on to MainActivity.
        RideTest.click("取消");
        assertMainStarted(welcome);

        // A second start finds the same release and offers it again; this time it is accepted.
        WelcomeActivity updating = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Screen.waitFor(() -> Screen.text().contains("当前有新的版本1.1"));
        // Confirming starts the download, which ends in an install intent to the system.
        RideTest.click("确定");
        Screen.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        // The install intent carries the APK MIME type, and its data path points at the downloaded
        // file, whose bytes must equal those uploaded.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // The progress bar in the window must stand at 100 once the whole file is in.
        assertEquals(100, RideTest.find(updating.getWindow().getDecorView(), ProgressBar.class).getProgress());

        // An older release is no update.
        release(1, "1.0", apk);
        // With versionCode 1 on the server there is no offer, and the start goes straight on to
        // MainActivity.
        assertMainStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
    }

    private static void release(int versionCode, String versionName, byte[] file) throws Exception {
        // The release is posted as JSON to the server's /operator/release, with the file's bytes
        // as one Base64 string.
        Screen.post("/operator/release", new JSONObject().put("versionCode", versionCode)
                .put("versionName", versionName).put("file", Base64.getEncoder().encodeToString(file)));
    }

    @Test
    public void exitFinishesAndLinksOpenThePolicyPages() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_privacy_tips);
        // The tips text holds three clickable links; the one at index 1 opens the registration
        // page.
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        links[1].onClick(tips);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), page.getComponent().getClassName());
        // The page's address travels in the KEY_OPEN_WEBVIEW_FILE_URL extra.
        assertEquals("http://policy.example:8060/registration.html", page.getStringExtra("KEY_OPEN_WEBVIEW_FILE_URL"));
        // PrivacyActivity is started with that intent to check that it can set itself up from it.
        Robolectric.buildActivity(PrivacyActivity.class, page).setup();

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(controller.get().isFinishing());
        // The default given is true, so false here means Exit stored IS_AGREE_POLICY as false
        // rather than leaving it unset.
        assertFalse(app.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("IS_AGREE_POLICY", true));
    }

    private static void assertMainStarted(Activity welcome) {
        // The start of MainActivity may happen after queued work runs, so the test waits for the
        // finish before reading the started intents.
        Screen.waitFor(welcome::isFinishing);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(welcome).getNextStartedActivity(); // the system's permission screen came first
        }
        // Fails here if nothing followed the permission screen or nothing was started at all.
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    static void agreePolicy(Context context) {
        // commit() writes before it returns, so a screen built next reads the value.
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("IS_AGREE_POLICY", true).commit();
    }

    static void login(Context context, String phone, long uid) {
        // UID is stored as a long, next to the phone number that setPushAlias uses.
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("PhoneNumber", phone).putLong("UID", uid).commit();
    }
}
