/*
 * Robolectric tests of the trip list, the break record list and the scan-code screen, run against
 * the local server that is started before each test. Orders, driver actions and cancellations are
 * made through OrderInfoTest's helpers, and each test uses its own passenger phone number. Both
 * lists load ten rows per page and have one extra row at the end, the load-more footer.
 * scrollToEnd drags a list by touch until its last row shows, which makes the list ask for the
 * next page; scrollPastAFailedPage breaks a list's address for one such load and then checks that
 * the next drag asks again. breaks() leaves the id of its last order in lastBreak, where the break
 * record test reads its time from the server.
 */
package com.zenvotec.passenger.common;

import static com.zenvotec.passenger.common.OrderInfoTest.driver;
import static com.zenvotec.passenger.common.OrderInfoTest.order;
import static com.zenvotec.passenger.common.OrderInfoTest.passenger;
import static com.zenvotec.passenger.common.OrderInfoTest.post;
import static com.zenvotec.passenger.common.OrderInfoTest.server;
import static com.zenvotec.passenger.common.OrderInfoTest.shown;
import static com.zenvotec.passenger.common.OrderInfoTest.tap;
import static com.zenvotec.passenger.common.OrderInfoTest.tripList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvotec.passenger.Screen;
import com.zenvotec.passenger.common.activity.BreakRecordListActivity;
import com.zenvotec.passenger.common.activity.HistoryOrderListActivity;
import com.zenvotec.passenger.common.activity.ScanCodeActivity;
import com.zenvotec.passenger.common.activity.WaitCarActivity;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.gansu.R;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The trip list (HistoryOrderListActivity), the break records (BreakRecordListActivity) and the scan-code screen. */
@RunWith(RobolectricTestRunner.class)
public class TripRecordsTest {

    @Before
    public void startServer() {
        Screen.server();
    }

    @Test
    public void tripListLoadsPagesOfTenAtTheBottom() throws Exception {
        passenger("13900070101");
        for (int i = 0; i < 13; i++) {
            order(0);
        }
        HistoryOrderListActivity list = tripList();
        ListView rows = list.findViewById(R.id.lv_my_trips);
        // Of 13 orders only the first page of 10 loads, plus the footer row: 10 + 1 = 11.
        assertEquals(10 + 1, rows.getCount());
        scrollToEnd(rows);
        // The second page brings the other 3 rows: 13 + 1 = 14.
        Screen.waitFor(() -> rows.getCount() == 13 + 1);
        // A further page comes back empty: the list says it has ended.
        scrollToEnd(rows);
        // 我是有底线的 is the footer's text for the end of the list.
        Screen.waitFor(() -> Screen.text().contains("我是有底线的"));
    }

    @Test
    public void tripListAsksAgainForAPageThatFailed() throws Exception {
        passenger("13900070106");
        for (int i = 0; i < 13; i++) {
            order(0);
        }
        HistoryOrderListActivity list = tripList();
        ListView rows = list.findViewById(R.id.lv_my_trips);
        // The list's address is a static field of HttpRequester, so the helper is given a setter
        // to change and restore it.
        scrollPastAFailedPage(list, rows, HttpRequester.getHisOrderListURL, url -> HttpRequester.getHisOrderListURL = url);
        // After the failure, the retry still loads the missing 3 rows.
        Screen.waitFor(() -> rows.getCount() == 13 + 1);
    }

    @Test
    public void tripListWithoutTripsSaysNoData() throws Exception {
        passenger("13900070102");
        Activity list = tripList();
        // 暂无数据, "no data yet", replaces the list when the passenger has no trips.
        assertEquals("暂无数据", shown(list, R.id.tv_result));
    }

    @Test
    public void tappedTripOpensWhatItsStateNeeds() throws JSONException {
        passenger("13900070103");
        // One order that a driver has taken, then a later one still waiting; in the list, row 0 is
        // the later order and row 1 the taken one.
        int taken = order(0);
        driver(taken, "take");
        int waiting = order(0);
        HistoryOrderListActivity list = tripList();

        tap(list, 0);
        // The tap first shows a "querying order status" toast, then the answer: still waiting for
        // a driver.
        assertEquals("正在查询订单状态...", ShadowToast.getTextOfLatestToast());
        Screen.waitFor(() -> "订单正在等待司机抢答".equals(ShadowToast.getTextOfLatestToast()));

        tap(list, 1);
        // For a taken order the dialog asks whether to go and see the driver who is on the way.
        assertEquals("司机师傅正在火速赶来，是否前往查看？", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tv_dialog_message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        Screen.waitFor(list::isFinishing);
        Intent wait = shadowOf(list).getNextStartedActivity();
        assertEquals(WaitCarActivity.class.getName(), wait.getComponent().getClassName());
        // WaitCarActivity is told where it came from and gets the order id and the phone number
        // the server holds for the order.
        assertEquals("HistoryOrderListActivity", wait.getStringExtra("FromWhere"));
        assertEquals(taken, wait.getLongExtra("orderId", 0));
        assertEquals(server(taken).getString("tel"), wait.getStringExtra("tel"));

        // An order that moved on meanwhile is not reopened.
        list = tripList();
        // The driver starts the trip after the list was loaded, so the state the row shows is out
        // of date when it is tapped.
        driver(taken, "start");
        tap(list, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        // The state is checked again on confirming, and the toast asks for a refresh instead of
        // opening the order.
        Screen.waitFor(() -> "订单状态已改变，请刷新订单。".equals(ShadowToast.getTextOfLatestToast()));
        // Ends both orders, so that neither is left open on the server after the test.
        driver(taken, "finish");
        post(HttpRequester.cancelCallURL, new JSONObject().put("orderId", waiting).put("reason", 1));
    }

    @Test
    public void breakRecordsShowTheShareUsedAndTheRecords() throws Exception {
        passenger("13900070104");
        Activity records = breakRecords();
        // With no breaks, the text praises the clean record and the share used is 0.
        assertEquals("您暂时没有违约记录，请继续保持。", shown(records, R.id.tv_break_info));
        assertEquals("0", shown(records, R.id.tv_percentage));

        // The driver did not find the passenger: the longest reason.
        int notFound = order(0);
        driver(notFound, "take");
        driver(notFound, "notFound");
        // Together with the not-found order this makes 2 breaks; with a limit of 12, 10 remain,
        // and 2 / 12 = 16.67 shows as 16.
        breaks(1);
        records = breakRecords();
        assertEquals("您已有2次违约记录，余10次违约机会，请谨慎下单。", shown(records, R.id.tv_break_info));
        assertEquals("16", shown(records, R.id.tv_percentage));
        ListView rows = records.findViewById(R.id.lv_default_record);
        assertEquals(2 + 1, rows.getCount());
        // The row's day and time are cut from the server's ct value of the latest break:
        // characters 5 to 9 and 11 to 15.
        String ct = server(lastBreak).getString("ct");
        // Row 0 is the latest break, the passenger's own cancellation; row 1 is the driver's
        // not-found order.
        assertEquals(ct.substring(5, 10), ((TextView) rows.getChildAt(0).findViewById(R.id.tv_break_day)).getText().toString());
        assertEquals(ct.substring(11, 16), ((TextView) rows.getChildAt(0).findViewById(R.id.tv_break_time)).getText().toString());
        assertEquals("乘客单方面取消订单违约", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_reason)).getText().toString());
        assertEquals("东方红广场", ((TextView) rows.getChildAt(0).findViewById(R.id.info_order_from)).getText().toString());
        // At 320 dp the day, the time and the whole long reason are each on screen.
        View row = rows.getChildAt(1);
        assertEquals("乘客不在上车位置，司机未接到乘客违约", ((TextView) row.findViewById(R.id.tv_reason)).getText().toString());
        for (int id : new int[] {R.id.tv_break_day, R.id.tv_break_time}) {
            TextView view = row.findViewById(id);
            // A view at least as wide as its measured text shows the text uncut; the text itself
            // is the failure message.
            assertTrue(view.getText().toString(), view.getWidth() >= view.getPaint().measureText(view.getText().toString()));
        }
        TextView reason = row.findViewById(R.id.tv_reason);
        // The view must be as tall as all the lines its layout wrapped the reason into.
        assertTrue(reason.getHeight() >= reason.getLayout().getHeight());
    }

    @Test
    public void breakRecordsAtTheLimitBlacklistAndPage() throws Exception {
        passenger("13900070105");
        // 12 breaks reach the limit: the number is blacklisted and the share is 100.
        breaks(12);
        Activity records = breakRecords();
        assertEquals("您的违约记录已满，为防止恶意下单，您的号码已进入黑名单。", shown(records, R.id.tv_break_info));
        assertEquals("100", shown(records, R.id.tv_percentage));
        ListView rows = records.findViewById(R.id.lv_default_record);
        // 10 rows on the first page plus the footer, then 12 + 1 once the second page is in.
        assertEquals(10 + 1, rows.getCount());
        scrollToEnd(rows);
        Screen.waitFor(() -> rows.getCount() == 12 + 1);
        scrollToEnd(rows);
        // A third drag finds no more rows, and the footer says the list has ended.
        assertEquals("我是有底线的", shown(records, R.id.tv_load_more));
    }

    @Test
    public void breakRecordsAskAgainForAPageThatFailed() throws Exception {
        passenger("13900070107");
        breaks(12);
        Activity records = breakRecords();
        ListView rows = records.findViewById(R.id.lv_default_record);
        scrollPastAFailedPage(records, rows, HttpRequester.getBreakRecordURL, url -> HttpRequester.getBreakRecordURL = url);
        Screen.waitFor(() -> rows.getCount() == 12 + 1);
    }

    @Test
    public void breakRecordsWithoutALimitShowNoShare() throws Exception {
        passenger("13900070108");
        // The server's service settings are changed in place for this test, with a limit of 0.
        JSONObject service = (JSONObject) RideTest.field(RideTest.field(Screen.server(), "platform"), "service");
        service.put("breakLimit", 0);
        try {
            // With no limit the share shows 0, with no division by the limit.
            assertEquals("0", shown(breakRecords(), R.id.tv_percentage));
        } finally {
            // Put back in finally, even when the assertion fails, so that the other tests see the
            // limit of 12 they count on.
            service.put("breakLimit", 12);
        }
    }

    @Test
    public void scanCodeScreenOpensWithItsTitle() {
        Activity scan = Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
        assertEquals("扫码支付", shown(scan, R.id.tv_title));
        // The screen tells the passenger to scan the driver's payment code with WeChat or Alipay.
        assertTrue(Screen.text().contains("请使用微信或支付宝扫描司机出示的收款码完成支付"));
    }

    /** Orders the driver set out for and the passenger then cancelled: each is a break. */
    private int lastBreak;

    private void breaks(int count) throws JSONException {
        for (int i = 0; i < count; i++) {
            // Each break is an order that a driver took and the passenger then cancelled with
            // reason 1.
            lastBreak = order(0);
            driver(lastBreak, "take");
            post(HttpRequester.cancelCallURL, new JSONObject().put("orderId", lastBreak).put("reason", 1));
        }
    }

    private static Activity breakRecords() {
        Activity records = Robolectric.buildActivity(BreakRecordListActivity.class).setup().get();
        // The first page has loaded once the progress bar is hidden; before that the list and
        // texts are not yet set.
        Screen.waitFor(() -> !records.findViewById(R.id.progressBar).isShown());
        return records;
    }

    /** Scrolls to the end while the list's address is not found on the server, then again once it is. */
    private static void scrollPastAFailedPage(Activity a, ListView rows, String url, Consumer<String> setUrl) {
        // An "x" on the end gives an address the server does not know, so the next page fails and
        // the footer shows 加载失败, "load failed".
        setUrl.accept(url + "x");
        scrollToEnd(rows);
        Screen.waitFor(() -> "加载失败".equals(shown(a, R.id.tv_load_more)));
        setUrl.accept(url);
        // With the address restored, the same drag asks for the failed page again.
        scrollToEnd(rows);
    }

    /** Drags the list up with a finger, lifted at rest, until its last row is on screen. */
    private static void scrollToEnd(ListView list) {
        // The finger starts 5 px above the list's bottom edge, so that it lands inside the list.
        float x = list.getWidth() / 2f, bottom = list.getHeight() - 5;
        int drags = 0;
        do {
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
            for (int i = 1; i <= 10; i++) {
                // Ten moves, 20 ms apart, each lift the finger by a tenth of the height; the tenth
                // reaches y = 0.
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, bottom - i * bottom / 10, 0));
            }
            // The finger is held at the top until 500 ms and lifted at 520 ms, so the list sees no
            // speed at the lift and does not fling.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, 0, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_UP, x, 0, 0));
            Screen.idle();
        } while (list.getLastVisiblePosition() < list.getCount() - 1 && ++drags < 10);
    }
}
