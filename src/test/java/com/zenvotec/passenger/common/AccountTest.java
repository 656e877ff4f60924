/*
 * Robolectric tests that drive the profile and settings screens, mostly against the local server
 * started by Screen.server, with LoginTest.register and StartUpTest.login putting an account in
 * place first. The profile tests go through edit mode, the gender popup and a gallery pick. The
 * pick is answered by the nested Gallery provider over files written by picture(), and
 * getPassengerInfo is then asked what the server stored. The settings tests cover the persisted
 * voice switch, the version label, the city popup, a server reply that arrives after the screen is
 * gone, and logout. Static state (MainActivity.city, HttpRequester.baseGetCurrentServerURL,
 * JPushInterface.alias) is set by tests here and put back by some of them.
 */
package com.zenvotec.passenger.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.zenvotec.passenger.Screen;
import com.zenvotec.passenger.common.activity.DizhiActivity;
import com.zenvotec.passenger.common.activity.MainActivity;
import com.zenvotec.passenger.common.activity.PersonalCenterActivity;
import com.zenvotec.passenger.common.activity.SettingActivity;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.util.SettingUtils;
import com.zenvotec.passenger.gansu.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/** The profile (PersonalCenterActivity) and the settings (SettingActivity, CityList). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    /**
     * Robolectric's application for the running test; the source of the "setting" and "sp"
     * preferences, the files directory and the package info read below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editProfileWithGalleryPhoto() throws Exception {
        // The server comes first: the profile screen's load and save, and the getPassengerInfo
        // check at the end, all go to it.
        Screen.server();
        long uid = LoginTest.register("13900003333");
        StartUpTest.login(app, "13900003333", uid);
        // A solid blue 300x200 PNG in the app's files; the Gallery provider maps a media URI
        // ending in "face.jpg" to this file.
        File picture = picture("face.jpg", Color.BLUE);
        Robolectric.setupContentProvider(Gallery.class, "media");

        PersonalCenterActivity profile = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        TextView gender = profile.findViewById(R.id.tv_gender);
        // The gender label is filled only once the profile has loaded, so waiting on it means the
        // account's data has arrived.
        Screen.waitFor(() -> gender.length() > 0);
        assertEquals("男", gender.getText().toString());
        assertEquals("13900003333", text(profile, R.id.tv_tel));
        // This button is the edit toggle: its label goes from 编辑 to 完成 on the first click, and the
        // second click saves.
        TextView edit = profile.findViewById(R.id.btn_cancel_call);
        assertEquals("编辑", edit.getText().toString());
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        ((EditText) profile.findViewById(R.id.tv_name)).setText("张三");

        // The gender row opens a second window holding a list; item 1 is shown as 女 and later
        // reads back from the server as gender 1.
        profile.findViewById(R.id.ll_gender).performClick();
        Screen.idle();
        ListView genders = Screen.windows().get(1).findViewById(R.id.listview_hot_area);
        genders.performItemClick(genders.getChildAt(1), 1, 1);
        // Advancing the main looper by 100 ms runs the delayed close of the popup, after which
        // only the activity's window remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("女", gender.getText().toString());
        assertEquals(1, Screen.windows().size());

        profile.findViewById(R.id.ll_photo).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/" + picture.getName())));
        // The centre pixel of the shown bitmap must be blue, which proves the picked file was
        // decoded and shown.
        assertEquals(Color.BLUE, centre(((BitmapDrawable) ((ImageView) profile.findViewById(R.id.img_photo)).getDrawable()).getBitmap()));
        // Saving shows "上传成功" for the photo before the final "更新成功！", and after a short delay the
        // screen finishes.
        edit.performClick();
        Screen.waitFor(() -> "更新成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("上传成功"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(profile.isFinishing());

        // The server is asked directly, so what is checked is what it stored and not what the
        // screen shows.
        JSONObject info = new JSONObject(HttpRequester.doPost(new JSONObject().put("uid", uid),
                HttpRequester.getPassengerInfo));
        assertEquals("张三", info.getString("name"));
        assertEquals(1, info.getInt("gender"));
        String url = info.getString("passengerHeadUrl");
        // The head URL points into the server's file store; downloading and decoding it gives a
        // blue centre, so the image itself was uploaded.
        assertTrue(url.startsWith("http://127.0.0.1:18601/vn-fss/"));
        byte[] png = new URL(url).openStream().readAllBytes();
        Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Color.BLUE, centre(stored));

        // Opened again, the screen shows the stored photo, fetched from the server's URL.
        PersonalCenterActivity again = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        ImageView photo = again.findViewById(R.id.img_photo);
        // The reopened screen loads the photo from that URL asynchronously, so the test waits
        // until the drawable's centre turns blue.
        Screen.waitFor(() -> centre(((BitmapDrawable) photo.getDrawable()).getBitmap()) == Color.BLUE);
        assertEquals("张三", text(again, R.id.tv_name));
    }

    @Test
    public void profileEditsOnlyInEditModeAndTakesOnlyImages() throws Exception {
        Screen.server();
        long uid = LoginTest.register("13900006666");
        StartUpTest.login(app, "13900006666", uid);
        // Only the name differs from the accepted face.jpg case, since picture() always writes PNG
        // bytes; the screen still rejects it.
        picture("face.gif", Color.RED);
        Robolectric.setupContentProvider(Gallery.class, "media");
        PersonalCenterActivity profile = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        Screen.waitFor(() -> ((TextView) profile.findViewById(R.id.tv_gender)).length() > 0);
        profile.findViewById(R.id.ll_gender).performClick();
        profile.findViewById(R.id.ll_photo).performClick();
        // Outside edit mode the gender and photo rows do nothing: no popup window, no started
        // activity, and the name field stays disabled.
        assertEquals(1, Screen.windows().size());
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertFalse(profile.findViewById(R.id.tv_name).isEnabled());

        // Edit mode is turned on, so the photo row now starts the pick that is answered just
        // below.
        profile.findViewById(R.id.btn_cancel_call).performClick();
        profile.findViewById(R.id.ll_photo).performClick();
        ImageView photo = profile.findViewById(R.id.img_photo);
        Object before = photo.getDrawable();
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/face.gif")));
        assertEquals("选择图片文件不正确", ShadowToast.getTextOfLatestToast());
        assertEquals(before, photo.getDrawable());

        // Back while editing leaves without saving.
        ((EditText) profile.findViewById(R.id.tv_name)).setText("李四");
        // Back while editing finishes the screen without saving; the freshly registered account
        // still has no name on the server.
        profile.findViewById(R.id.btn_main_back).performClick();
        assertTrue(profile.isFinishing());
        JSONObject info = new JSONObject(HttpRequester.doPost(new JSONObject().put("uid", uid),
                HttpRequester.getPassengerInfo));
        assertTrue(info.isNull("name"));
    }

    @Test
    public void settingsVoiceVersionAndAddresses() throws Exception {
        // No server is started here; login only puts uid 4 in the preferences that these screens
        // read.
        StartUpTest.login(app, "13900004444", 4);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchButton voice = setting.findViewById(R.id.btn_wutumoshi);
        // Sound starts on; one click turns it off, and SettingUtils reads the change back at once.
        assertTrue(voice.isChecked());
        voice.performClick();
        assertFalse(SettingUtils.isSound(app));
        // The version label equals the versionName from the package manager.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                text(setting, R.id.textView7));
        // The saved-addresses row opens DizhiActivity.
        setting.findViewById(R.id.rl_changyongdizhi).performClick();
        assertEquals(DizhiActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        // Opened again, the switch shows what was saved.
        SwitchButton again = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.btn_wutumoshi);
        // A new instance reads the saved value, so the switch shows off.
        assertFalse(again.isChecked());
    }

    @Test
    public void serverCityPickerChangesTheLabel() throws Exception {
        StartUpTest.login(app, "13900004444", 4);
        // The city label is read from the static MainActivity.city, so it is set before the screen
        // is built and cleared at the end because it outlives the test.
        MainActivity.city = "兰州市";
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("兰州市", text(setting, R.id.tv_city));
        setting.findViewById(R.id.rl_fuwuqidizhi).performClick();
        Screen.idle();
        assertTrue(Screen.text().contains("当前城市：兰州市"));
        // The grid is found as the grandparent of the first city name view in the popup window;
        // position 0 is checked because it is the current city.
        GridView grid = (GridView) ((ViewGroup) Screen.windows().get(1).findViewById(R.id.tv_city_name).getParent().getParent());
        assertEquals(0, grid.getCheckedItemPosition());
        View tianshui = grid.getChildAt(1);
        assertEquals("天水", ((TextView) tianshui.findViewById(R.id.tv_city_name)).getText().toString());
        // Item 1, 天水, closes the popup and replaces the label.
        grid.performItemClick(tianshui, 1, 1);
        Screen.idle();
        assertEquals(1, Screen.windows().size());
        assertEquals("天水", text(setting, R.id.tv_city));
        // This flavor has no city-server lookup (only huanggai sets it): server and login stay.
        assertNull(HttpRequester.baseGetCurrentServerURL);
        assertEquals("http://127.0.0.1:18601/vn-taxi-api/", HttpRequester.getURL());
        // The UID is unchanged, so picking a city did not log the user out.
        assertEquals(4, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getLong("UID", -1));
        MainActivity.city = null;
    }

    @Test
    public void serverListArrivingAfterLeavingShowsNoPopup() throws Exception {
        Screen.server();
        StartUpTest.login(app, "13900004444", 4);
        // With this URL set, picking a city asks the server for that city's servers.
        HttpRequester.baseGetCurrentServerURL = LoginTest.API + "getServerUrlByCity.do";
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        setting.get().findViewById(R.id.rl_fuwuqidizhi).performClick();
        Screen.idle();
        GridView grid = (GridView) ((ViewGroup) Screen.windows().get(1).findViewById(R.id.tv_city_name).getParent().getParent());
        // A snapshot of the live threads, so that only the threads started by the click are
        // awaited below.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The user leaves while the list of 天水's two servers is on its way.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each new thread is joined for at most 10 s, so the reply has arrived without a stuck
            // thread hanging the test.
            if (!running.contains(t)) t.join(10000);
        }
        setting.get().findViewById(R.id.btn_main_back).performClick();
        // The activity runs through pause, stop and destroy before the main looper handles the
        // reply.
        setting.pause().stop().destroy();
        // Runs whatever the reply posted to the main thread after the destroy.
        Screen.idle();
        // Cleared before the assertion, so a failing assertion does not leave the URL set for
        // later tests.
        HttpRequester.baseGetCurrentServerURL = null;
        // No window remains: a reply handled after the screen was gone opened no server popup.
        assertTrue(Screen.windows().isEmpty());
    }

    @Test
    public void logoutClearsTheLogin() throws Exception {
        StartUpTest.login(app, "13900004444", 4);
        // A non-empty alias, so that logout clearing it can be seen.
        JPushInterface.alias = "13900004444";
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.btn_exit_login2).performClick();
        assertTrue(setting.isFinishing());
        SharedPreferences prefs = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        assertNull(prefs.getString("PhoneNumber", null));
        // The default passed is 0, so reading -1 means logout wrote -1 rather than removing the
        // key.
        assertEquals(-1, prefs.getLong("UID", 0));
        assertEquals("", JPushInterface.alias);
        // The default passed is false, so true must have been written by logout.
        assertTrue(app.getSharedPreferences("sp", Context.MODE_PRIVATE).getBoolean("isfirst", false));
    }

    /**
     * The integer centre, (150, 100) for a 300x200 bitmap; a solid-colour picture has its colour
     * there even if the view scales or crops it.
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Throws if the view is missing or is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A picture in the app's files, as the gallery holds it. */
    private File picture(String name, int color) throws Exception {
        // ARGB_8888 filled with one colour; PNG is lossless, so the quality 100 has no effect and
        // the pixels read back exactly.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Written under the given name whatever its extension, which is how the .gif case holds
        // PNG bytes.
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The gallery's MediaStore: an image's DATA is the file of that name in the app's files. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as ready; it keeps no state.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query returns exactly one row with only the DATA column, ignoring projection,
            // selection and order; the file need not exist.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{new File(getContext().getFilesDir(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The same type for every URI.
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored; the tests only read from the gallery.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
