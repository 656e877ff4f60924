/*
 * Robolectric tests of the passenger order detail screen against a local test server. Each test
 * registers a fresh passenger and places orders, then moves them through driver steps through the
 * operator endpoints. It opens the detail from the trip list, from a simulated push or with the
 * extras MainActivity uses, and checks which views are shown and what they read. The static
 * helpers at the bottom are shared with TripRecordsTest. order reads the uid and number from the
 * "setting" preferences, so it is called after passenger, and driver steps go take, start, then
 * finish.
 */
package com.zenvotec.passenger.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.icbc.paysdk.services.ReqManager;
import com.zenvotec.passenger.Screen;
import com.zenvotec.passenger.common.activity.NaviCustomActivity;
import com.zenvotec.passenger.common.activity.WaitCarActivity;
import com.zenvotec.passenger.common.activity.ComplainActivity;
import com.zenvotec.passenger.common.activity.HistoryOrderListActivity;
import com.zenvotec.passenger.common.activity.MainActivity;
import com.zenvotec.passenger.common.activity.OrderInfoActivity;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.bean.OrderInfo;
import com.zenvotec.passenger.common.database.OrderDao;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.gansu.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The order detail (OrderInfoActivity) per state and opener, cancel, its menu, ICBC pay and complaints. */
@RunWith(RobolectricTestRunner.class)
public class OrderInfoTest {
    /**
     * Base of the test-only endpoints that act for the operator and driver side: "smsCode" returns
     * a login code, "driver" applies a driver step and "pay" marks an order paid.
     */
    static final String OPERATOR = "http://127.0.0.1:18601/operator/";
    /**
     * Used to broadcast pushes, build intents, grant permissions and read the activities it
     * starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        Screen.server();
        // Screens left resumed by earlier tests would turn pushes into toasts.
        WaitCarActivity.resumed = false;
        NaviCustomActivity.isActive = false;
        // The tracker is cleared as well, so state from a MainActivity built by an earlier test
        // does not carry over.
        MainActivity.orderWaitingTracker = null;
    }

    @Test
    public void finishedRideShowsFareTimesAndDriver() throws JSONException {
        // An immediate call (callType 0) goes through take, start and finish, so the only row in
        // this new passenger's trip list opens the pay view.
        passenger("13900070001");
        int id = order(0);
        driver(id, "take");
        driver(id, "start");
        // The readings become the request keys km and rideMinutes, which the detail shows as
        // "行驶7.5公里，" and "用时25分钟".
        driver(id, "finish", "km", 7.5, "rideMinutes", 25);
        JSONObject o = server(id);
        String up = o.getString("upTime"), down = o.getString("downTime");

        OrderInfoActivity d = detail(tripList(), 0);
        assertEquals("historyOrder", d.getIntent().getStringExtra("fromWhere"));
        assertEquals("订单支付", shown(d, R.id.tv_title));
        assertEquals("待支付", shown(d, R.id.tv_order_state));
        assertEquals("即时", shown(d, R.id.info_call_type));
        assertEquals(String.valueOf(o.getDouble("amount")), shown(d, R.id.tv_order_money));
        // The bonus of 2 that order() sends is shown as "含2元奖励".
        assertEquals("含2元奖励", shown(d, R.id.tv_bonus));
        assertEquals("单号:" + o.getString("uniteNo"), shown(d, R.id.info_order_state));
        assertEquals("东方红广场", shown(d, R.id.info_order_from));
        assertEquals("兰州大学", shown(d, R.id.info_order_to));
        // The server's "yyyy-MM-dd HH:mm:ss" times show as HH:mm and MM-dd.
        assertEquals(up.substring(11, 16), shown(d, R.id.info_order_time));
        // For example, "2030-05-06 07:08:00" gives "07:08" from characters 11 to 15 and "05-06"
        // from characters 5 to 9.
        assertEquals(up.substring(5, 10), shown(d, R.id.info_order_day));
        assertEquals(down.substring(11, 16), shown(d, R.id.info_down_time));
        assertEquals(down.substring(5, 10), shown(d, R.id.info_down_day));
        assertEquals("行驶7.5公里，", shown(d, R.id.tv_distance));
        assertEquals("用时25分钟", shown(d, R.id.tv_waittime));
        assertEquals(o.getString("driverName"), shown(d, R.id.tv_driverName));
        assertEquals(o.getString("lpn"), shown(d, R.id.tv_lpn));
        assertEquals(o.getString("carStyle"), shown(d, R.id.tv_car_style));
        assertEquals("出租车", shown(d, R.id.tv_carType));
        assertEquals(String.valueOf(o.getDouble("driverStar")), shown(d, R.id.tv_driver_star));
        assertEquals("工银e支付", shown(d, R.id.btn_icbc_pay));
        // A null from shown means the view is not on screen, so a finished ride offers neither
        // cancel nor the main back button.
        assertNull(shown(d, R.id.btn_cancel_call));
        assertNull(shown(d, R.id.btn_main_back));
        // From the trip list the back key still leaves an unpaid order.
        d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // This differs from a pay screen opened by a push or on recovery, where
        // assertBackKeyRefused expects the key to be consumed.
        assertTrue(d.isFinishing());
    }

    @Test
    public void eachStateShowsItsOwnViews() throws JSONException {
        // Five orders are placed in this order: no driver, driver cannot come, done and paid,
        // riding, and a taken reservation. The assertions expect the list newest first, so
        // position 0 is the reservation and position 4 is the first order.
        passenger("13900070002");
        int none = order(0);
        driver(none, "noDriver");
        int gone = order(0);
        driver(gone, "take");
        driver(gone, "cannotCome");
        int done = order(0);
        driver(done, "take");
        driver(done, "start");
        driver(done, "finish");
        // A rating of 4 with payType 2, followed by the operator's pay step, makes this order show
        // as completed with a read-only rating bar at 4.
        post(HttpRequester.assessURL, new JSONObject().put("orderId", done).put("star", 4).put("payType", 2));
        post(OPERATOR + "pay", new JSONObject().put("orderId", done));
        int riding = order(0);
        driver(riding, "take");
        driver(riding, "start");
        int reserved = order(1);
        driver(reserved, "take");
        HistoryOrderListActivity list = tripList();

        OrderInfoActivity d = detail(list, 0);
        assertEquals("waitForExcute", d.getIntent().getStringExtra("fromWhere"));
        assertEquals("等待司机执行", shown(d, R.id.tv_order_state));
        assertEquals("预约", shown(d, R.id.info_call_type));
        // The reserve time "2030-05-06 07:08:00" from order() is shown as "05-06 07:08", month-day
        // then hours-minutes.
        assertEquals("05-06 07:08", shown(d, R.id.info_car_type));
        assertEquals("电话", shown(d, R.id.btn_call_driver));
        assertEquals("取消订单", shown(d, R.id.btn_cancel_call));
        assertEquals("返回", shown(d, R.id.btn_main_back));
        assertNull(shown(d, R.id.btn_more));
        assertNull(shown(d, R.id.rl_fee));

        d = detail(list, 1);
        assertEquals("您已上车", shown(d, R.id.tv_order_state));
        assertNull(shown(d, R.id.rl_fee));
        assertNull(shown(d, R.id.ll_pay_style));

        d = detail(list, 2);
        assertEquals("订单已完成", shown(d, R.id.tv_order_state));
        RatingBar stars = d.findViewById(R.id.rb_evaluation);
        assertEquals(4f, stars.getRating(), 0);
        assertTrue(stars.isIndicator());
        assertNull(shown(d, R.id.ll_pay_style));

        d = detail(list, 3);
        assertEquals("订单已取消", shown(d, R.id.tv_order_state));
        // Both views read "" here because they are shown but empty or not TextViews. A
        // cancellation after the driver cannot come keeps the driver block and an empty reason. A
        // cancellation with no driver hides the driver block and gives its reason.
        assertEquals("", shown(d, R.id.tv_content));
        assertEquals("", shown(d, R.id.ll_driver_info));

        d = detail(list, 4);
        assertEquals("订单已取消", shown(d, R.id.tv_order_state));
        assertEquals("取消原因：没有司机抢答", shown(d, R.id.tv_content));
        assertNull(shown(d, R.id.ll_driver_info));
        assertNull(shown(d, R.id.rl_fee));

        // Closes the two orders that are still open when the test ends.
        driver(riding, "finish");
        post(HttpRequester.cancelCallURL, new JSONObject().put("orderId", reserved).put("reason", 1));
    }

    @Test
    public void cancelledOrderOnTheOpenDetailOffersNoCancelOrCall() throws JSONException {
        passenger("13900070009");
        int id = order(1);
        driver(id, "take");
        // The controller is kept so that a new intent can be delivered to this same open activity.
        ActivityController<OrderInfoActivity> d = Robolectric.buildActivity(OrderInfoActivity.class, tap(tripList(), 0)).setup();
        assertEquals("取消订单", shown(d.get(), R.id.btn_cancel_call));
        driver(id, "cannotCome");
        // The cancelled order is delivered again through newIntent, and the screen that is already
        // open must drop its cancel and call buttons.
        d.newIntent(tap(tripList(), 0));
        assertEquals("订单已取消", shown(d.get(), R.id.tv_order_state));
        assertNull(shown(d.get(), R.id.btn_cancel_call));
        assertNull(shown(d.get(), R.id.btn_call_driver));
    }

    @Test
    public void reservedCallPushAndRecoveryOpenTheirDetail() throws JSONException {
        passenger("13900070003");
        // MainActivity opens a reserved call's detail with the order it has just saved.
        int reserved = order(1);
        OrderInfoActivity d = Robolectric.buildActivity(OrderInfoActivity.class,
                new Intent(app, OrderInfoActivity.class).putExtra("OrderInfo", savedReservation(reserved))
                        .putExtra("fromWhere", "waitForAnswer")).setup().get();
        assertEquals("行程详情", shown(d, R.id.tv_title));
        assertEquals("等待司机接单", shown(d, R.id.tv_order_state));
        assertEquals("取消订单", shown(d, R.id.btn_cancel_call));
        assertNull(shown(d, R.id.ll_driver_info));

        // The driver's take of the reservation is pushed and opens it waiting for execution.
        d = Robolectric.buildActivity(OrderInfoActivity.class, push(driver(reserved, "take"))).setup().get();
        assertEquals("waitForExcute", d.getIntent().getStringExtra("fromWhere"));
        assertEquals("等待司机执行", shown(d, R.id.tv_order_state));
        assertEquals(server(reserved).getString("driverName"), shown(d, R.id.tv_driverName));
        // The reservation is cancelled with reason 1 before the immediate order is placed.
        post(HttpRequester.cancelCallURL, new JSONObject().put("orderId", reserved).put("reason", 1));

        // The end of a ride is pushed and opens the pay screen, which the back key cannot leave.
        int id = order(0);
        driver(id, "take");
        driver(id, "start");
        // The finish step's push starts the detail with fromWhere "waitForPay".
        Intent pay = push(driver(id, "finish"));
        assertEquals("waitForPay", pay.getStringExtra("fromWhere"));
        d = Robolectric.buildActivity(OrderInfoActivity.class, pay).setup().get();
        assertEquals("订单支付", shown(d, R.id.tv_title));
        assertEquals(String.valueOf(server(id).getDouble("amount")), shown(d, R.id.tv_order_money));
        assertEquals("工银e支付", shown(d, R.id.btn_icbc_pay));
        assertBackKeyRefused(d);

        // On the next start the main screen offers the unpaid order.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.waitFor(() -> Screen.text().contains("您有未完成的订单，是否查看？"));
        // Confirming the prompt starts the detail with fromWhere "LastWaitForPay", and the test
        // opens that intent itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        Intent last = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("LastWaitForPay", last.getStringExtra("fromWhere"));
        d = Robolectric.buildActivity(OrderInfoActivity.class, last).setup().get();
        assertEquals("待支付", shown(d, R.id.tv_order_state));
        assertEquals("返回", shown(d, R.id.btn_main_back));
        assertBackKeyRefused(d);
        // The main screen is taken through pause, stop and destroy so it does not stay resumed
        // after this test.
        main.pause().stop().destroy();
    }

    @Test
    public void cancelMarksTheOrder39InTheDbAndInTheTripList() throws JSONException {
        passenger("13900070004");
        int id = order(1);
        // A local copy of the order is stored so that cancelling has a database row to update,
        // which savedState reads back.
        new OrderDao(app).insertOrder(savedReservation(id));
        driver(id, "take");
        HistoryOrderListActivity list = tripList();
        OrderInfoActivity d = detail(list, 0);
        d.findViewById(R.id.btn_cancel_call).performClick();
        assertEquals("确认取消订单？", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        Screen.waitFor(d::isFinishing);
        assertEquals("取消订单成功", ShadowToast.getTextOfLatestToast());
        // A cancel by the passenger leaves state 39 both on the server and in the local orderinfo
        // row.
        assertEquals(39, server(id).getInt("state"));
        assertEquals(39, savedState(id));

        // The detail's result is handed back to the list as if the list had resumed, and the list
        // then relabels row 0 "乘客取消".
        shadowOf(list).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        Screen.idle();
        ListView rows = list.findViewById(R.id.lv_my_trips);
        assertEquals("乘客取消", ((TextView) rows.getChildAt(0).findViewById(R.id.info_order_state)).getText().toString());
    }

    @Test
    public void cancelRefusedByTheServerKeepsTheOrder() throws JSONException {
        passenger("13900070005");
        int id = order(1);
        new OrderDao(app).insertOrder(savedReservation(id));
        driver(id, "take");
        OrderInfoActivity d = detail(tripList(), 0);
        // The driver drops the order after the detail is open, so the screen still offers cancel,
        // but the server refuses it. The screen stays open and the local row keeps the state 0 it
        // was saved with.
        driver(id, "cannotCome");
        d.findViewById(R.id.btn_cancel_call).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        Screen.waitFor(() -> "取消订单失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());
        assertEquals(0, savedState(id));
    }

    @Test
    public void callDriverAndMenuDialThroughTheCallDialog() throws JSONException {
        // CALL_PHONE is granted so that confirming the call dialog starts the dial intent.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        passenger("13900070006");
        int id = order(1);
        driver(id, "take");
        String tel = server(id).getString("tel");
        OrderInfoActivity d = detail(tripList(), 0);
        d.findViewById(R.id.btn_call_driver).performClick();
        // The driver's number, not the passenger's own.
        assertEquals(tel.substring(0, 3) + "****" + tel.substring(7), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        Intent call = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + tel, call.getDataString());

        // With the driver gone, the test uses the more menu: row 1 offers 4000000000 and row 2
        // offers 110.
        driver(id, "cannotCome");
        d = detail(tripList(), 0);
        menuRow(d, 1).performClick();
        assertEquals("4000000000", dialogMessage());
        menuRow(d, 2).performClick();
        assertEquals("110", dialogMessage());
        // Confirming row 2 starts a call to "tel:110".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        assertEquals("tel:110", shadowOf(d).getNextStartedActivity().getDataString());
    }

    @Test
    public void complaintMarksOneReasonAndDisablesTheMenuRow() throws JSONException {
        passenger("13900070007");
        int id = order(0);
        driver(id, "take");
        driver(id, "start");
        driver(id, "finish");
        OrderInfoActivity d = detail(tripList(), 0);
        assertEquals("投诉", ((TextView) menuRow(d, 0).findViewById(R.id.tv_menu)).getText().toString());
        menuRow(d, 0).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        // The complaint screen receives the order id as the int extra "orderId".
        assertEquals(id, open.getIntExtra("orderId", -1));

        ComplainActivity c = Robolectric.buildActivity(ComplainActivity.class, open).setup().get();
        ListView reasons = c.findViewById(R.id.listview);
        assertEquals(6, reasons.getCount());
        assertEquals("乘客投诉", shown(c, R.id.tv_title));
        // Tapping row 1 and then row 2 leaves a single check mark on row 2, so only one reason can
        // be marked at a time.
        tapRow(reasons, 1);
        tapRow(reasons, 2);
        assertEquals(List.of(2), marks(reasons));
        c.findViewById(R.id.btn_commit_complain).performClick();
        Screen.waitFor(c::isFinishing);
        assertEquals("投诉成功！", ShadowToast.getTextOfLatestToast());
        // The reason at list position 2 is stored as complainReason 3, one more than its position.
        assertEquals(3, server(id).getInt("complainReason"));

        // Feeding the complaint screen's result back makes the menu row read "已投诉" and disables
        // it, so a tap starts nothing.
        shadowOf(d).receiveResult(open, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        View row = menuRow(d, 0);
        assertEquals("已投诉", ((TextView) row.findViewById(R.id.tv_menu)).getText().toString());
        assertFalse(row.isEnabled());
        row.performClick();
        assertNull(shadowOf(d).getNextStartedActivity());
        // The server keeps it: the trip list opens the order complained.
        assertFalse(menuRow(detail(tripList(), 0), 0).isEnabled());
    }

    @Test
    public void complaintClearsThePreviousMarkOnceTheListHasScrolled() {
        // Landscape is set so that selecting row 1 actually scrolls the list, which the check on
        // the first visible position confirms.
        RuntimeEnvironment.setQualifiers("land");
        ComplainActivity c = Robolectric.buildActivity(ComplainActivity.class,
                new Intent(app, ComplainActivity.class).putExtra("orderId", 1)).setup().get();
        ListView reasons = c.findViewById(R.id.listview);
        tapRow(reasons, 1);
        reasons.setSelection(1);
        Screen.idle();
        assertEquals(1, reasons.getFirstVisiblePosition());
        // With the first visible position at 1, row 3 is child 2. Its mark must replace the mark
        // of row 1, whose view has moved.
        tapRow(reasons, 3);
        assertEquals(List.of(3), marks(reasons));
    }

    @Test
    public void icbcPaySendsTheRatingAndTheBankLeavesItUnpaid() throws JSONException {
        passenger("13900070008");
        int id = order(0);
        driver(id, "take");
        driver(id, "start");
        driver(id, "finish");
        // payReq is cleared so that waitFor sees the request made by this click rather than an
        // earlier one.
        ReqManager.getInstance().payReq = null;
        OrderInfoActivity d = detail(tripList(), 0);
        ((RatingBar) d.findViewById(R.id.rb_evaluation)).setRating(4);
        d.findViewById(R.id.btn_icbc_pay).performClick();
        Screen.waitFor(() -> ReqManager.getInstance().payReq != null);
        Screen.waitFor(() -> server(id).has("star"));
        JSONObject o = server(id);
        assertEquals(4, o.getInt("star"));
        assertEquals(2, o.getInt("payType"));
        assertEquals(17, o.getInt("state"));
        assertFalse(d.isFinishing());

        // A payment the bank accepts closes the screen.
        ReqManager.paid = true;
        d.findViewById(R.id.btn_icbc_pay).performClick();
        Screen.waitFor(d::isFinishing);

        // Once the order is paid, the server refuses another pay request.
        post(OPERATOR + "pay", new JSONObject().put("orderId", id));
        d.findViewById(R.id.btn_icbc_pay).performClick();
        Screen.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The key is consumed (onKeyDown returns true), the passenger is told to rate and pay first,
     * and the activity keeps running.
     */
    private static void assertBackKeyRefused(OrderInfoActivity d) {
        assertTrue(d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("请先对订单进行评价与支付", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
    }

    /** The order MainActivity saves and shows after a reserved call, from the server's reply. */
    private static OrderInfo savedReservation(int id) throws JSONException {
        JSONObject o = server(id);
        OrderInfo info = new OrderInfo();
        info.setOrderId(id);
        info.setState(o.getInt("state"));
        // callType is fixed at 1 because this copy stands for a reserved call.
        info.setCallType(1);
        info.setCarType(o.getInt("carType"));
        info.setReserve(o.getString("reserve"));
        info.setCt(o.getString("ct"));
        info.setStartSite(o.getString("startSite"));
        info.setEndSite(o.getString("endSite"));
        info.setUniteNo(o.getString("uniteNo"));
        return info;
    }

    /**
     * Reads the state column of the local orderinfo row for the order, which insertOrder is
     * expected to have written.
     */
    private static int savedState(int id) {
        try (Cursor c = YXApplication.getInstance().getDatabase()
                .rawQuery("select state from orderinfo where orderId=?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Hands an operator step's push to the app as the push service does; returns the screen it opens. */
    private Intent push(JSONObject step) throws JSONException {
        // The broadcast uses the push service's action and extra key, and carries the "extra"
        // string from the step reply's "push" object.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.EXTRA", step.getJSONObject("push").getString("extra")));
        // Idling lets the receiver run before the started activity is read. The result is null if
        // no screen was started.
        Screen.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String dialogMessage() {
        // Reads the message text of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message)).getText().toString();
    }

    /** A row of the detail's more menu, opened by its button. */
    private static View menuRow(Activity d, int row) {
        // Each call opens the menu again, and the popup becomes the last window on screen.
        d.findViewById(R.id.btn_more).performClick();
        Screen.idle();
        List<View> windows = Screen.windows();
        ListView menu = windows.get(windows.size() - 1).findViewById(R.id.listview);
        return menu.getChildAt(row);
    }

    private static void tapRow(ListView list, int position) {
        // The list position minus the first visible position gives the child index, so position 3
        // with row 1 at the top taps child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** The positions of the rows on screen that carry the check mark. */
    private static List<Integer> marks(ListView list) {
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.img_selected).isShown()) {
                // The child index is turned back into a list position by adding the first visible
                // position.
                marked.add(list.getFirstVisiblePosition() + i);
            }
        }
        return marked;
    }

    // ---- shared with TripRecordsTest ----

    static JSONObject post(String url, JSONObject request) throws JSONException {
        // The reply body is parsed as a JSON object, and a reply that is not JSON throws
        // JSONException.
        return new JSONObject(HttpRequester.doPost(request, url));
    }

    /** Registers a passenger with the SMS code, as the login screen does, and logs the app in. */
    static void passenger(String tel) throws JSONException {
        // A register request with an empty code asks for an SMS code. The operator endpoint
        // returns that code, and a second register request with it returns the uid.
        post(HttpRequester.registerURL, new JSONObject().put("tel", tel).put("code", ""));
        String code = post(OPERATOR + "smsCode", new JSONObject().put("tel", tel)).getString("code");
        long uid = post(HttpRequester.registerURL, new JSONObject().put("tel", tel).put("code", code)).getLong("uid");
        StartUpTest.login(RuntimeEnvironment.getApplication(), tel, uid);
    }

    /** A taxi order of the logged-in passenger, placed with the keys MainActivity sends. */
    static int order(int callType) throws JSONException {
        SharedPreferences setting = RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
        // Coordinates are sent as integer strings such as "36061100". callType 0 shows as "即时" and
        // 1 as "预约", and the reserve time feeds the reservation tests.
        return post(HttpRequester.callInfoURL, new JSONObject().put("uid", setting.getLong("UID", -1))
                .put("tel", setting.getString("PhoneNumber", null)).put("callType", callType)
                .put("startLat", "36061100").put("startLon", "103834300").put("endLat", "36047600")
                .put("endLon", "103859600").put("startSite", "东方红广场").put("endSite", "兰州大学")
                .put("carType", 1).put("seatType", 0).put("forecastKilometre", 3.2).put("forecastMoney", 11.0)
                .put("bonus", 2).put("reserve", "2030-05-06 07:08:00")).getInt("orderId");
    }

    /** A driver's step on an order, with the meter's readings as key, value pairs. */
    static JSONObject driver(int id, String action, Object... readings) throws JSONException {
        // Readings must come in key, value pairs with String keys, for example ("km", 7.5,
        // "rideMinutes", 25).
        JSONObject request = new JSONObject().put("orderId", id).put("action", action);
        for (int i = 0; i < readings.length; i += 2) {
            request.put((String) readings[i], readings[i + 1]);
        }
        return post(OPERATOR + "driver", request);
    }

    static JSONObject server(int id) {
        try {
            // JSONException is rethrown as an AssertionError so that waitFor lambdas, which cannot
            // throw checked exceptions, can call this method.
            return post(HttpRequester.getOrderInfoURL, new JSONObject().put("orderId", id));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of a view on screen ("" for other views), null when it is not shown. */
    static String shown(Activity a, int id) {
        View v = a.findViewById(id);
        // A view inside a hidden parent also counts as not shown and gives null.
        return !v.isShown() ? null : v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** The trip list once the server has answered. */
    static HistoryOrderListActivity tripList() {
        HistoryOrderListActivity list = Robolectric.buildActivity(HistoryOrderListActivity.class).setup().get();
        // The list is returned only after its progress bar disappears, so its rows reflect the
        // server's answer.
        Screen.waitFor(() -> !list.findViewById(R.id.progressBar).isShown());
        return list;
    }

    static Intent tap(Activity list, int position) {
        ((ListView) list.findViewById(R.id.lv_my_trips)).performItemClick(null, position, position);
        return shadowOf(list).getNextStartedActivity();
    }

    static OrderInfoActivity detail(Activity list, int position) {
        // Builds and sets up the detail for the trip at that position.
        return Robolectric.buildActivity(OrderInfoActivity.class, tap(list, position)).setup().get();
    }
}
