/*
 * Robolectric tests drive the passenger ride flow through Screen.post calls. Each test places an
 * order with order(), moves it along with driver() operator actions, and checks the screens,
 * toasts, started intents, server order state and local orderinfo rows that follow. Robolectric
 * only records the intents an activity starts, so the tests build each next activity themselves
 * from the recorded intent. push() simulates the push library by broadcasting an operator reply's
 * extra. reset() runs before every test and clears the static flags that activities and the speech
 * stub keep between runs.
 */
package com.zenvotec.passenger.common;

import static com.zenvotec.passenger.Screen.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.iflytek.cloud.SpeechSynthesizer;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zenvotec.passenger.Screen;
import com.zenvotec.passenger.common.activity.ComplainActivity;
import com.zenvotec.passenger.common.activity.MainActivity;
import com.zenvotec.passenger.common.activity.NaviCustomActivity;
import com.zenvotec.passenger.common.activity.NotReceivePassengerActivity;
import com.zenvotec.passenger.common.activity.OrderInfoActivity;
import com.zenvotec.passenger.common.activity.SharePositionActivity;
import com.zenvotec.passenger.common.activity.WaitCarActivity;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.bean.POIContent_poi;
import com.zenvotec.passenger.common.util.SettingUtils;
import com.zenvotec.passenger.gansu.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.jpush.android.api.JPushInterface;

/** The ride: the waiting screen, boarding, navigation, sharing the position, and the pushes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideTest {
    // The passenger stands at 正宁路夜市 and rides to 兰州火车站.
    private static final double LAT = 36.0590, LON = 103.8340, END_LAT = 36.0336, END_LON = 103.8467;
    /**
     * Each test's permissions, broadcasts and recorded intents go through this instance; the
     * static helpers fetch the application again because they have no instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Running reset() before each test keeps static state left by one test from leaking into
        // the next.
        reset();
    }

    /**
     * Shared by the tests as a full reset: it calls Screen.server(), clears the static activity
     * flags, empties the speech stub's last text so later assertions see only new speech, and
     * accepts the policy through StartUpTest.agreePolicy.
     */
    static void reset() {
        Screen.server();
        MainActivity.orderWaitingTracker = null;
        WaitCarActivity.resumed = false;
        NaviCustomActivity.isActive = false;
        SpeechSynthesizer.lastText = null;
        StartUpTest.agreePolicy(RuntimeEnvironment.getApplication());
    }

    /**
     * Covers the waiting screen: the driver card, the camera on the car, the masked call dialog,
     * and a two-step cancel that ends with server state 39.
     */
    @Test
    public void waitingScreenShowsTheDriverComingAndCancels() throws Exception {
        long id = order("13900000201", 1, 0);
        // driver() returns the operator reply, and msg() unwraps the push message inside it; the
        // driverName, lpn, driverNo, vid and tel fields checked below come from that message.
        JSONObject driver = msg(driver(id, "take"));
        WaitCarActivity w = waitScreen("13900000201");
        // The driver-distance text arrives asynchronously, so the test polls for it before reading
        // the screen texts.
        Screen.waitFor(() -> Screen.text().contains("司机距您"));
        click("司机资质");
        Screen.writePng(new File("target/screens/wait-car.png"));
        List<String> texts = Screen.texts();
        assertTrue(texts.containsAll(List.of("等待司机", driver.getString("driverName"), driver.getString("lpn"),
                "出租车", "工号：" + driver.getString("driverNo"))));
        LatLng camera = ((MapView) w.findViewById(R.id.map)).getMap().getCameraPosition().target;
        JSONObject car = post("/vn-taxi-api/call/getVehPosition.do", new JSONObject().put("vid", driver.getLong("vid")));
        // The server gives lat as an integer in millionths of a degree, so 36059000 / 1e6 =
        // 36.059; the camera must lie within 2e-3 degrees of it.
        assertEquals(car.getInt("lat") / 1e6, camera.latitude, 2e-3);

        click("电话");
        // The phone tap asks for CALL_PHONE with request code 1003. The test grants it and calls
        // the result callback by hand, because Robolectric does not answer permission requests
        // itself.
        assertEquals(1003, shadowOf(w).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        w.onRequestPermissionsResult(1003, new String[] {Manifest.permission.CALL_PHONE}, new int[] {0});
        Screen.idle();
        String tel = driver.getString("tel");
        // The dialog masks the number: the first three digits, four asterisks, then the digits
        // from index 7 on. For example, 13912345678 is shown as 139****5678.
        assertTrue(Screen.texts().contains(tel.substring(0, 3) + "****" + tel.substring(7)));
        click("呼叫");
        assertEquals("tel:" + tel, shadowOf(w).getNextStartedActivity().getDataString());

        click("取消订单");
        assertTrue(Screen.text().contains("司机正在火速赶来，请耐心等待！"));
        // The first tap only opens a confirmation. click() searches the topmost window first, so
        // this second tap hits the button inside that confirmation.
        click("取消订单");
        Screen.waitFor(() -> "取消订单成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(39, state(id));
        // The screen finishes on a delay, so the main looper clock is moved 500 ms before
        // isFinishing is checked.
        later(500);
        assertTrue(w.isFinishing());
    }

    @Test
    public void cancelWithTheServerGoneHidesTheSpinner() throws Exception {
        driver(order("13900000204", 1, 0), "take");
        View spinner = waitScreen("13900000204").findViewById(R.id.progressBar);
        // Stopping the server makes the cancel request fail; the test passes only if that failure
        // path sets the progress bar to GONE.
        Screen.server().stop();
        click("取消订单");
        click("取消订单");
        Screen.waitFor(() -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void arrivedPushThenBoardingNavigationAndSharing() throws Exception {
        long id = order("13900000202", 1, 0);
        JSONObject driver = msg(driver(id, "take"));
        waitScreen("13900000202");
        // The arrive push is delivered as received, not opened. The app answers by starting an
        // activity with FromWhere set to GetInCar.
        push(driver(id, "arrive"), false);
        Intent getIn = shadowOf(app).getNextStartedActivity();
        assertEquals("GetInCar", getIn.getStringExtra("FromWhere"));
        WaitCarActivity w = Robolectric.buildActivity(WaitCarActivity.class, getIn).setup().get();
        Screen.idle();
        assertTrue(Screen.texts().containsAll(List.of("订单执行中", "紧急求助", "未上车", "确认上车")));
        Screen.writePng(new File("target/screens/wait-car-arrived.png"));

        // The driver's position poll may move the camera again, so each move is kept.
        List<LatLng> moves = new ArrayList<>();
        ((MapView) w.findViewById(R.id.map)).getMap().setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            public void onCameraChange(CameraPosition position) { }
            public void onCameraChangeFinish(CameraPosition position) { moves.add(position.target); }
        });
        click("确认上车");
        assertTrue(Screen.texts().containsAll(List.of("订单执行中", "导航", "更多")));
        // After boarding, the camera must at some point centre on the trip midpoint: (36.0590 +
        // 36.0336) / 2 = 36.0463 and (103.8340 + 103.8467) / 2 = 103.84035, each within 1e-4. The
        // move list is printed if this fails.
        assertTrue(moves.toString(), moves.stream().anyMatch(camera -> Math.abs((LAT + END_LAT) / 2 - camera.latitude) < 1e-4
                && Math.abs((LON + END_LON) / 2 - camera.longitude) < 1e-4));
        Screen.writePng(new File("target/screens/wait-car-boarded.png"));

        click("导航");
        Intent naviIntent = shadowOf(w).getNextStartedActivity();
        // The controller is kept so this activity can later be paused, resumed and destroyed.
        ActivityController<NaviCustomActivity> navi = Robolectric.buildActivity(NaviCustomActivity.class, naviIntent).setup();
        Screen.idle();
        assertTrue(SpeechSynthesizer.lastText, SpeechSynthesizer.lastText.startsWith("开始导航，全程"));
        // A message without ToWhere leaves it open; after a pause the guidance starts again.
        app.sendBroadcast(new Intent("android.intent.action.message"));
        Screen.idle();
        assertFalse(navi.get().isFinishing());
        SpeechSynthesizer.lastText = null;
        // lastText was cleared just before this, so a new guidance line here proves that pause and
        // resume restart the speech.
        navi.pause().resume();
        Screen.idle();
        assertTrue(String.valueOf(SpeechSynthesizer.lastText).startsWith("开始导航，全程"));
        navi.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(navi.get().isFinishing());
        // The first navigation instance is taken through pause and destroy before a second one is
        // built from the same intent.
        navi.pause().destroy();

        // With the voice off nothing is spoken; the navi view's cancel leaves.
        SettingUtils.saveSound(app, false);
        SpeechSynthesizer.lastText = null;
        NaviCustomActivity silent = Robolectric.buildActivity(NaviCustomActivity.class, naviIntent).setup().get();
        Screen.idle();
        assertNull(SpeechSynthesizer.lastText);
        silent.onNaviCancel();
        assertTrue(silent.isFinishing());

        click("更多");
        click("位置分享");
        SharePositionActivity share = Robolectric.buildActivity(SharePositionActivity.class,
                shadowOf(w).getNextStartedActivity()).setup().get();
        Screen.idle();
        assertTrue(Screen.texts().containsAll(List.of(driver.getString("driverName"), driver.getString("lpn"), "微信好友", "朋友圈")));
        Screen.writePng(new File("target/screens/share-position.png"));
        click("微信好友");
        // No WeChat package is installed yet, so the share falls back to a toast.
        assertEquals("您尚未安装微信！", ShadowToast.getTextOfLatestToast());
        installWeChat();
        click("朋友圈");
        // Starting WeChat happens 200 ms later on the looper; the share screen also finishes
        // itself.
        later(200);
        assertEquals("com.tencent.mm", shadowOf(share).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(share.isFinishing());

        // The permission is granted before the emergency entry, so the call it offers can be
        // placed directly.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        click("更多");
        click("紧急求助");
        assertTrue(Screen.texts().contains("110"));
        click("呼叫");
        assertEquals("tel:110", shadowOf(w).getNextStartedActivity().getDataString());
        // The ride is driven to its end on the server; driver() asserts that each reply's rc is 0.
        driver(id, "start");
        driver(id, "finish");
    }

    /**
     * Checks that the not-boarded button, confirmed twice, cancels the order (server state 37) and
     * opens the complaint screen for that order.
     */
    @Test
    public void notBoardedCancelsAndOpensTheComplaint() throws Exception {
        long id = order("13900000203", 1, 0);
        driver(id, "take");
        waitScreen("13900000203");
        push(driver(id, "arrive"), false);
        WaitCarActivity w = Robolectric.buildActivity(WaitCarActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        click("未上车");
        assertTrue(Screen.text().contains("请再次确认是否上车?"));
        click("未上车");
        Screen.waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
        Intent complain = shadowOf(w).getNextStartedActivity();
        assertEquals(ComplainActivity.class.getName(), complain.getComponent().getClassName());
        // The id travels as an int extra; assertEquals widens it to long to compare it with the
        // server id.
        assertEquals(id, complain.getIntExtra("orderId", 0));
        assertEquals("取消订单成功", ShadowToast.getTextOfLatestToast());
        assertEquals(37, state(id));
    }

    /**
     * Walks the push types handled by the app (5, 3, 1, 2, 8, 7) and checks the screen each one
     * opens, the state each one writes and the notification each one clears.
     */
    @Test
    public void pushesUpdateTheOrderAndOpenTheirScreens() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 5: a reserved order (kept locally) was promised; its state follows and, with no order
        // screen in front (and no wait popup ever opened), its screen opens.
        long reserved = order("13900000205", 0, 1);
        // A local orderinfo row with state 0 gives the push handler a row to update; localState
        // reads it back afterwards.
        YXApplication.getInstance().getDatabase().execSQL("insert into orderinfo(orderId,callType,state) values(?,1,0)",
                new Object[] {reserved});
        JSONObject promised = driver(reserved, "take");
        push(promised, true);
        assertEquals(3, localState(reserved));
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("waitForExcute", info.getStringExtra("fromWhere"));

        // 3: the driver did not find the passenger.
        driver(reserved, "take");
        JSONObject notFound = driver(reserved, "notFound");
        push(notFound, false);
        Intent where = shadowOf(app).getNextStartedActivity();
        NotReceivePassengerActivity nr = Robolectric.buildActivity(NotReceivePassengerActivity.class, where).setup().get();
        assertTrue(Screen.texts().contains("司机师傅已到达您叫车位置，但未找到您，请确定您的位置。"));
        // The notFound push sets the local row to state 35, and the opened screen offers a dial
        // intent with the message's tel.
        assertEquals(35, localState(reserved));
        click("联系司机");
        Intent dial = shadowOf(nr).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + msg(notFound).getLong("tel"), dial.getDataString());

        // While the wait popup is up, a 5 only tells; then 1: a driver took the order, the popup
        // closes and the waiting screen opens.
        login("13900000205");
        // The destination must be chosen before the send button is pressed; the wait popup then
        // appears as a non-null static tracker.
        MainActivity main = destination(main().get());
        main.findViewById(R.id.btn_send).performClick();
        Screen.waitFor(() -> MainActivity.orderWaitingTracker != null);
        // The same promise push, received while the popup is up, must only show a toast and start
        // nothing.
        push(promised, false);
        assertEquals("请先完成当前订单后，在我的行程中查看最新订单详情", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The popup's order id is read from the setting preferences, with 0 if it is missing.
        long id = app.getSharedPreferences("setting", 0).getLong("lastOrderId", 0);
        // Id 7 matches the EXTRA_NOTIFICATION_ID that push() sends, so the test can check that the
        // handler cancels it.
        notifications.notify(7, new Notification());
        push(driver(id, "take"), false);
        assertTrue(!MainActivity.orderWaitingTracker.attached);
        assertNull(shadowOf(notifications).getNotification(7));
        Intent wait = shadowOf(app).getNextStartedActivity();
        assertEquals("DriverInfo", wait.getStringExtra("FromWhere"));
        WaitCarActivity w = Robolectric.buildActivity(WaitCarActivity.class, wait).setup().get();
        // The arrive action also advances the server order; only its driverName is checked on the
        // screen.
        assertTrue(Screen.texts().contains(msg(driver(id, "arrive")).getString("driverName")));

        // 2/2: the ride ended; the pay screen opens and the waiting screen closes.
        driver(id, "start");
        push(driver(id, "finish"), false);
        assertEquals("waitForPay", shadowOf(app).getNextStartedActivity().getStringExtra("fromWhere"));
        later(500);
        assertTrue(w.isFinishing());
        // 8: the payment result only clears its notification.
        notifications.notify(7, new Notification());
        push(post("/operator/pay", new JSONObject().put("orderId", id)), false);
        assertNull(shadowOf(notifications).getNotification(7));
        // So does one without its amount.
        notifications.notify(7, new Notification());
        // Built by hand with no amount field, only tranStat and orderDate, to show that a type 8
        // push without it still clears the notification.
        String paid = new JSONObject().put("orderId", id).put("tranStat", 1).put("orderDate", "20250101080000").toString();
        push(new JSONObject().put("push", new JSONObject().put("extra", new JSONObject().put("type", 8).put("msg", paid).toString())), false);
        assertNull(shadowOf(notifications).getNotification(7));

        // 7: no driver answered; its message is shown and the wait popup closes.
        main.findViewById(R.id.btn_send).performClick();
        Screen.waitFor(() -> MainActivity.orderWaitingTracker.attached);
        // noDriver is sent for the newest order the second send stored in lastOrderId.
        push(driver(app.getSharedPreferences("setting", 0).getLong("lastOrderId", 0), "noDriver"), false);
        assertEquals("没有司机应答，请重新叫车。", ShadowToast.getTextOfLatestToast());
        assertTrue(!MainActivity.orderWaitingTracker.attached);
    }

    // ---- helpers, shared with CallCarTest ----

    /** The main screen started with a location fix at the passenger's place, once the start is named. */
    static ActivityController<MainActivity> main() {
        // The last known GPS fix is set before setup, so the main screen starts at LAT/LON; the
        // caller then gets the controller once the start field shows text.
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextView start = c.get().findViewById(R.id.et_go_now1);
        Screen.waitFor(() -> start.getText().length() > 0);
        return c;
    }

    /** Picks the destination as the address screen hands it back. */
    static MainActivity destination(MainActivity main) {
        // The tap records the address-screen intent, which is answered with result code 3 and the
        // POI under EndPOIContent, as the address screen would.
        main.findViewById(R.id.et_go_now).performClick();
        Intent to = shadowOf(main).getNextStartedActivity();
        POIContent_poi end = new POIContent_poi(1, 1, "type", "兰州火车站", "火车站东路", END_LAT, END_LON);
        shadowOf(main).receiveResult(to, 3, new Intent().putExtra("EndPOIContent", end));
        Screen.idle();
        return main;
    }

    /** The waiting screen as the main screen's offer to resume a taken order opens it. */
    static WaitCarActivity waitScreen(String tel) throws Exception {
        // Callers place and take an order for tel first, since the resume offer the test waits for
        // comes from such an order.
        login(tel);
        MainActivity main = main().get();
        Screen.waitFor(() -> Screen.text().contains("恢复"));
        click("恢复");
        return Robolectric.buildActivity(WaitCarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void login(String tel) throws Exception {
        // The uid from register() is passed to StartUpTest.login together with the tel.
        StartUpTest.login(RuntimeEnvironment.getApplication(), tel, register(tel));
    }

    static long register(String tel) throws Exception {
        // The first register call carries no code; the code is then fetched from
        // /operator/smsCode, and the second call with that code returns the uid.
        post("/vn-taxi-api/call/register.do", new JSONObject().put("tel", tel));
        String code = post("/operator/smsCode", new JSONObject().put("tel", tel)).getString("code");
        return post("/vn-taxi-api/call/register.do", new JSONObject().put("tel", tel).put("code", code)).getLong("uid");
    }

    /** An order placed on the server for this passenger from the usual start to the usual end. */
    static long order(String tel, int carType, int callType) throws Exception {
        // Coordinates go as strings of integer millionths, truncated by the int cast, e.g. END_LON
        // gives about 103846700. carType and callType pass through unchanged, and each call
        // registers the tel again.
        return post("/vn-taxi-api/call/callInfo.do", new JSONObject().put("uid", register(tel)).put("tel", tel)
                .put("startLat", "" + (int) (LAT * 1e6)).put("startLon", "" + (int) (LON * 1e6))
                .put("endLat", "" + (int) (END_LAT * 1e6)).put("endLon", "" + (int) (END_LON * 1e6))
                .put("startSite", "正宁路夜市").put("endSite", "兰州火车站").put("carType", carType)
                .put("callType", callType).put("reserve", "2030-01-01 08:00:00")).getLong("orderId");
    }

    static JSONObject driver(long orderId, String action) throws Exception {
        JSONObject reply = post("/operator/driver", new JSONObject().put("orderId", orderId).put("action", action));
        // A non-zero rc fails the test, and the full reply is printed as the message.
        assertEquals(reply.toString(), 0, reply.getInt("rc"));
        return reply;
    }

    static void cancel(long orderId) throws Exception {
        // Cancels with reason 1 through the passenger cancel endpoint.
        post("/vn-taxi-api/call/cancelCall.do", new JSONObject().put("orderId", orderId).put("reason", 1));
    }

    static int state(long orderId) throws Exception {
        // Reads the server's state for the order, unlike localState, which reads the app database.
        return post("/vn-taxi-api/call/getOrderState.do", new JSONObject().put("orderId", orderId)).getInt("state");
    }

    static int localState(long orderId) {
        // Returns -1 when the order has no local row; try-with-resources closes the cursor on
        // every path.
        try (Cursor c = YXApplication.getInstance().getDatabase().rawQuery("select state from orderinfo where orderId=?",
                new String[] {"" + orderId})) {
            return c.moveToNext() ? c.getInt(0) : -1;
        }
    }

    /** The message of an operator reply's push. */
    static JSONObject msg(JSONObject reply) throws Exception {
        // The extra is a JSON string whose msg is itself a JSON string, so two parses are needed.
        return new JSONObject(new JSONObject(reply.getJSONObject("push").getString("extra")).getString("msg"));
    }

    /** Delivers an operator reply's push as the push service would: received, or tapped when opened. */
    static void push(JSONObject reply, boolean opened) throws Exception {
        // The package is set so the broadcast reaches this app's receiver. Notification id 7 lets
        // the tests check cancellation, and idle() then lets the receiver and any started work
        // run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(opened ? JPushInterface.ACTION_NOTIFICATION_OPENED
                : JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, reply.getJSONObject("push").getString("extra"))
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
        Screen.idle();
    }


    /** Makes the package manager report WeChat, signed with the certificate the WeChat SDK checks for. */
    static void installWeChat() throws Exception {
        // The metadata int is the SDK version value the package reports. The signature is the
        // first run of hex characters matching the pattern inside the SDK's class bytes.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.tencent.mm";
        p.applicationInfo = new android.content.pm.ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.metaData = new Bundle();
        p.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        try (InputStream in = IWXAPI.class.getResourceAsStream("WXApiImplComm.class")) {
            // ISO-8859-1 maps each byte to exactly one char, so the regex runs over the raw class
            // bytes unchanged.
            Matcher m = Pattern.compile("3082[0-9a-f]{500,}").matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            m.find();
            p.signatures = new Signature[] {new Signature(m.group())};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    static void later(long ms) {
        // Moves the main looper clock forward by ms and runs every task that falls due within that
        // time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField only looks at the runtime class itself, not at its superclasses,
            // and any reflection failure becomes an AssertionError.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the topmost shown view with this text, or the nearest clickable parent of it. */
    static void click(String text) {
        // Windows are searched from the last to the first. A matching text view is replaced by its
        // nearest ancestor that has a listener or is clickable; if none exists, the next window is
        // tried. The error lists the shown texts.
        List<View> windows = Screen.windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = find(windows.get(i), t -> t instanceof TextView && ((TextView) t).getText().toString().equals(text));
            while (v != null && !v.hasOnClickListeners() && !v.isClickable()) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            if (v != null) {
                v.performClick();
                Screen.idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + Screen.texts());
    }

    static <T extends View> T find(View root, Class<T> type) {
        // The cast passes null through when nothing matches.
        return type.cast(find(root, type::isInstance));
    }

    /** The first shown view (in drawing order) that matches. */
    static View find(View v, Predicate<View> match) {
        // The search is depth-first in child order. A hidden view is skipped together with its
        // whole subtree, because isShown is false for its descendants too.
        if (!v.isShown()) {
            return null;
        }
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
