/*
 * Verifies the user's phone number with two server round-trips and then remembers it. A drawn
 * captcha has to be typed correctly (case is ignored) before the SMS button becomes clickable.
 * After the user confirms the dialog, a background thread posts the number with an empty code to
 * registerURL, and the reply comes back as message 1001, which starts a 60-second resend countdown
 * when rc is 0. Once six characters are typed, the confirm button posts the number and code to the
 * same URL. Message 1002 with rc 0 stores the number and uid in the "setting" preferences, sets
 * the push alias and closes the screen. The click handlers, worker threads, handler and timer
 * share the static number and code fields and the countDownTimer field.
 */
package com.zenvotec.passenger.common.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.util.Tools;
import com.zenvotec.passenger.common.view.CaptchaGenerator;
import com.zenvotec.passenger.gansu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InputPhoneNumberActivity extends BaseActivity {
    private final static String TAG = InputPhoneNumberActivity.class.getSimpleName();
    private Button backButton;
    /**
     * Static. Overwritten from the input at the start of every onClick, then read later by the
     * request threads; the 1002 branch saves the number its request sent.
     */
    private static String phoneNumber;
    /**
     * Static like phoneNumber: it is set from the SMS code field on every click and read by the
     * verification thread. The send-code request puts an empty code instead.
     */
    private static String verifyCode;
    private Button sendCodeButton;
    private Button verifyOkButton;
    private SharedPreferences settings;
    private EditText phoneNumberInput;
    private EditText randomCodeInput;
    private EditText codeInput;
    private ImageView codeImage;
    /**
     * Lower-cased text of the captcha on screen, so the watcher only has to lower-case what is
     * typed: typing "K7PQ" against "k7pq" still matches.
     */
    private String realCode;
    /**
     * Non-null only while the resend countdown runs. The 1001 success branch sets it, onFinish
     * clears it, and the captcha watcher checks it.
     */
    private ResendCodeTimer countDownTimer;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setUpContent(savedInstanceState, (R.layout.activity_input_phone_number));
    }

    @Override
    protected void initViews() {
        super.initViews();
        sendCodeButton = (Button) findViewById(R.id.btn_msg_verify);
        sendCodeButton.setOnClickListener(this);
        // Setting the listener makes it clickable; it stays unclickable until the captcha matches.
        sendCodeButton.setClickable(false);

        verifyOkButton = (Button) findViewById(R.id.btn_verify_ok);
        verifyOkButton.setOnClickListener(this);
        // Stays unclickable until the code field holds six characters; the watcher that enables it
        // is added in initData.
        verifyOkButton.setClickable(false);

        backButton = (Button) findViewById(R.id.btn_main_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText("验证手机");
        codeInput = (EditText) findViewById(R.id.et_msg_verify);
        phoneNumberInput = (EditText) findViewById(R.id.et_phone_num);
        phoneNumberInput.requestFocus();
        randomCodeInput = (EditText) findViewById(R.id.et_random_verify);

        codeImage = (ImageView) findViewById(R.id.iv_showCode);
        codeImage.setImageBitmap(CaptchaGenerator.getInstance().createBitmap());
        // Read right after createBitmap, the same order the image refresh in onClick uses.
        realCode = CaptchaGenerator.getInstance().getCode().toLowerCase();
        codeImage.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        phoneNumberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 图形验证码输入正确后才允许获取短信验证码
        randomCodeInput.addTextChangedListener(new TextWatcher() {
            // Runs on every edit, so the button follows each keystroke. With realCode "k7pq",
            // typing "k7p" disables it and adding "q" enables it.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While the countdown runs the button stays as the timer sets it.
                if (countDownTimer != null) {
                    return;
                }
                if (realCode.equals(s.toString().toLowerCase())) {
                    sendCodeButton.setClickable(true);
                    sendCodeButton.setBackgroundResource(R.drawable.common_btn_selector);
                } else {
                    sendCodeButton.setClickable(false);
                    // The hint-colour background is how the disabled state is shown;
                    // common_btn_selector marks it enabled.
                    sendCodeButton.setBackgroundResource(R.color.textColorHint);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // Private preferences file that the 1002 branch writes to, under the keys PhoneNumber and
        // UID.
        settings = getSharedPreferences("setting",MODE_PRIVATE);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length check trims the text, so " 123456 " enables the button. The request
                // itself sends the field text as it stands, without trimming.
                if(s.toString().trim().length() == 6){
                    verifyOkButton.setClickable(true);
                    verifyOkButton.setBackgroundResource(R.drawable.common_btn_selector);
                }else{
                    verifyOkButton.setClickable(false);
                    verifyOkButton.setBackgroundResource(R.color.textColorHint);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    // 1001: 获取验证码的结果; 1002: 验证结果
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The spinner is hidden for both kinds of message, although only the send-code path
            // shows it.
            progressBar.setVisibility(View.GONE);
            if (msg.what == 1001) {
                // Checks the number that was sent, not the field, which may have changed since.
                if (phoneNumber.length() != 11) {
                    Toast.makeText(InputPhoneNumberActivity.this, "请输入正确的电话号码", Toast.LENGTH_SHORT).show();
                } else {
                    // msg.obj is the string doPost returned. A null value and the server-not-found
                    // text are handled before any JSON parsing.
                    String ret = (String) msg.obj;
                    if (ret != null) {
                        if (ret.equals("找不到服务器")) {
                            Toast.makeText(InputPhoneNumberActivity.this, ret, Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONObject resp = new JSONObject(ret);
                                // optInt gives 0 when "rc" is missing or not a number, so such a
                                // reply takes the success branch.
                                int respCode = resp.optInt("rc");
                                if (respCode == 0) {
                                    Toast.makeText(InputPhoneNumberActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                                    // A 60000 ms countdown with 1000 ms ticks, so the button
                                    // counts down about once a second for a minute.
                                    countDownTimer = new ResendCodeTimer(60000, 1000);
                                    // Now that countDownTimer is non-null, the captcha watcher
                                    // leaves the button alone until onFinish clears it.
                                    countDownTimer.start();
                                    codeInput.requestFocus();
                                }else{
                                    Toast.makeText(InputPhoneNumberActivity.this, "验证码发送失败,请重新发送。", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(InputPhoneNumberActivity.this, "验证码发送失败,请重新发送。", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else{
                        Toast.makeText(InputPhoneNumberActivity.this, "验证码发送失败,请重新发送。", Toast.LENGTH_SHORT).show();
                        Log.e("222","2222");
                    }
                }
            }else if(msg.what == 1002){
                String ret = (String)msg.obj;
                if(ret != null && !ret.equals("找不到服务器")){
                    try {
                        JSONObject jsonObject = new JSONObject(ret);
                        // As in 1001, a missing rc reads as 0 and counts as success.
                        int respCode = jsonObject.optInt("rc");
                        if(respCode == 0){
                            // The stored UID is -1 when the reply has no uid or holds JSON null.
                            long uid = -1;
                            if (jsonObject.has("uid") && !jsonObject.isNull("uid")) {
                                uid = jsonObject.optLong("uid");
                            }
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("PhoneNumber", msg.getData().getString("tel"));
                            editor.putLong("UID",uid);
                            // commit writes synchronously, so the values are saved before
                            // setPushAlias runs and the activity closes.
                            editor.commit();
                            Toast.makeText(InputPhoneNumberActivity.this,"验证成功",Toast.LENGTH_SHORT).show();
                            sendCodeButton.setText("验证码");
                            YXApplication.getInstance().setPushAlias();
                            InputPhoneNumberActivity.this.finish();
                        }else{
                            Toast.makeText(InputPhoneNumberActivity.this,"验证码错误",Toast.LENGTH_SHORT).show();
                            sendCodeButton.setText("验证码");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(InputPhoneNumberActivity.this,"连接服务器异常",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(InputPhoneNumberActivity.this,"连接服务器异常",Toast.LENGTH_SHORT).show();
                    sendCodeButton.setText("验证码");
                }
            }
        }
    };

    /**
     * An inner class, so its callbacks can reach the activity's button and its countDownTimer
     * field; the 1001 branch creates it.
     */
    class ResendCodeTimer extends CountDownTimer {

        public ResendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Clearing the field gives button control back to the captcha watcher. The button is
            // enabled here whether or not the captcha still matches.
            countDownTimer = null;
            sendCodeButton.setText("重新获取");
            sendCodeButton.setClickable(true);
            sendCodeButton.setBackgroundResource(R.drawable.common_btn_selector);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 45500 ms left shows "45秒".
            sendCodeButton.setText((millisUntilFinished / 1000) + "秒");
            sendCodeButton.setClickable(false);
            // Every tick disables the button again and shows the countdown background.
            sendCodeButton.setBackgroundResource(R.drawable.yellow);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish calls from touching the views once the
        // activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Both fields are read before the switch, so back and captcha-image clicks also overwrite
        // the static number and code.
        phoneNumber = phoneNumberInput.getText().toString();
        verifyCode = codeInput.getText().toString();
        switch (v.getId()) {
            case R.id.btn_main_back:
                InputPhoneNumberActivity.this.finish();
                break;
            // Draws a new captcha. The typed text is checked again only when it next changes, so
            // the send button keeps its current state until then.
            case R.id.iv_showCode :
                codeImage.setImageBitmap(CaptchaGenerator.getInstance().createBitmap());
                realCode = CaptchaGenerator.getInstance().getCode().toLowerCase();
                Log.v(TAG, "realCode" + realCode);
                break;

            case R.id.btn_msg_verify: {
                // The number is checked by Tools.isMobileNO. If the check fails, a dialog is shown
                // and no request is made.
                if (!Tools.isMobileNO(phoneNumber)) {
                    showMessageDialog("提示", "请输入正确的手机号码！");
                } else {
                    String message = "确定使用" + phoneNumber + "号码打车吗？";
                    // The request starts only if the user presses the confirm button; the cancel
                    // button has a null listener.
                    showDialogWithButtons("提示", message, "确定", new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                            // Stays visible until the handler receives message 1001.
                            progressBar.setVisibility(View.VISIBLE);
                            //点击验证码发送按钮的请求，根据手机号获取验证码
                            //新开一条线程进行网络访问
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the same endpoint as verification. Here the code is
                                    // empty; in the verify path it is the typed code.
                                    final JSONObject request = new JSONObject();
                                    try {
                                        request.put("tel", phoneNumber);
                                        request.put("code", "");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // doPost returns the reply text, or null, on this worker
                                    // thread; the handler then reads it as message 1001.
                                    String ret = HttpRequester.doPost(request, HttpRequester.registerURL);
                                    Log.e("code","obj: " + request);
                                    Log.e("code","ret: " + ret);
                                    handler.obtainMessage(1001, ret).sendToTarget();
                                }
                            }).start();
                            // The dialog closes as soon as the thread starts, without waiting for
                            // the reply.
                            dismissDialog();
                        }
                    }, "取消", null);
                }
                break;
            }
            case R.id.btn_verify_ok :
                verifyCode = codeInput.getText().toString();
                if (phoneNumberInput.getText().length() == 11) {
                    String message = "确定使用" + phoneNumber + "号码打车吗？";
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final JSONObject request = new JSONObject();
                        try {
                            request.put("tel", phoneNumber);
                            request.put("code", verifyCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String ret = HttpRequester.doPost(request, HttpRequester.registerURL);
                        Message reply = handler.obtainMessage(1002, ret);
                        // getData creates the message's Bundle when needed. The number this
                        // request actually sent rides along with the reply.
                        reply.getData().putString("tel", request.optString("tel"));
                        reply.sendToTarget();
                    }
                }).start();
                break;
        }
    }
}
