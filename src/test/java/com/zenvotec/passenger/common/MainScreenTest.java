/*
 * Tests MainActivity's map screen under Robolectric: the first GPS fix becoming the start, map
 * drags, start and destination results, and taxi markers that follow their vehicles. It also
 * covers the car-type tabs, seats and plate choice, the drawer and menu, the back key,
 * pause/resume, day and night fare estimates, the fare-rules tables and the pickers. setUp starts
 * the server and moves the default time zone so local time reads 12:00, and tearDown shuts down a
 * live activity and restores the zone. Private MainActivity fields are read by reflection. Rides
 * on the platform go through post to the passenger and operator endpoints, and fares are checked
 * against the fare helper.
 */
package com.zenvotec.passenger.common;

import static com.zenvotec.passenger.Screen.post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.bigkoo.pickerview.SingleOptionsPickerView;
import com.bigkoo.pickerview.lib.WheelView;
import com.zenvotec.passenger.Screen;
import com.zenvotec.passenger.common.activity.BreakRecordListActivity;
import com.zenvotec.passenger.common.activity.FromAddressActivity;
import com.zenvotec.passenger.common.activity.HistoryOrderListActivity;
import com.zenvotec.passenger.common.activity.InputPhoneNumberActivity;
import com.zenvotec.passenger.common.activity.MainActivity;
import com.zenvotec.passenger.common.activity.PersonalCenterActivity;
import com.zenvotec.passenger.common.activity.SettingActivity;
import com.zenvotec.passenger.common.activity.ValuationRulesActivity;
import com.zenvotec.passenger.common.bean.POIContent_poi;
import com.zenvotec.passenger.common.bean.TaxiInfo;
import com.zenvotec.passenger.common.util.DensityUtil;
import com.zenvotec.passenger.common.view.ChartTableView;
import com.zenvotec.passenger.gansu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The main map screen (MainActivity) against the stand-in server, as a passenger uses it; its fare
 * rules screen and the single-wheel picker.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Points are {latitude, longitude}; open, destination, drag and ride all read index 0 as
     * latitude and index 1 as longitude.
     */
    static final double[] SQUARE = {36.0565, 103.8430};   // 东方红广场
    static final double[] GANNAN = {36.0575, 103.8365};   // 甘南路
    static final double[] AIRPORT = {36.5157, 103.6206};  // 中川机场

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The JVM default zone when the test instance is made; clockAt replaces the default, and
     * tearDown puts this one back.
     */
    final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by open or by a test that builds MainActivity itself; it stays null when a test never
     * builds it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        Screen.server();
        // Day prices, whatever the hour of the run; the time and night tests set their own.
        clockAt(12, 0);
    }

    @After
    public void tearDown() {
        // Only a built activity that is not yet destroyed is paused, stopped and destroyed.
        if (controller != null && !main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        TimeZone.setDefault(zone);
    }

    @Test
    public void firstFixBecomesTheStartDraggingMovesItAndTheLocationButtonBringsItBack() {
        // The first fix at SQUARE becomes the start: it fills the static city and district,
        // centres the marker there and raises no dialog.
        open(SQUARE);
        assertEquals("兰州市", MainActivity.city);
        assertEquals("城关区", MainActivity.district);
        assertAt(SQUARE, centre());
        assertNull(ShadowDialog.getLatestDialog());

        drag(GANNAN);
        assertAt(GANNAN, centre());
        // The location button moves the centre and the start text back to the device's fix.
        main.findViewById(R.id.btn_location).performClick();
        Screen.waitFor(() -> text(R.id.et_go_now1).equals("东方红广场"));
        assertAt(SQUARE, centre());
    }

    @Test
    public void startAndDestinationComeBackFromTheirScreens() {
        open(SQUARE);
        main.findViewById(R.id.et_go_now1).performClick();
        // The start field opens FromAddressActivity with request code 1, and its StartPOIContent
        // result moves the start and the centre marker there.
        ShadowActivity.IntentForResult from = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FromAddressActivity.class.getName(), from.intent.getComponent().getClassName());
        assertEquals(1, from.requestCode);
        shadowOf(main).receiveResult(from.intent, 3, new Intent().putExtra("StartPOIContent",
                new POIContent_poi(1, 1, "type", "兰州火车站", "火车站东路", 36.0336, 103.8467)));
        Screen.waitFor(() -> text(R.id.et_go_now1).equals("兰州火车站"));
        assertAt(new double[] {36.0336, 103.8467}, centre());
        // Send stays hidden until a destination is set. After one is set, send, the option row and
        // the return-style left button show, and a distance is estimated.
        assertEquals(View.GONE, main.findViewById(R.id.btn_send).getVisibility());

        destination("中川机场", AIRPORT);
        assertEquals("中川机场", text(R.id.et_go_now));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_send).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.wangyue_option).getVisibility());
        assertEquals(R.drawable.reture, shadowOf(main.findViewById(R.id.btn_main_left).getBackground())
                .getCreatedFromResId());
        assertFalse(text(R.id.predict_mile).isEmpty());

        // Without a position the place is refused.
        main.findViewById(R.id.et_go_now).performClick();
        // A POI at 0,0 counts as having no position: it is refused with a toast and the earlier
        // destination stays.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 1,
                new Intent().putExtra("EndPOIContent", new POIContent_poi(1, 1, "type", "无名", "", 0, 0)));
        assertEquals("该poi没有位置信息！", ShadowToast.getTextOfLatestToast());
        assertEquals("中川机场", text(R.id.et_go_now));
    }

    @Test
    public void aDestinationNeedsAStartFirst() {
        // The activity is built without a last known location, so no start exists and the
        // destination is refused.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.et_go_now).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 2, new Intent()
                .putExtra("EndPOIContent", new POIContent_poi(1, 1, "type", "中川机场", "", AIRPORT[0], AIRPORT[1])));
        assertEquals("请先设置出发地点", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.btn_send).getVisibility());
    }

    @Test
    public void taxisNearbyComeEveryFiveSecondsAndFollowTheirVehicles() throws Exception {
        open(SQUARE);
        main.findViewById(R.id.btn_location).performClick();
        // Markers arrive after the location button, and taxis() reads them from the private
        // taxiMarkers.
        Screen.waitFor(() -> taxis().size() > 0);
        // The one farthest from 甘南路, where it is sent.
        Marker taxi = null;
        // Keeps whichever marker is farther at each step, so after the loop taxi is the one
        // farthest from GANNAN.
        for (Marker m : taxis()) {
            taxi = taxi == null || distance(m.getPosition(), GANNAN) > distance(taxi.getPosition(), GANNAN) ? m : taxi;
        }
        long vid = ((TaxiInfo) taxi.getObject()).getVid();
        LatLng was = taxi.getPosition();
        float angle = taxi.getRotateAngle();
        // The marker's rotation is 360 minus the vehicle's direction, so a direction of 90 gives
        // 270.
        assertEquals(360 - ((TaxiInfo) taxi.getObject()).getDir(), angle, 0);

        // The vehicle takes a short ride and comes free at 甘南路: the next round slides it there.
        ride("13900004444", register("13900004444"), SQUARE, GANNAN, vid, 0);
        // The same Marker object is awaited and checked to still be in the set, so the screen
        // moves existing markers instead of replacing them; its angle changes too.
        Marker moved = taxi;
        Screen.waitFor(() -> distance(moved.getPosition(), GANNAN) < distance(was, GANNAN));
        assertNotEquals(angle, taxi.getRotateAngle(), 0);
        assertTrue(taxis().contains(taxi));

        // The taxi tab asks for taxis only: the cars' markers go, the taxis' come.
        main.findViewById(R.id.btn_chuzuche).performClick();
        // After the taxi tab, the set must drop the followed car's marker and fill again, and
        // every vehicle left has a vid from 1 to 3.
        Screen.waitFor(() -> !taxis().contains(moved) && taxis().size() > 0);
        for (Marker m : taxis()) {
            long v = ((TaxiInfo) m.getObject()).getVid();
            assertTrue(v >= 1 && v <= 3);
        }
    }

    @Test
    public void carTypeTabsSeatsTipAndOptions() {
        open(SQUARE);
        destination("中川机场", AIRPORT);
        // The estimate before any tab change; the wait below ends when the seven-seat estimate
        // replaces it.
        String car = text(R.id.predict_money);
        View seats = main.findViewById(R.id.ll_more_select);
        assertEquals(View.GONE, seats.getVisibility());
        // The drop-down toggles the seat row between GONE and VISIBLE.
        main.findViewById(R.id.ll_drop_down).performClick();
        assertEquals(View.VISIBLE, seats.getVisibility());
        main.findViewById(R.id.ll_drop_down).performClick();
        assertEquals(View.GONE, seats.getVisibility());

        main.findViewById(R.id.ll_business_7seat).performClick();
        Screen.waitFor(() -> !text(R.id.predict_money).equals(car));
        assertTrue(main.findViewById(R.id.ll_business_7seat).isSelected());
        assertFalse(main.findViewById(R.id.ll_economic_5seat).isSelected());
        // Seven-seat rates are a start price of 20 and 3.2 per km both up to and beyond 15 km.
        assertEquals(fare(20, 3.2, 3.2, km()), text(R.id.predict_money));

        main.findViewById(R.id.btn_xiao_fei_10).performClick();
        // The +10 tip is kept in the private bonus field.
        assertEquals(10, (int) ReflectionHelpers.getField(main, "bonus"));

        // The taxi tab shows a meter fare, hides the seat drop-down and makes the rules icon
        // INVISIBLE.
        main.findViewById(R.id.btn_chuzuche).performClick();
        assertTrue(main.findViewById(R.id.btn_chuzuche).isSelected());
        assertEquals("打表计费", text(R.id.predict_money));
        assertEquals(View.GONE, main.findViewById(R.id.ll_drop_down).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.img_valuation).getVisibility());

        // The assigned-car tab shows the plate search, hides the time choice and empties the
        // estimate until a car is picked.
        main.findViewById(R.id.btn_zhipaiyongche).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_search_car).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_time_selected).getVisibility());
        assertEquals("", text(R.id.predict_money));

        // Going back to the first tab hides the search, and the estimate is worked out again.
        main.findViewById(R.id.btn_zhuanche).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.rl_search_car).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_valuation).getVisibility());
        Screen.waitFor(() -> text(R.id.predict_money).equals(fare(20, 3.2, 3.2, km())));
    }

    @Test
    public void vehicleByPlateFixesCarAndSeatType() {
        open(SQUARE);
        destination("中川机场", AIRPORT);
        main.findViewById(R.id.btn_zhipaiyongche).performClick();
        ListView list = main.findViewById(R.id.lv_search_car_result);
        // The fragment "D" matches four vehicles.
        search("D");
        assertEquals(4, list.getAdapter().getCount());
        // A second search shows its own rows, and a tap takes the row shown.
        search("7788");
        assertEquals(1, list.getAdapter().getCount());
        // Picking the plate selects seven seats and makes economy unclickable, so the vehicle
        // decides the seat and the fare.
        shadowOf(list).performItemClick(0);
        assertEquals("甘A·D7788", text(R.id.tv_selected_car));
        assertTrue(main.findViewById(R.id.ll_business_7seat).isSelected());
        assertFalse(main.findViewById(R.id.ll_economic_5seat).isClickable());
        Screen.waitFor(() -> text(R.id.predict_money).equals(fare(20, 3.2, 3.2, km())));

        // Clearing the selected car hides its row.
        main.findViewById(R.id.img_clear_selected_car).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.rl_seleted_car).getVisibility());
        // A taxi has no seat choice and is charged by its meter.
        search("T1234");
        shadowOf(list).performItemClick(0);
        assertEquals(View.GONE, main.findViewById(R.id.ll_drop_down).getVisibility());
        Screen.waitFor(() -> text(R.id.predict_money).equals("打表计费"));
        // A plate with no match ends the search on the toast rather than on a new adapter.
        search("zzz");
        assertEquals("未查到相关车辆信息！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leftButtonOpensTheDrawerWithThePassengerAndItsRows() throws Exception {
        open(SQUARE);
        main.findViewById(R.id.btn_main_left).performClick();
        // With no login, the left button goes to phone entry.
        assertEquals(InputPhoneNumberActivity.class.getName(), next().getComponent().getClassName());

        long uid = register("13900002222");
        // A name and gender 1 are stored on the server; the drawer must show that gender as 女
        // along with the stored phone.
        post("/vn-taxi-api/call/updatePassengerInfo.do",
                new JSONObject().put("passengerId", uid).put("name", "张兰").put("gender", 1));
        // The pause/resume cycle runs the screen's resume path after StartUpTest.login has stored
        // the login, before the next tap.
        StartUpTest.login(app, "13900002222", uid);
        controller.pause().resume();
        main.findViewById(R.id.btn_main_left).performClick();
        Screen.waitFor(() -> text(R.id.tv_personal_name).equals("张兰"));
        assertTrue(drawerOpen());
        assertEquals("女", text(R.id.tv_personal_gender));
        assertEquals("13900002222", text(R.id.tv_personal_phone));

        // Rows and screens are paired by index: each row must start the screen at the same index.
        Class<?>[] screens = {PersonalCenterActivity.class, HistoryOrderListActivity.class,
                BreakRecordListActivity.class, SettingActivity.class};
        int[] rows = {R.id.ll_personal_info, R.id.ll_my_trip, R.id.ll_break_record, R.id.ll_setting};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        main.findViewById(R.id.ll_privacy_policy).performClick();
        assertTrue(Screen.text().contains("隐私政策"));
    }

    @Test
    public void menuDialsCustomerService() {
        open(SQUARE);
        main.findViewById(R.id.btn_more).performClick();
        assertEquals(InputPhoneNumberActivity.class.getName(), next().getComponent().getClassName());

        StartUpTest.login(app, "13900003333", 999);
        // CALL_PHONE is granted so that confirming can end in an ACTION_CALL intent.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        controller.pause().resume();
        main.findViewById(R.id.btn_menu).performClick();
        Screen.idle();
        // The menu is the last window. The label's parent row is clicked, as the row holds the
        // click.
        View item = find(Screen.windows().get(Screen.windows().size() - 1), "客服电话");
        ((View) item.getParent()).performClick();
        Screen.idle();
        assertTrue(Screen.text().contains("4000000000"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }

    @Test
    public void backClosesTheDrawerThenClearsTheDestinationThenExitsOnASecondPress() {
        StartUpTest.login(app, "13900003333", 999);
        open(SQUARE);
        main.findViewById(R.id.btn_main_left).performClick();
        assertTrue(drawerOpen());
        // With the drawer open, the first back only closes it.
        back();
        assertFalse(drawerOpen());

        destination("中川机场", AIRPORT);
        // A seven-seat, later-time request is set up for the back press to undo; at 12:00, index 2
        // of the day wheel is 明天.
        main.findViewById(R.id.ll_drop_down).performClick();
        main.findViewById(R.id.ll_business_7seat).performClick();
        main.findViewById(R.id.ll_time_selected).performClick();
        settle();
        spin(wheels().get(0), 2);
        confirm();
        // With a destination, back clears it, hides send and resets seat, time and callType to
        // economy, now and 0.
        back();
        assertEquals("", text(R.id.et_go_now));
        assertEquals(View.GONE, main.findViewById(R.id.btn_send).getVisibility());
        assertTrue(main.findViewById(R.id.ll_economic_5seat).isSelected());
        assertEquals("现在", text(R.id.tv_need_car_time));
        assertEquals(0, (int) ReflectionHelpers.getField(main, "callType"));
        // The seat shown is the seat asked for: the next estimate is the economy fare.
        destination("中川机场", AIRPORT);
        Screen.waitFor(() -> text(R.id.predict_money).equals(fare(12, 1.8, 2.6, km())));

        // With a destination set, the left button acts as return and clears it, as back did.
        main.findViewById(R.id.btn_main_left).performClick();
        assertEquals("", text(R.id.et_go_now));
        back();
        // With nothing left to undo, the first back only warns and the second finishes the
        // activity.
        assertEquals("再按一次程序将退出程序！", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pauseEmptiesTheEstimateAndTheMapAndResumeBringsThemBack() {
        open(SQUARE);
        main.findViewById(R.id.btn_location).performClick();
        destination("中川机场", AIRPORT);
        Screen.waitFor(() -> taxis().size() > 0);
        String money = text(R.id.predict_money);
        // Pausing empties the estimate and the markers, and resuming must bring back the same
        // estimate and markers.
        controller.pause();
        assertEquals("", text(R.id.predict_money));
        assertEquals(0, taxis().size());
        controller.resume();
        Screen.waitFor(() -> text(R.id.predict_money).equals(money) && taxis().size() > 0);
    }

    @Test
    public void fareEstimateFollowsTheRulesDayAndNightAndThePlatformChargesTheSame() throws Exception {
        clockAt(12, 0);
        open(SQUARE);
        destination("中川机场", AIRPORT);
        // The estimated distance is reused for the platform ride, so the amount the server charges
        // for the same km must equal the shown text as String.valueOf of a double.
        double km = km();
        assertEquals(fare(12, 1.8, 2.6, km), text(R.id.predict_money));
        long uid = register("13900005555");
        JSONObject order = ride("13900005555", uid, SQUARE, GANNAN, 6, km);
        assertEquals(text(R.id.predict_money), String.valueOf(order.getDouble("amount")));

        // From 23:00 the night prices apply, to the estimate and to the ride.
        clockAt(23, 30);
        // Picking economy again after moving the clock to 23:30 makes the screen estimate again,
        // now at night rates of 14 to start, then 2.2 and 3.0 per km.
        main.findViewById(R.id.ll_drop_down).performClick();
        main.findViewById(R.id.ll_economic_5seat).performClick();
        Screen.waitFor(() -> text(R.id.predict_money).equals(fare(14, 2.2, 3.0, km)));
        order = ride("13900005555", uid, SQUARE, GANNAN, 6, km);
        assertEquals(text(R.id.predict_money), String.valueOf(order.getDouble("amount")));
    }

    @Test
    public void fareRulesScreenDrawsTheLoadedRulesInItsTwoTables() throws Exception {
        open(SQUARE);
        destination("中川机场", AIRPORT);
        main.findViewById(R.id.img_valuation).performClick();
        Activity rules = Robolectric.buildActivity(ValuationRulesActivity.class, next()).setup().get();
        Screen.idle();
        // A header and a row per rule: start price and two per-km ranges; one per-minute range.
        int row = DensityUtil.dip2px(rules, 36);
        assertEquals(5 * row, rules.findViewById(R.id.table_mileage_stable).getHeight());
        assertEquals(3 * row, rules.findViewById(R.id.table_mileage_average).getHeight());
        assertEquals(Arrays.asList(15, 30), ReflectionHelpers.getField(
                rules.findViewById(R.id.table_mileage_stable), "rangeUpperBounds"));
        rules.findViewById(R.id.btn_main_back).performClick();
        assertTrue(rules.isFinishing());

        // On the assigned-car tab with no car picked, the rules icon gives a toast instead of
        // opening the screen.
        main.findViewById(R.id.btn_zhipaiyongche).performClick();
        main.findViewById(R.id.img_valuation).performClick();
        assertEquals("请先选择车辆", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fareTableMadeInCodeTakesTheHeightOfLaterDataAndDraws() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The table is built in code and laid out before it has data; setData after that first
        // layout must bring it to five rows.
        ChartTableView table = new ChartTableView(activity);
        activity.setContentView(table);
        settle();
        table.setData(1, List.of(3), List.of(12.0), List.of(14.0), List.of(15, 30), List.of(1.8, 2.6), List.of(2.2, 3.0));
        settle();
        assertEquals(5 * DensityUtil.dip2px(activity, 36), table.getHeight());
        // The bitmap takes the table's laid-out size, so the table needs a non-zero width and
        // height, which Bitmap.createBitmap requires.
        table.draw(new Canvas(Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void rideTimeIsNowTodayOrTomorrowInTenMinuteSteps() {
        // At 14:05, today's hours start at 14 and its minutes offer 30, 40 and 50; index 1 gives
        // 14:40.
        clockAt(14, 5);
        open(SQUARE);
        main.findViewById(R.id.ll_time_selected).performClick();
        settle();
        List<WheelView> wheels = wheels();
        assertArrayEquals(new String[] {"现在", "今天", "明天"}, wheels.get(0).getDisplayedValues());
        spin(wheels.get(0), 1);
        assertEquals("14点", wheels.get(1).getDisplayedValues()[0]);
        assertArrayEquals(new String[] {"30分", "40分", "50分"}, wheels.get(2).getDisplayedValues());
        spin(wheels.get(2), 1);
        confirm();
        assertEquals("今天 14:40", text(R.id.tv_need_car_time));
        // The "sp" preferences keep the full date and time; day(0) formats the date in the shifted
        // zone, so it matches the screen's today.
        assertEquals(day(0) + " 14:40", main.getSharedPreferences("sp", Context.MODE_PRIVATE).getString("time", ""));

        // In the day's last hour only tomorrow is left.
        clockAt(23, 35);
        // At 23:35 the day wheel drops today; hour index 8 with the first minute gives 08:00
        // tomorrow.
        main.findViewById(R.id.ll_time_selected).performClick();
        settle();
        wheels = wheels();
        assertArrayEquals(new String[] {"现在", "明天"}, wheels.get(0).getDisplayedValues());
        spin(wheels.get(0), 1);
        spin(wheels.get(1), 8);
        confirm();
        assertEquals("明天 08:00", text(R.id.tv_need_car_time));
        assertEquals(day(1) + " 08:00", main.getSharedPreferences("sp", Context.MODE_PRIVATE).getString("time", ""));

        // Confirming with the day wheel at its start chooses now.
        main.findViewById(R.id.ll_time_selected).performClick();
        settle();
        confirm();
        assertEquals("现在", text(R.id.tv_need_car_time));
    }

    @Test
    public void singleWheelPickerShowsItsItemsAndReportsTheChosenIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SingleOptionsPickerView<String> picker = new SingleOptionsPickerView<>(activity);
        // A one-element array lets the listener lambda store the index; -1 means no call yet.
        int[] chosen = {-1};
        picker.setOnoptionsSingleSelectListener(index -> chosen[0] = index);
        picker.setTitle("选择城市");
        picker.setData(new ArrayList<>(Arrays.asList("兰州", "天水", "酒泉")));
        picker.show();
        settle();
        WheelView wheel = (WheelView) picker.findViewById(R.id.options);
        assertArrayEquals(new String[] {"兰州", "天水", "酒泉"}, wheel.getDisplayedValues());
        assertEquals("选择城市", ((TextView) picker.findViewById(R.id.tvTitle)).getText().toString());
        spin(wheel, 2);
        picker.findViewById(R.id.btnSubmit).performClick();
        assertEquals(2, chosen[0]);
        // Submit reports the wheel's index and closes the picker.
        assertFalse(picker.isShowing());
    }

    // ---- helpers ----

    /** Sets the zone so that the local time now reads hh:mm. */
    static void clockAt(int hour, int minute) {
        // now is minutes into the UTC day, and offset is the minutes to add, forced into 0..1439
        // and then folded into -720..720. At 10:00 UTC (600), asking for 12:00 gives 120, a +2 h
        // zone; asking for 23:30 (1410) gives 810, folded to -630. The shifted date can differ
        // from UTC's.
        long now = System.currentTimeMillis() / 60000 % 1440;
        long offset = ((hour * 60 + minute - now) % 1440 + 1440) % 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 720 ? offset - 1440 : offset) * 60000, "test"));
    }

    static String day(int plus) {
        // The current date plus whole days, formatted yyyy-MM-dd in the default zone, so it
        // follows clockAt.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + plus * 86400000L));
    }

    static void settle() {
        // Advances the main looper's clock by 100 ms and runs what became due, such as posted
        // layout and picker work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Turns the wheel a pixel at a time, as a finger would, until it stops at index. */
    static void spin(WheelView wheel, int index) {
        // A negative dy is taken to raise the value and a positive one to lower it; 5000 steps cap
        // the loop, and the assertion fails if the index is never reached.
        for (int i = 0; i < 5000 && wheel.getValue() != index; i++) {
            wheel.scrollBy(0, wheel.getValue() < index ? -1 : 1);
        }
        assertEquals(index, wheel.getValue());
    }

    /**
     * Only shown wheels of main's window are collected, in depth-first tree order.
     */
    List<WheelView> wheels() {
        List<WheelView> wheels = new ArrayList<>();
        collect(main.getWindow().getDecorView(), wheels);
        return wheels;
    }

    static void collect(View v, List<WheelView> wheels) {
        // isShown leaves out wheels that are hidden themselves or inside hidden parents.
        if (v instanceof WheelView && v.isShown()) {
            wheels.add((WheelView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), wheels);
        }
    }

    void confirm() {
        // Searches main's own window only, so the confirm label must be a view there.
        find(main.getWindow().getDecorView(), "确定").performClick();
        Screen.idle();
    }

    /** Opens the screen with the device at p and waits for the start address. */
    void open(double[] p) {
        // The fix is set as the last known GPS location before the activity is built, so setup
        // sees it. The wait expects the start text for SQUARE, the point every caller passes.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(p[0]);
        fix.setLongitude(p[1]);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Screen.waitFor(() -> text(R.id.et_go_now1).equals("东方红广场"));
    }

    void destination(String title, double[] p) {
        main.findViewById(R.id.et_go_now).performClick();
        // Answers the destination field's queued start with result code 3 and an EndPOIContent,
        // then waits until both distance and fare show.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 3, new Intent()
                .putExtra("EndPOIContent", new POIContent_poi(1, 1, "type", title, "", p[0], p[1])));
        Screen.waitFor(() -> !text(R.id.predict_mile).isEmpty() && !text(R.id.predict_money).isEmpty());
    }

    /** Drags the map so that its centre lands on p (the camera is at zoom 15 after the first fix). */
    void drag(double[] p) {
        // At zoom 15, Web Mercator spans 256·2^15 = 8,388,608 px. From the square to GANNAN, Δlon
        // −0.0065° gives dx ≈ 0.0065/360·8388608 ≈ 151 px, and Δlat +0.001° gives dy ≈ 29 px. The
        // finger moves by these amounts in two halves, all with one timestamp.
        View map = main.findViewById(R.id.map);
        LatLng c = ((MapView) map).getMap().getCameraPosition().target;
        double world = 256 * Math.pow(2, 15);
        float dx = (float) ((c.longitude - p[1]) / 360 * world);
        float dy = (float) ((mercator(p[0]) - mercator(c.latitude)) / (2 * Math.PI) * world);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        Screen.waitFor(() -> text(R.id.et_go_now1).equals("甘南路"));
    }

    void search(String plate) {
        ((TextView) main.findViewById(R.id.et_search_input)).setText(plate);
        ListView list = main.findViewById(R.id.lv_search_car_result);
        // The old adapter is kept, so the wait ends when the search installs a new one or when any
        // toast has been shown, as for a plate with no match.
        Object before = list.getAdapter();
        main.findViewById(R.id.btn_search_car).performClick();
        Screen.waitFor(() -> list.getAdapter() != before || ShadowToast.shownToastCount() > 0);
    }

    /** Draws frames for a second, as the screen would, so that the drawer's slide runs to its end. */
    boolean drawerOpen() {
        // Ten frames 100 ms apart give the drawer a second of drawing; the answer is read from the
        // private drawerLayout at the START edge.
        View decor = main.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) {
            decor.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return ReflectionHelpers.<DrawerLayout>getField(main, "drawerLayout").isDrawerOpen(Gravity.START);
    }

    void back() {
        // Calls onKeyDown directly with a back key-down, then idles so that toasts and finishing
        // take effect.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screen.idle();
    }

    Intent next() {
        // Consumes the queued start; the non-null check makes a missing start fail here.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    double km() {
        // Parses the shown distance as km, so the mileage field must hold a bare number.
        return Double.parseDouble(text(R.id.predict_mile));
    }

    LatLng centre() {
        return ReflectionHelpers.<Marker>getField(main, "centerMarker").getPosition();
    }

    Set<Marker> taxis() {
        // An empty set stands in while the field is still null, before any markers arrive.
        Set<Marker> markers = ReflectionHelpers.getField(main, "taxiMarkers");
        return markers == null ? new HashSet<>() : markers;
    }

    /** A 专车 fare: the start price for 3 km, then a price per km up to 15 km and one beyond. */
    static String fare(double start, double upTo15, double beyond, double km) {
        // The start price covers 3 km. For 20 km at day economy rates: 12 + 12·1.8 + 5·2.6 = 46.6.
        // The fee is rounded to one decimal and printed with String.valueOf so it can be compared
        // with the shown text character by character.
        double fee = start + (Math.min(km, 15) - 3) * upTo15 + Math.max(0, km - 15) * beyond;
        return String.valueOf(Math.round(fee * 10) / 10.0);
    }

    static View find(View v, String text) {
        // Depth-first: the first TextView whose whole text equals the label is returned and the
        // search stops there; null if none matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        View found = null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    static void assertAt(double[] p, LatLng at) {
        // A tolerance of 1e-4 degrees is about 11 m of latitude.
        assertEquals(p[0], at.latitude, 1e-4);
        assertEquals(p[1], at.longitude, 1e-4);
    }

    static double distance(LatLng a, double[] p) {
        // Plain distance in degrees, used only to compare which point is nearer.
        return Math.hypot(a.latitude - p[0], a.longitude - p[1]);
    }

    static double mercator(double lat) {
        // Mercator y in radians, ln tan(π/4 + φ/2), as the drag offset needs.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    // ---- the stand-in server, as the platform's other parties use it ----


    /** A passenger signed up with the SMS code the gateway sent. */
    static long register(String tel) throws Exception {
        // The first post asks for an SMS code, the operator endpoint returns it, and the second
        // post registers with it and returns the uid.
        String api = "/vn-taxi-api/call/register.do";
        post(api, new JSONObject().put("tel", tel));
        String code = post("/operator/smsCode", new JSONObject().put("tel", tel)).getString("code");
        return post(api, new JSONObject().put("tel", tel).put("code", code)).getLong("uid");
    }

    /** An immediate 专车 ride from a to b by the vehicle vid, taken, started and finished; the order. */
    static JSONObject ride(String tel, long uid, double[] a, double[] b, long vid, double km) throws Exception {
        // Coordinates are sent as strings of degrees times 10^6, truncated to an int. km goes in
        // as the forecast distance, which the fare test matches against the charged amount.
        JSONObject call = new JSONObject().put("uid", uid).put("tel", tel).put("callType", 0)
                .put("carType", 0).put("seatType", 0).put("forecastKilometre", km)
                .put("startLat", "" + (int) (a[0] * 1e6)).put("startLon", "" + (int) (a[1] * 1e6))
                .put("endLat", "" + (int) (b[0] * 1e6)).put("endLon", "" + (int) (b[1] * 1e6));
        long order = post("/vn-taxi-api/call/callInfo.do", call).getLong("orderId");
        // take, start and finish are sent in that order with the same vehicle; the order info read
        // afterwards carries the charged amount.
        for (String action : new String[] {"take", "start", "finish"}) {
            post("/operator/driver", new JSONObject().put("orderId", order).put("action", action).put("vid", vid));
        }
        return post("/vn-taxi-api/call/getOrderInfo.do", new JSONObject().put("orderId", order));
    }
}
