/*
 * Shown from a push message saying the passenger was not picked up. initData parses the JPush
 * extra: its "msg" field is a JSON string that is parsed a second time after its backslashes are
 * stripped. It then sets the local order to state 35 through OrderDao and picks one of two reason
 * texts from "flag". The buttons close the screen or open the dialer with the received number.
 */
package com.zenvotec.passenger.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvotec.passenger.common.database.OrderDao;
import com.zenvotec.passenger.gansu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotReceivePassengerActivity extends BaseActivity {
    private Button backButton;
    private String licensePlate;
    private long orderId;
    /**
     * Parsed with getLong, so "tel" has to be numeric in the message; the dial URI is built from
     * that long.
     */
    private long phoneNumber;
    private long vehicleId;
    /**
     * Stays 0 if parsing fails before "flag" is read, which selects the first reason text.
     */
    private int reasonCode;
    private OrderDao orderDao;
    private Button cancelButton;
    private TextView reasonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setUpContent(savedInstanceState, R.layout.activity_not_receive_passenger);
    }

    @Override
    protected void initViews() {
        super.initViews();

        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText("未接到乘客");
        backButton = (Button) findViewById(R.id.btn_main_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        reasonText = (TextView)findViewById(R.id.tv_reason);
    }

    @Override
    protected void initData() {
        super.initData();
        orderDao = new OrderDao(this);

        try {
            Bundle bundle = getIntent().getExtras();
            String message = bundle.getString("cn.jpush.android.EXTRA");
            JSONObject extraJson = new JSONObject(message);
            String formatMsg = extraJson.getString("msg");
            // Every backslash is removed so that escaped quotes become plain ones before the
            // second parse: {\"orderId\":5} becomes {"orderId":5}.
            formatMsg = formatMsg.replace("\\", "");
            JSONObject msgJson = new JSONObject(formatMsg);
            licensePlate = msgJson.getString("lpn");
            // getLong throws JSONException when the key is missing, which skips the remaining
            // fields and the state update.
            orderId = msgJson.getLong("orderId");
            phoneNumber = msgJson.getLong("tel");
            vehicleId = msgJson.getLong("vid");
            reasonCode = msgJson.getInt("flag");
            //更新订单状态为35（未接到乘客）
            orderDao.updateState((int) orderId, 35);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only 0 and 1 set a text; any other flag leaves the layout's own text.
        if(reasonCode == 0) {
            reasonText.setText("司机师傅已到达您叫车位置，但未找到您，请确定您的位置。");
        }else if(reasonCode ==1){
            reasonText.setText("司机师傅临时有事，不能过来接您了，请您重新下单。");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_main_back:
                NotReceivePassengerActivity.this.finish();
                break;
            case R.id.btn_cancel:
                NotReceivePassengerActivity.this.finish();
                break;
            case R.id.btn_call_driver:
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // places the call.
                Intent dial = new Intent(Intent.ACTION_DIAL);
                dial.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(dial);
                break;
        }
    }
}
