/*
 * Drives MainActivity under Robolectric to place ride orders on a local server, then changes each
 * order's state through RideTest helpers and checks the toasts, dialogs and Intents the app
 * answers with. Each test logs in its own phone number and reads the newest order id from the
 * "setting" preferences the app writes. Most tests cancel the orders they made at the end. The
 * static MainActivity.orderWaitingTracker, a CallCarWaitPopup, is shared between the app and the
 * tests. A non-null tracker shows that a wait began, and its attached flag shows whether the popup
 * is still on screen.
 */
package com.zenvotec.passenger.common;

import static com.zenvotec.passenger.common.RideTest.click;
import static com.zenvotec.passenger.common.RideTest.driver;
import static com.zenvotec.passenger.common.RideTest.login;
import static com.zenvotec.passenger.common.RideTest.order;
import static com.zenvotec.passenger.Screen.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvotec.passenger.Screen;
import com.zenvotec.passenger.common.activity.CallCarWaitPopup;
import com.zenvotec.passenger.common.activity.InputPhoneNumberActivity;
import com.zenvotec.passenger.common.activity.MainActivity;
import com.zenvotec.passenger.common.activity.OrderInfoActivity;
import com.zenvotec.passenger.common.activity.WaitCarActivity;
import com.zenvotec.passenger.common.bean.OrderInfo;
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
import java.util.List;

/** Placing an order from MainActivity (immediate, reserved, assigned), the unfinished-order offer and the wait popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallCarTest {
    /**
     * Application context whose "setting" preferences are where lastOrderId finds the id of the
     * newest order the app placed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        RideTest.reset();
    }

    /**
     * While no one is logged in, send goes to phone entry. Once logged in, the same tap starts the
     * wait popup. A driver's take, acted on after the ticks below, sends the passenger on with the
     * order id and the plate from the take's message, and also detaches the popup and removes
     * rl_pop from the main layout.
     */
    @Test
    public void immediateCallWaitsForADriverThenOpensTheWaitingScreen() throws Exception {
        ActivityController<MainActivity> c = RideTest.main();
        MainActivity main = RideTest.destination(c.get());
        main.findViewById(R.id.btn_send).performClick();
        assertEquals(InputPhoneNumberActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        login("13900000101");
        // The pause/resume cycle runs the screen's resume path after login() has stored the login,
        // and before the second send.
        c.pause().resume();
        main.findViewById(R.id.btn_send).performClick();
        // A non-null static tracker is the sign that the wait popup was created; the prompt text
        // and a PNG of the screen are taken while it shows.
        Screen.waitFor(() -> MainActivity.orderWaitingTracker != null);
        assertTrue(Screen.text().contains("正在为您寻找车辆"));
        Screen.writePng(new File("target/screens/call-popup.png"));
        long id = lastOrderId();
        // Asks the server, as a driver, to take the order; RideTest.msg of the reply supplies the
        // plate that the next screen must carry.
        JSONObject taken = driver(id, "take");
        // The taken state is acted on only after 40 ticks of the wait clock.
        tick(41);
        // 41 ticks pass the 40-tick point with one to spare. peekNextStartedActivity waits for the
        // queued start without consuming it, so getNextStartedActivity below still gets it.
        Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent wait = shadowOf(main).getNextStartedActivity();
        assertEquals("WaitAnswerPopWin", wait.getStringExtra("FromWhere"));
        assertEquals(id, wait.getLongExtra("orderId", 0));
        assertEquals(RideTest.msg(taken).getString("lpn"), wait.getStringExtra("lpn"));
        assertFalse(MainActivity.orderWaitingTracker.attached);
        assertEquals(null, main.findViewById(R.id.rl_pop));
        RideTest.cancel(id);
    }

    /**
     * A reserved ride does not wait in the popup: the app opens the order-info screen with
     * callType 1 and state 0 in the serialized OrderInfo. A second booking at the same slot is
     * refused with a toast.
     */
    @Test
    public void reservedCallIsKeptLocallyAndASecondAtThatTimeIsRefused() throws Exception {
        login("13900000102");
        MainActivity main = RideTest.destination(RideTest.main().get());
        reserveTomorrow(main);
        Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals("waitForAnswer", info.getStringExtra("fromWhere"));
        OrderInfo order = (OrderInfo) info.getSerializableExtra("OrderInfo");
        assertEquals(1, order.getCallType());
        assertEquals(0, order.getState());
        reserveTomorrow(main);
        assertEquals("您在该时间段已有一个预约订单", ShadowToast.getTextOfLatestToast());
    }

    /** Picks the first slot of tomorrow, then sends; the same slot each time. */
    private static void reserveTomorrow(MainActivity main) {
        main.findViewById(R.id.ll_time_selected).performClick();
        // The picker in the first window is a WheelView. Its day wheel's largest index is tomorrow
        // whether or not today is still offered, so getMaxValue() lands on tomorrow while the
        // other wheels keep their first values.
        NumberPicker day = RideTest.find(Screen.windows().get(0), NumberPicker.class);
        ((com.bigkoo.pickerview.lib.WheelView) day).setCurrentItem(day.getMaxValue());
        click("确定");
        // The time text doubles as the assertion message, so a failure shows what was picked.
        assertTrue(text(main, R.id.tv_need_car_time), text(main, R.id.tv_need_car_time).startsWith("明天 "));
        main.findViewById(R.id.btn_send).performClick();
        // progressDialog is private to MainActivity and read by reflection; the send counts as
        // answered once the dialog stops showing, and idle then runs the follow-up work.
        Screen.waitFor(() -> !((android.app.ProgressDialog) RideTest.field(main, "progressDialog")).isShowing());
        Screen.idle();
    }

    /**
     * Vehicle 6 is made busy by taking another passenger's order. Assigning D7788 must then fail
     * with the recall toast, while D6633 is accepted and attaches the wait popup, and the take on
     * the new order reports vehicle 5.
     */
    @Test
    public void assignedCallGoesToThePickedCarOrFailsWhenItIsBusy() throws Exception {
        long busyOrder = order("13900000113", 0, 0);
        post("/operator/driver", new JSONObject().put("orderId", busyOrder).put("action", "take").put("vid", 6));
        login("13900000103");
        MainActivity main = RideTest.destination(RideTest.main().get());
        main.findViewById(R.id.btn_zhipaiyongche).performClick();
        assign(main, "D7788");
        Screen.waitFor(() -> "召车失败，请重新召车！".equals(ShadowToast.getTextOfLatestToast()));
        assign(main, "D6633");
        Screen.waitFor(() -> MainActivity.orderWaitingTracker != null);
        assertTrue(MainActivity.orderWaitingTracker.attached);
        long id = lastOrderId();
        assertEquals(5, RideTest.msg(driver(id, "take")).getLong("vid"));
        // The popup is dismissed before the cancels below.
        MainActivity.orderWaitingTracker.dismiss();
        RideTest.cancel(id);
        RideTest.cancel(busyOrder);
    }

    /**
     * Types a plate, searches, and waits until the result list is shown with exactly one row, then
     * taps that row and sends; a search that gives zero or several rows keeps the wait from
     * ending.
     */
    private static void assign(MainActivity main, String lpn) {
        ((EditText) main.findViewById(R.id.et_search_input)).setText(lpn);
        main.findViewById(R.id.btn_search_car).performClick();
        ListView list = main.findViewById(R.id.lv_search_car_result);
        Screen.waitFor(() -> list.isShown() && list.getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        main.findViewById(R.id.btn_send).performClick();
    }

    /**
     * An order for this number is placed and taken before login, so the screen offers it at start
     * and opens WaitCarActivity with the order id and the taking vehicle. After the ride starts
     * and finishes, send offers it as unfinished and opens OrderInfoActivity with state 17, and no
     * wait popup is made.
     */
    @Test
    public void unfinishedOrderIsOfferedAtStartAndOnSend() throws Exception {
        long id = order("13900000104", 1, 0);
        JSONObject taken = driver(id, "take");
        login("13900000104");
        MainActivity main = RideTest.main().get();
        Screen.waitFor(() -> Screen.text().contains("您的上一个订单状态已经改变，是否恢复？"));
        click("恢复");
        Intent wait = shadowOf(main).getNextStartedActivity();
        assertEquals(WaitCarActivity.class.getName(), wait.getComponent().getClassName());
        assertEquals("MainActivity", wait.getStringExtra("FromWhere"));
        assertEquals(id, wait.getLongExtra("orderId", 0));
        assertEquals(RideTest.msg(taken).getLong("vid"), wait.getLongExtra("vid", 0));

        driver(id, "start");
        driver(id, "finish");
        RideTest.destination(main).findViewById(R.id.btn_send).performClick();
        Screen.waitFor(() -> Screen.text().contains("您有未完成的订单，是否查看？"));
        click("查看");
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("LastWaitForPay", info.getStringExtra("fromWhere"));
        assertEquals(17, ((OrderInfo) info.getSerializableExtra("OrderInfo")).getState());
        assertNull(MainActivity.orderWaitingTracker);
    }

    @Test
    public void waitEndsOnExpiryAndOnTimeoutAndOffersTheCallCentre() throws Exception {
        login("13900000105");
        MainActivity main = RideTest.destination(RideTest.main().get());
        main.findViewById(R.id.btn_send).performClick();
        Screen.waitFor(() -> MainActivity.orderWaitingTracker != null);
        driver(lastOrderId(), "expire");
        Screen.waitFor(() -> Screen.text().contains("订单超过时效，请重新叫车。"));
        // The wait has ended: its clock no longer runs.
        String time = text(main, R.id.tv_time);
        // 1.5 s of real time plus an idle looper would move a running clock by at least a second,
        // so equal text before and after shows that it stopped.
        Thread.sleep(1500);
        Screen.idle();
        assertEquals(time, text(main, R.id.tv_time));
        click("确定");
        assertFalse(MainActivity.orderWaitingTracker.attached);

        // The clock shows the cars told once a poll has answered; past 90 s the wait times out.
        main.findViewById(R.id.btn_send).performClick();
        Screen.waitFor(() -> MainActivity.orderWaitingTracker.attached);
        // The expected count comes from the server's order info and is turned into a string to
        // match the TextView.
        String told = "" + post("/vn-taxi-api/call/getOrderInfo.do", new JSONObject().put("orderId", lastOrderId())).getInt("notifyCarNum");
        Screen.waitFor(() -> text(main, R.id.tv_notifyCarNum).equals(told));
        tick(92);
        // The mm:ss text is compared as a string, which orders like numbers because both fields
        // are zero-padded; after 92 ticks "01:32" >= "01:31".
        assertTrue(text(main, R.id.tv_time).compareTo("01:31") >= 0);
        assertTrue(Screen.text().contains("等待时间超出司机抢答时效，请您重新叫车。"));
        // Choosing the call centre shows its number, and confirming fires ACTION_CALL with a tel:
        // URI for it; the popup ends detached.
        click("电召中心");
        assertTrue(Screen.texts().contains("0931-96166"));
        click("呼叫");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0931-96166", call.getDataString());
        assertFalse(MainActivity.orderWaitingTracker.attached);
        RideTest.cancel(lastOrderId());
    }

    /**
     * Cancelling before any take succeeds and the server state becomes 39. After a take the cancel
     * is refused, the passenger is sent on as after a take, and the server keeps state 2.
     */
    @Test
    public void cancellingTheWaitChecksWhetherADriverTookTheOrder() throws Exception {
        login("13900000106");
        MainActivity main = RideTest.destination(RideTest.main().get());
        main.findViewById(R.id.btn_send).performClick();
        Screen.waitFor(() -> MainActivity.orderWaitingTracker != null);
        long first = lastOrderId();
        click("取消叫车");
        assertTrue(Screen.text().contains("正在为您寻找空车，您确定要取消叫车吗？"));
        click("确定");
        Screen.waitFor(() -> !MainActivity.orderWaitingTracker.attached);
        assertEquals("取消叫车成功", ShadowToast.getTextOfLatestToast());
        assertEquals(39, RideTest.state(first));

        main.findViewById(R.id.btn_send).performClick();
        Screen.waitFor(() -> MainActivity.orderWaitingTracker.attached);
        long id = lastOrderId();
        JSONObject taken = driver(id, "take");
        click("取消叫车");
        click("确定");
        Screen.waitFor(() -> Screen.text().contains("已经有司机接单了，请与司机联系后再取消订单。"));
        click("确定");
        Intent wait = shadowOf(main).getNextStartedActivity();
        assertEquals("WaitAnswerPopWin", wait.getStringExtra("FromWhere"));
        assertEquals(id, wait.getLongExtra("orderId", 0));
        assertEquals(RideTest.msg(taken).getString("driverName"), wait.getStringExtra("driverName"));
        assertFalse(MainActivity.orderWaitingTracker.attached);
        assertEquals(2, RideTest.state(id));
        // The waiting screen's card shows the driver as the poll's path gives it.
        Robolectric.buildActivity(WaitCarActivity.class, wait).setup();
        click("司机资质");
        // Each text expected on the driver card is built from the same getOrderInfo reply with the
        // card's labels in front; Screen.texts() serves as the assertion message.
        JSONObject o = post("/vn-taxi-api/call/getOrderInfo.do", new JSONObject().put("orderId", id));
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(List.of(String.valueOf(o.getDouble("driverStar")),
                o.getString("carStyle"), "工号：" + o.getString("driverNo"), "服务单位：" + o.getString("company"),
                "监督电话：" + o.getString("watchMobile"), "有效期：" + o.getString("validDate"))));
        RideTest.cancel(id);
    }

    /**
     * Returns 0 when the app has never stored an order id.
     */
    private long lastOrderId() {
        return app.getSharedPreferences("setting", 0).getLong("lastOrderId", 0);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Ticks of the wait clock (its timer's messages), sent at once. */
    private static void tick(int n) throws Exception {
        // The wait clock's handler is private to CallCarWaitPopup and is taken by reflection from
        // the current tracker, so tick needs a wait popup to exist. All n messages are queued
        // first, then handled together by the idle.
        java.lang.reflect.Field f = CallCarWaitPopup.class.getDeclaredField("handler");
        f.setAccessible(true);
        android.os.Handler h = (android.os.Handler) f.get(MainActivity.orderWaitingTracker);
        for (int i = 0; i < n; i++) {
            h.sendEmptyMessage(1001);
        }
        Screen.idle();
    }
}
