/*
 * Robolectric tests of the address screens, all of which read and write the dizhi table in
 * YXApplication's database. Before each test the database file is deleted so the screens start
 * from the seed rows, and MainActivity.city is set to 兰州市, the city the screens show. Helpers open
 * each screen with an empty intent, type into et_from_address and idle the main looper so search
 * replies reach the list, then read rows by rendering every adapter position and count table rows
 * directly. history() adds rows that the start and destination screens list under their history,
 * pick() drives choiceDizhi through the activity-result API, and swipeLeft() sends a three-event
 * touch that exposes a row's delete button. Tests that need the server start it with Screen.server
 * and stop it in finally.
 */
package com.zenvotec.passenger.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvotec.passenger.Screen;
import com.zenvotec.passenger.common.activity.DizhiActivity;
import com.zenvotec.passenger.common.activity.FromAddressActivity;
import com.zenvotec.passenger.common.activity.MainActivity;
import com.zenvotec.passenger.common.activity.SettingActivity;
import com.zenvotec.passenger.common.activity.ToAddressActivity;
import com.zenvotec.passenger.common.activity.choiceDizhi;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.bean.POIContent_poi;
import com.zenvotec.passenger.gansu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import taxiplatform.PlatformServer;

/**
 * Address screens: start (FromAddressActivity), destination (ToAddressActivity), home/company
 * search (choiceDizhi), saved addresses (DizhiActivity) and their shared table dizhi.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    /**
     * Robolectric's application for this test; used to log in through the "setting" preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshTable() {
        // The database outlives a test (static in DatabaseManager): start from the seed rows.
        SQLiteDatabase db = YXApplication.getInstance().getDatabase();
        // The path is taken from the app's own handle, so the file deleted is the one the screens
        // use; the handle is closed first.
        db.close();
        SQLiteDatabase.deleteDatabase(new File(db.getPath()));
        // Several tests assert this label; one test sets it to null itself to show the spinner
        // instead.
        MainActivity.city = "兰州市";
    }

    @Test
    public void typingShowsTipsOfTheCityAndClearingShowsHomeCompanyAndHistory() {
        // One history row; with the box empty it is the only row listed.
        history("兰州西站", "七里河区西站东路", 36.0688, 103.7510);
        FromAddressActivity from = open(FromAddressActivity.class);
        ListView list = from.findViewById(R.id.lv_dizhi_from);
        assertEquals("输入出发地", ((EditText) from.findViewById(R.id.et_from_address)).getHint().toString());
        assertEquals("兰州市", ((TextView) from.findViewById(R.id.tv_position)).getText().toString());
        assertEquals("设置家的地址", ((TextView) from.findViewById(R.id.textView3)).getText().toString());
        assertEquals("设置公司的地址", ((TextView) from.findViewById(R.id.tv_gongsi)).getText().toString());
        assertEquals(List.of("兰州西站|七里河区西站东路"), rows(list));

        // "天水" is in two Lanzhou addresses; the Tianshui places stay out.
        type(from, "天水");
        // Only the two Lanzhou places that contain the keyword are listed, and the home row and
        // the history header are hidden.
        assertEquals(List.of("兰州大学城关校区|城关区天水南路222号", "雁滩商业中心|城关区天水北路"), rows(list));
        assertEquals(View.GONE, from.findViewById(R.id.rl_jia).getVisibility());
        assertEquals(View.GONE, from.findViewById(R.id.tv_record).getVisibility());

        // Clearing the box brings back the home, company and history rows and lists the history
        // row again.
        type(from, "");
        assertEquals(View.VISIBLE, from.findViewById(R.id.rl_jia).getVisibility());
        assertEquals(View.VISIBLE, from.findViewById(R.id.gongsi).getVisibility());
        assertEquals(View.VISIBLE, from.findViewById(R.id.tv_record).getVisibility());
        assertEquals(List.of("兰州西站|七里河区西站东路"), rows(list));
    }

    @Test
    public void cityPickerLimitsTheSearchToTheChosenCity() {
        // The destination screen shares the city picker and list ids with the start screen.
        ToAddressActivity to = open(ToAddressActivity.class);
        // Back first closes the open city list, then the screen.
        to.findViewById(R.id.ll_position).performClick();
        // The city list is a second window on top of the activity's.
        assertEquals(2, Screen.windows().size());
        to.findViewById(R.id.btn_address_back).performClick();
        assertEquals(1, Screen.windows().size());
        assertFalse(to.isFinishing());

        to.findViewById(R.id.ll_position).performClick();
        // The newest window is the city popup; find() walks it depth-first for the grid.
        GridView grid = find(Screen.windows().get(Screen.windows().size() - 1), GridView.class);
        // The shadow lays out the grid's items first, so performItemClick has a child at position
        // 1.
        shadowOf(grid).populateItems();
        shadowOf(grid).performItemClick(1);
        Screen.idle();
        // Item 1 is 天水; the label changes and the popup closes.
        assertEquals("天水", ((TextView) to.findViewById(R.id.tv_position)).getText().toString());
        assertEquals(1, Screen.windows().size());

        type(to, "政府");
        // The search is now limited to 天水, so only the Tianshui result is listed.
        assertEquals(List.of("天水市政府|秦州区建设路"), rows(to.findViewById(R.id.lv_dizhi_from)));
    }

    @Test
    public void aCityPickedWhileNoneIsKnownTakesThePlaceOfTheSpinner() {
        // With no known city, each screen shows a spinner where the city label would be.
        MainActivity.city = null;
        for (Class<? extends Activity> screen : List.of(choiceDizhi.class, FromAddressActivity.class, ToAddressActivity.class)) {
            Activity a = open(screen);
            assertEquals(View.VISIBLE, a.findViewById(R.id.pb_loading).getVisibility());
            a.findViewById(R.id.ll_position).performClick();
            GridView grid = find(Screen.windows().get(Screen.windows().size() - 1), GridView.class);
            shadowOf(grid).populateItems();
            shadowOf(grid).performItemClick(1);
            TextView city = a.findViewById(R.id.tv_position);
            assertEquals(View.VISIBLE, city.getVisibility());
            assertEquals("天水", city.getText().toString());
            // After a pick the label takes the spinner's place, on each of the three screens.
            assertEquals(View.GONE, a.findViewById(R.id.pb_loading).getVisibility());
        }
    }

    @Test
    public void aReplyToAnEarlierKeywordIsNotShown() {
        for (Class<? extends Activity> screen : List.of(choiceDizhi.class, FromAddressActivity.class, ToAddressActivity.class)) {
            Activity a = open(screen);
            // choiceDizhi lists its results in a different list from the two other screens.
            ListView list = a.findViewById(screen == choiceDizhi.class ? R.id.lv_go_address : R.id.lv_dizhi_from);
            // Both requests are out before the first reply comes in.
            ((EditText) a.findViewById(R.id.et_from_address)).setText("兰州");
            ((EditText) a.findViewById(R.id.et_from_address)).setText("兰州西站");
            // Tasks run one at a time, so the first non-empty state of the list is the one
            // checked, not a later one.
            while (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // The first rows to appear belong to the newer keyword: one row, starting with 兰州西站,
            // and nothing from the reply to "兰州".
            assertEquals(1, list.getAdapter().getCount());
            assertTrue(rows(list).get(0).startsWith("兰州西站|"));
        }
    }

    @Test
    public void pickedRowsGoBackToMainAndStayAsHistoryOnce() {
        // The server is needed while MainActivity is open and is stopped in finally, so the
        // history checks after the try run without it.
        PlatformServer server = Screen.server();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView startField = main.findViewById(R.id.et_go_now1);
            TextView endField = main.findViewById(R.id.et_go_now);

            // The start field asks for a result with request code 1, and the end field below uses
            // 2.
            startField.performClick();
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(1, request.requestCode);
            FromAddressActivity from = Robolectric.buildActivity(FromAddressActivity.class, request.intent).setup().get();
            type(from, "西关");
            click(from.findViewById(R.id.lv_dizhi_from), 0);
            // A pick on the start screen returns result code 3 and finishes the screen.
            assertEquals(3, shadowOf(from).getResultCode());
            assertTrue(from.isFinishing());
            // The result is fed back by hand, as the system would; MainActivity shows the picked
            // title.
            shadowOf(main).receiveResult(request.intent, 3, shadowOf(from).getResultIntent());
            assertEquals("西关十字", startField.getText().toString());

            endField.performClick();
            request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(2, request.requestCode);
            ToAddressActivity to = Robolectric.buildActivity(ToAddressActivity.class, request.intent).setup().get();
            type(to, "西站");
            assertEquals("兰州西站", rows(to.findViewById(R.id.lv_dizhi_from)).get(0).split("\\|")[0]);
            click(to.findViewById(R.id.lv_dizhi_from), 0);
            // The destination's pick is carried under "EndPOIContent" with the place's position,
            // latitude 36.0688.
            POIContent_poi end = (POIContent_poi) shadowOf(to).getResultIntent().getSerializableExtra("EndPOIContent");
            assertEquals(36.0688, end.getLatitude(), 1e-9);
            // The result code is passed on as the destination screen set it.
            shadowOf(main).receiveResult(request.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
            assertEquals("兰州西站", endField.getText().toString());
        } finally {
            server.stop();
        }

        // Both picks are history now; picking one again adds no second row.
        FromAddressActivity from = open(FromAddressActivity.class);
        ListView list = from.findViewById(R.id.lv_dizhi_from);
        // Both picks are now history rows, 西关十字 first.
        assertEquals(List.of("西关十字|城关区中山路张掖路口", "兰州西站|七里河区西站东路"), rows(list));
        click(list, 1);
        assertEquals(3, shadowOf(from).getResultCode());
        // Four rows: the two seed rows plus one per pick; picking 兰州西站 again added none.
        assertEquals(4, count(null));
    }

    @Test
    public void homeAndCompanyArePickedOnceThenReturnedAtOnce() {
        // Run once for each screen with the key its result uses, from a fresh table each time.
        homeAndCompany(FromAddressActivity.class, "StartPOIContent");
        freshTable();
        homeAndCompany(ToAddressActivity.class, "EndPOIContent");
    }

    private void homeAndCompany(Class<? extends Activity> screen, String key) {
        Activity a = open(screen);
        // The company row opens choiceDizhi with request 6 and the home row with 5, each with its
        // own hint.
        pick(a, R.id.gongsi, 6, "输入公司地址", "中央广场");
        assertEquals("中央广场", ((TextView) a.findViewById(R.id.tv_gongsi)).getText().toString());
        pick(a, R.id.rl_jia, 5, "输入家的地址", "五泉山");
        // The keyword 五泉山 finds 五泉山公园, whose full title becomes the home label.
        assertEquals("五泉山公园", ((TextView) a.findViewById(R.id.textView3)).getText().toString());
        // The company row still returns the company after home was set on the same screen.
        a.findViewById(R.id.gongsi).performClick();
        // The company row now returns at once with result code 2 and its stored place.
        assertEquals(2, shadowOf(a).getResultCode());
        assertEquals("中央广场", ((POIContent_poi) shadowOf(a).getResultIntent().getSerializableExtra(key)).getTitle());

        // Stored: next time home goes back at once.
        a = open(screen);
        assertEquals("五泉山公园", ((TextView) a.findViewById(R.id.textView3)).getText().toString());
        a.findViewById(R.id.rl_jia).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
        POIContent_poi home = (POIContent_poi) shadowOf(a).getResultIntent().getSerializableExtra(key);
        // The position stored with the pick comes back: 36.0450, 103.8200.
        assertEquals(36.0450, home.getLatitude(), 1e-9);
        assertEquals(103.8200, home.getLongitude(), 1e-9);
    }

    @Test
    public void companyWithoutPositionOpensThePicker() {
        // A named company row without a position counts as unset, as the home row does.
        YXApplication.getInstance().getDatabase().execSQL("UPDATE dizhi SET title=? WHERE IDa=111", new Object[]{"西关十字"});
        ToAddressActivity to = open(ToAddressActivity.class);
        to.findViewById(R.id.gongsi).performClick();
        ShadowActivity.IntentForResult request = shadowOf(to).getNextStartedActivityForResult();
        // The screen opens the company picker (request 6) instead of returning, and stays open.
        assertEquals(6, request.requestCode);
        assertEquals(choiceDizhi.class.getName(), request.intent.getComponent().getClassName());
        assertFalse(to.isFinishing());
    }

    @Test
    public void swipedHistoryRowIsDeletedByItsRedButton() {
        history("兰州西站", "七里河区西站东路", 36.0688, 103.7510);
        history("中山桥", "城关区滨河路中段", 36.0671, 103.8240);
        history("西关十字", "城关区中山路张掖路口", 36.0604, 103.8260);
        // Three history rows, listed in the order they were inserted.
        FromAddressActivity from = open(FromAddressActivity.class);
        ListView list = from.findViewById(R.id.lv_dizhi_from);
        // The swipe reveals a delete button as the last child of row 1, 中山桥.
        swipeLeft(list, 1);
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        View delete = row.getChildAt(row.getChildCount() - 1);
        delete.performClick();
        // The row is gone from the table too, leaving 4 of the 5 rows.
        assertEquals(0, count("中山桥"));
        // The deleted row stays gone when the box is emptied after a search.
        type(from, "兰州");
        type(from, "");
        assertEquals(List.of("兰州西站|七里河区西站东路", "西关十字|城关区中山路张掖路口"), rows(list));

        ToAddressActivity to = open(ToAddressActivity.class);
        list = to.findViewById(R.id.lv_dizhi_from);
        swipeLeft(list, 0);
        row = (ViewGroup) list.getChildAt(0);
        row.getChildAt(row.getChildCount() - 1).performClick();
        type(to, "兰州");
        type(to, "");
        // Deleting 兰州西站 on the destination screen leaves only 西关十字, and the table now has 3 rows.
        assertEquals(List.of("西关十字|城关区中山路张掖路口"), rows(list));

        // The saved-address screen deletes the same way.
        DizhiActivity dizhi = open(DizhiActivity.class);
        list = dizhi.findViewById(R.id.lv_dizhi);
        swipeLeft(list, 0);
        ViewGroup first = (ViewGroup) list.getChildAt(0);
        first.getChildAt(first.getChildCount() - 1).performClick();
        // The saved-address screen lists only the remaining history row; after its deletion the
        // list is empty.
        assertEquals(0, list.getAdapter().getCount());
        // Two rows are left, the seed home and company rows.
        assertEquals(2, count(null));
    }

    @Test
    public void swipingAPlaceAwayDeletesItsOwnRowOnly() {
        for (Class<? extends Activity> screen : List.of(FromAddressActivity.class, ToAddressActivity.class, DizhiActivity.class)) {
            freshTable();
            // Home was picked as 兰州西站 (described by its district); two saved places share the name.
            YXApplication.getInstance().getDatabase().execSQL("UPDATE dizhi SET title=?, decription=? WHERE IDa=110", new Object[]{"兰州西站", "七里河区"});
            history("兰州西站", "七里河区西站东路", 36.0688, 103.7510);
            history("兰州西站", "西站东路", 36.0688, 103.7510);
            Activity a = open(screen);
            ListView list = a.findViewById(screen == DizhiActivity.class ? R.id.lv_dizhi : R.id.lv_dizhi_from);
            swipeLeft(list, 0);
            ViewGroup row = (ViewGroup) list.getChildAt(0);
            // Deletes the first listed row, 兰州西站 described as 七里河区西站东路.
            row.getChildAt(row.getChildCount() - 1).performClick();
            if (screen != DizhiActivity.class) {
                type(a, "兰州");
                type(a, "");
            }
            // Only that one row goes: the other history row stays listed.
            assertEquals(List.of("兰州西站|西站东路"), rows(list));
            // Of the three 兰州西站 rows, home and the other history row remain.
            assertEquals(2, count("兰州西站"));
            // A fresh instance still shows home as 兰州西站, so the home row was not deleted.
            assertEquals("兰州西站", ((TextView) open(screen).findViewById(R.id.textView3)).getText().toString());
        }
    }

    @Test
    public void savedAddressesShowTheTableAndAskTheServerForTheUsersOwn() throws Exception {
        // uid 1 is the same uid that history() writes, and the server has two saved addresses for
        // it.
        StartUpTest.login(app, "13800001234", 1);
        history("兰州西站", "七里河区西站东路", 36.0688, 103.7510);
        PlatformServer server = Screen.server();
        try {
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
            setting.findViewById(R.id.rl_changyongdizhi).performClick();
            Intent intent = shadowOf(setting).getNextStartedActivity();
            DizhiActivity dizhi = Robolectric.buildActivity(DizhiActivity.class, intent).setup().get();
            assertEquals("常用地址", ((TextView) dizhi.findViewById(R.id.tv_title)).getText().toString());
            assertEquals("设置家的地址", ((TextView) dizhi.findViewById(R.id.textView3)).getText().toString());
            assertEquals("设置公司的地址", ((TextView) dizhi.findViewById(R.id.tv_)).getText().toString());
            // uid 1's two saved addresses are stored in the table and listed after its own row.
            Screen.waitFor(() -> count(null) == 5);
            assertEquals(1, count("兰州大学"));
            // The local history row is listed first, then the user's two addresses.
            List<String> listed = List.of("兰州西站|七里河区西站东路", "兰州大学|城关区天水南路222号", "西关十字|城关区中山路");
            assertEquals(listed, rows(dizhi.findViewById(R.id.lv_dizhi)));
            // Opened again, the user's addresses are neither stored nor listed twice.
            DizhiActivity again = Robolectric.buildActivity(DizhiActivity.class, intent).setup().get();
            ((Thread) ReflectionHelpers.getField(again, "loadThread")).join();
            Screen.idle();
            // Still 5 rows and the same list: addresses already stored are neither stored nor
            // listed again.
            assertEquals(5, count(null));
            assertEquals(listed, rows(again.findViewById(R.id.lv_dizhi)));
            pick(dizhi, R.id.rl_jia, 5, "输入家的地址", "中央广场");
            assertEquals("中央广场", ((TextView) dizhi.findViewById(R.id.textView3)).getText().toString());
            // The home's description shows the district of the picked place.
            assertEquals("城关区", ((TextView) dizhi.findViewById(R.id.textView4)).getText().toString());
        } finally {
            server.stop();
        }
        // Without the server, the start screen still shows the new home and the fetched address,
        // because both are in the table.
        FromAddressActivity from = open(FromAddressActivity.class);
        assertEquals("中央广场", ((TextView) from.findViewById(R.id.textView3)).getText().toString());
        assertTrue(rows(from.findViewById(R.id.lv_dizhi_from)).contains("兰州大学|城关区天水南路222号"));
    }

    /** Taps a home or company row, searches in the opened choiceDizhi and hands its pick back. */
    private static void pick(Activity a, int rowId, int request, String hint, String keyword) {
        // The row is expected to ask for a result with the given request code.
        a.findViewById(rowId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        // The real picker is built from the started intent, so it reads whatever extras the caller
        // put in.
        choiceDizhi choice = Robolectric.buildActivity(choiceDizhi.class, started.intent).setup().get();
        assertEquals(hint, ((EditText) choice.findViewById(R.id.et_from_address)).getHint().toString());
        ListView list = choice.findViewById(R.id.lv_go_address);
        type(choice, keyword);
        // Clearing the box empties this list, with no fallback rows.
        type(choice, "");
        assertEquals(0, list.getAdapter().getCount());
        type(choice, keyword);
        // The first result starts with the keyword but may extend it, as 五泉山 gives 五泉山公园.
        assertTrue(rows(list).get(0).startsWith(keyword));
        click(list, 0);
        assertTrue(choice.isFinishing());
        // The picker's code and intent are handed back to the caller's onActivityResult.
        shadowOf(a).receiveResult(started.intent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
    }

    /**
     * Each call builds a new instance, so an earlier instance's state is seen only through the
     * table.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent()).setup().get();
    }

    /**
     * setText triggers the screen's search; idle lets its reply reach the list before the next
     * step.
     */
    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.et_from_address)).setText(text);
        Screen.idle();
    }

    /** Title|description of each row the list's adapter makes. */
    private static List<String> rows(ListView list) {
        // getView with no recycled view builds a fresh row for every adapter position, whatever
        // rows the ListView has laid out.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tv_decription)).getText());
        }
        return rows;
    }

    private static void click(ListView list, int position) {
        // Lays out the children first, so performItemClick finds a view at that position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        Screen.idle();
    }

    /** A finger drawn leftwards across the row. */
    private static void swipeLeft(ListView list, int position) {
        // Idles first so the list is laid out and getChildAt returns a row.
        Screen.idle();
        View row = list.getChildAt(position);
        // Touches run along the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f;
        // x moves from 80% of the width to 40% and then 20%; for a width of 480 that is 384, 192
        // and 96.
        float x = list.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t and are 50 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x / 4, y, 0));
        // Lets the row settle with its delete button showing.
        Screen.idle();
    }

    /**
     * Depth-first: returns the first view of the type found, the view itself first, or null if
     * there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void history(String title, String description, double lat, double lng) {
        // Every call adds one more row with IDa 1 and uid 1, unlike the seed home and company rows
        // 110 and 111.
        ContentValues row = new ContentValues();
        row.put("IDa", 1);
        row.put("uid", 1);
        row.put("type", "type");
        row.put("title", title);
        row.put("decription", description);
        row.put("latitude", lat);
        row.put("longitude", lng);
        YXApplication.getInstance().getDatabase().insert("dizhi", null, row);
    }

    /** Rows of dizhi with this title, or all rows for null. */
    private static int count(String title) {
        // The cursor is closed by try-with-resources after its count is read.
        try (Cursor c = title == null
                ? YXApplication.getInstance().getDatabase().rawQuery("SELECT * FROM dizhi", null)
                : YXApplication.getInstance().getDatabase().rawQuery("SELECT * FROM dizhi WHERE title=?", new String[]{title})) {
            return c.getCount();
        }
    }
}
