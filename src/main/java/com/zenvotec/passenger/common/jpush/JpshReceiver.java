/*
 * Receives JPush broadcasts and turns notification extras into screen changes and local
 * order-state updates. For received and opened notifications, it parses the EXTRA string as JSON,
 * strips backslashes from its msg field and parses that as a second object. It then switches on
 * the outer type to start a screen, possibly write a state through OrderDao, and, on the received
 * path, usually cancel the shown notification. Before opening wait-car or order info for some
 * types, it checks static flags on MainActivity, WaitCarActivity and NaviCustomActivity, and shows
 * a toast instead while a trip screen is active. The shared intentBro broadcast tells other
 * listeners which screen is coming through its ToWhere extra.
 */
package com.zenvotec.passenger.common.jpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenvotec.passenger.common.activity.MainActivity;
import com.zenvotec.passenger.common.activity.NaviCustomActivity;
import com.zenvotec.passenger.common.activity.NotReceivePassengerActivity;
import com.zenvotec.passenger.common.activity.OrderInfoActivity;
import com.zenvotec.passenger.common.activity.WaitCarActivity;
import com.zenvotec.passenger.common.database.OrderDao;
import com.zenvotec.passenger.common.util.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光推送 接收器和处理程序
 */
public class JpshReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";
    /**
     * One broadcast intent is reused across calls; each putExtra replaces ToWhere, so the value
     * sent is the one set just before sendBroadcast.
     */
    private Intent intentBro = new Intent("android.intent.action.message");
    /**
     * Replaced with a new OrderDao at the start of each onReceive, so every update in a call goes
     * through the DAO built from that call's context.
     */
    private OrderDao orderDao = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        orderDao = new OrderDao(context);
        context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        // Only the action string picks the branch; each known JPush action is compared in turn,
        // and anything else falls through to the final log.
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户接收到通知");
            String extras = bundle.getString("cn.jpush.android.EXTRA");
            int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");

            //获取一个通知管理器对象
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                // extras must be a JSON object string; a malformed one, or a msg value that is not
                // a JSON object once backslashes are removed, throws JSONException, which is
                // caught below and skips the whole switch.
                JSONObject jsonObj = new JSONObject(extras);
                // optInt returns 0 when type is missing or not numeric, and 0 matches no case, so
                // such a message does nothing.
                int type = jsonObj.optInt("type");
                // Every backslash is removed before msg is parsed as a nested object, including
                // any that belonged to string values inside it.
                String msg = jsonObj.optString("msg").replace("\\", "");
                JSONObject msgJson = new JSONObject(msg);
                int orderId;
                switch (type) {
                    // Type 1 sends the whole bundle to the wait-car screen marked DriverInfo and
                    // then sets the order to DIANZHAO_STATUS_YINGZHAO; unlike the opened path, no
                    // active-trip check is made here.
                    case 1:

                        intentBro.putExtra("ToWhere", "WaitCarActivity");
                        context.sendBroadcast(intentBro);
                        goToWaitCarActivity(context, bundle, "DriverInfo");
                        //取消通知
                        manager.cancel(notificationId);
                        // optInt gives 0 when orderId is absent, and updateState is still called
                        // with that id.
                        orderId = msgJson.optInt("orderId");
                        orderDao.updateState(orderId, Constants.DIANZHAO_STATUS_YINGZHAO);
                        break;
                    case 2:
                        // This type is read from the inner msg object, not the outer one: 1 opens
                        // the wait-car screen as GetInCar, and 2 opens payment and sets
                        // DIANZHAO_STATUS_HEAVY; any other value does nothing and leaves the
                        // notification shown.
                        int type_arrive = msgJson.optInt("type");
                        if (type_arrive == 1) {
                            goToWaitCarActivity(context, bundle, "GetInCar");//司机已到达乘车地点
                            //取消通知
                            manager.cancel(notificationId);
                        } else if (type_arrive == 2) {
                            goToPayActivity(context, bundle);//弹出支付页
                            orderId = msgJson.optInt("orderId");
                            orderDao.updateState(orderId, Constants.DIANZHAO_STATUS_HEAVY);
                            //取消通知
                            manager.cancel(notificationId);
                        }
                        break;
                    case 3:
                        goToWhereAreYouActivity(context, bundle);//您在哪里？
                        //取消通知
                        manager.cancel(notificationId);
                        break;
                    // Type 5 stores the pushed state before deciding on navigation, so the
                    // database changes even when an active trip blocks the jump; in that case the
                    // notification is also left in place.
                    case 5:
                        orderId = msgJson.optInt("orderId");
                        int currentState = msgJson.optInt("state");
                        orderDao.updateState(orderId, currentState);
                        // Three static flags owned by other activities decide whether a trip is in
                        // progress; orderWaitingTracker is null-checked before its attached field
                        // is read.
                        if ((MainActivity.orderWaitingTracker != null && MainActivity.orderWaitingTracker.attached) || WaitCarActivity.resumed == true || NaviCustomActivity.isActive == true) {
                            Toast.makeText(context, "请先完成当前订单后，在我的行程中查看最新订单详情", Toast.LENGTH_LONG).show();
                        } else {
                            goToOrderInfoActivity(context, bundle);//服务消息
                            //取消通知
                            manager.cancel(notificationId);
                        }
                        break;
                    // Type 7 shows the pushed message as a toast and broadcasts ClosePopWin
                    // without starting any activity.
                    case 7:
                        String message = msgJson.optString("message");
                        int result = msgJson.optInt("result");
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        intentBro.putExtra("ToWhere", "ClosePopWin");
                        context.sendBroadcast(intentBro);

                        //取消通知
                        manager.cancel(notificationId);
                        break;

                    case 8:
                    	try {
	                        int tranStat = msgJson.optInt("tranStat");
	                        String orderDateText = msgJson.optString("orderDate");
	                        // orderDate is parsed with this yyyyMMddHHmmss pattern; text it cannot
	                        // read throws ParseException, caught below, which also skips the
	                        // notification cancel.
	                        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	                        Date orderDate;
							orderDate = parseFormat.parse(orderDateText);
	                        SimpleDateFormat displayFormat = new SimpleDateFormat(
	                                "yyyy-MM-dd HH:mm:ss");
	                        String displayDate = displayFormat.format(orderDate);
	                        // The amount arrives as an int in cents: 550 becomes 5.5, and a
	                        // missing amount gives 0.0.
	                        double money = msgJson.optInt("amount") / 100.0;//乘客结算完成之后，返回的金额:如5.50元返回550，4.30元返回430
	                        if (tranStat != 1) {
	                            String comment = msgJson.optString("comment");
	                        }
	
	                        //取消通知
	                        manager.cancel(notificationId);
                        }catch (ParseException e){
                        	e.printStackTrace();
                        }
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
            // Opened notifications go through the same two-step parse as received ones, but
            // nothing is cancelled here, and types 7 and 8 have no case.
            String extras = bundle.getString("cn.jpush.android.EXTRA");
            try {
                JSONObject jsonObj = new JSONObject(extras);
                int type = jsonObj.optInt("type");
                String msg = jsonObj.optString("msg").replace("\\", "");
                JSONObject msgJson = new JSONObject(msg);
                int orderId;
                switch (type) {
                    case 1:
                        // Here, type 1 does respect the active-trip check before opening wait-car,
                        // yet the order state is written either way.
                        if ((MainActivity.orderWaitingTracker != null && MainActivity.orderWaitingTracker.attached) || WaitCarActivity.resumed == true || NaviCustomActivity.isActive == true) {
                            Toast.makeText(context, "请先完成当前订单后，在我的行程中查看最新订单详情", Toast.LENGTH_LONG).show();
                        } else {
                            goToWaitCarActivity(context, bundle, "DriverInfo");
                        }
                        orderId = msgJson.optInt("orderId");
                        orderDao.updateState(orderId, Constants.DIANZHAO_STATUS_YINGZHAO);
                        break;
                    case 2:
                        int type_arrive = msgJson.optInt("type");
                        if (type_arrive == 1) {
                            goToWaitCarActivity(context, bundle, "GetInCar");
                        } else if (type_arrive == 2) {
                            goToPayActivity(context, bundle);
                            orderId = msgJson.optInt("orderId");
                            orderDao.updateState(orderId, Constants.DIANZHAO_STATUS_HEAVY);
                        }
                        break;
                    case 3:
                        goToWhereAreYouActivity(context, bundle);
                        break;
                    case 5:
                        orderId = msgJson.optInt("orderId");
                        int currentState = msgJson.optInt("state");//当前状态
                        orderDao.updateState(orderId, currentState);
                        if ((MainActivity.orderWaitingTracker != null && MainActivity.orderWaitingTracker.attached) || WaitCarActivity.resumed == true || NaviCustomActivity.isActive == true) {
                            Toast.makeText(context, "请先完成当前订单后，在我的行程中查看最新订单详情", Toast.LENGTH_LONG).show();
                        } else {
                            goToOrderInfoActivity(context, bundle);
                        }
                        break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            // Defaults to false when the extra is absent.
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    //打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Reads the notification id as an int and the connection flag as a boolean, and every
        // other key with getString, which gives null for a value of another type.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * Passes the whole push bundle on, tagged with FromWhere; CLEAR_TOP drops activities above an
     * existing WaitCarActivity, and NEW_TASK is needed because a receiver's context is not an
     * activity.
     */
    private void goToWaitCarActivity(Context context, Bundle bundle, String from) {
        Intent intent = new Intent(context, WaitCarActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("FromWhere", from);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void goToPayActivity(Context context, Bundle bundle) {
        // Broadcasts ToWhere=PayActivity before opening OrderInfoActivity; its marker key is
        // lowercase fromWhere, unlike the FromWhere key used for the wait-car screen.
        intentBro.putExtra("ToWhere", "PayActivity");
        context.sendBroadcast(intentBro);
        Intent intent = new Intent(context, OrderInfoActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("fromWhere", "waitForPay");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void goToWhereAreYouActivity(Context context, Bundle bundle) {
        // Same pattern with a WhereAreYouActivity broadcast, but NotReceivePassengerActivity gets
        // no from marker.
        intentBro.putExtra("ToWhere", "WhereAreYouActivity");
        context.sendBroadcast(intentBro);
        Intent intent = new Intent(context, NotReceivePassengerActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void goToOrderInfoActivity(Context context, Bundle bundle) {
        Intent orderIntent = new Intent(context, OrderInfoActivity.class);
        orderIntent.putExtras(bundle);
        orderIntent.putExtra("fromWhere", "waitForExcute");
        // NEW_TASK only, without CLEAR_TOP, so activities above an existing OrderInfoActivity are
        // kept.
        orderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(orderIntent);

    }

    private void goToMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

}
