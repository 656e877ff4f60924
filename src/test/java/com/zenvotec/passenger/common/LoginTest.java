/*
 * Runs InputPhoneNumberActivity under Robolectric against a local server: the captcha gate on the
 * SMS button, the confirm dialog, the countdown, the SMS code check, and what a good login stores.
 * The server's operator smsCode endpoint returns the code last sent to a phone, so a test can type
 * it. register uses the same step to create a passenger the server knows. After a login, the tests
 * compare the "setting" preferences, the server's uid and the JPush alias.
 */
package com.zenvotec.passenger.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvotec.passenger.Screen;
import com.zenvotec.passenger.common.activity.InputPhoneNumberActivity;
import com.zenvotec.passenger.common.activity.MainActivity;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.view.CaptchaGenerator;
import com.zenvotec.passenger.gansu.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.jpush.android.api.JPushInterface;

/** Phone verification and login (InputPhoneNumberActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
    /**
     * Base URL of the passenger call endpoints; register and the uid lookup append the endpoint
     * name.
     */
    static final String API = "http://127.0.0.1:18601/vn-taxi-api/call/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void verifyPhoneFromMainAndLogIn() throws Exception {
        // The server is started before any screen or request.
        Screen.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_menu).performClick();
        // With no login, the menu button queues InputPhoneNumberActivity, and that Intent builds
        // the login screen.
        InputPhoneNumberActivity login = Robolectric.buildActivity(InputPhoneNumberActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View send = login.findViewById(R.id.btn_msg_verify);
        // The SMS button starts unclickable and only becomes clickable once a phone number and the
        // shown captcha are entered.
        assertFalse(send.isClickable());
        type(login, R.id.et_phone_num, "13900001111");
        // The captcha is typed in upper case and still accepted, so its check ignores case.
        type(login, R.id.et_random_verify, CaptchaGenerator.getInstance().getCode().toUpperCase());
        assertTrue(send.isClickable());
        send.performClick();
        // Sending first asks to confirm the number in a dialog; the send goes on only after its
        // positive button.
        assertTrue(Screen.text().contains("确定使用13900001111号码打车吗？"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        Screen.waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a send, the button shows a countdown of digits followed by 秒 and cannot be tapped.
        assertTrue(((Button) send).getText().toString().matches("\\d+秒"));
        assertFalse(send.isClickable());

        type(login, R.id.et_msg_verify, smsCode("13900001111"));
        login.findViewById(R.id.btn_verify_ok).performClick();
        Screen.waitFor(login::isFinishing);
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
        SharedPreferences setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        assertEquals("13900001111", setting.getString("PhoneNumber", null));
        // The uid the server reports for the phone must equal the UID the app stored, and the
        // JPush alias becomes the phone number.
        long uid = new JSONObject(HttpRequester.doPost(new JSONObject().put("tel", "13900001111"),
                API + "getUserOfService.do")).getLong("id");
        assertTrue(uid > 0);
        assertEquals(uid, setting.getLong("UID", -1));
        assertEquals("13900001111", JPushInterface.alias);
    }

    @Test
    public void captchaNumberCountdownAndWrongCode() throws Exception {
        Screen.server();
        InputPhoneNumberActivity login = Robolectric.buildActivity(InputPhoneNumberActivity.class).setup().get();
        Button send = login.findViewById(R.id.btn_msg_verify);
        String first = CaptchaGenerator.getInstance().getCode();
        // The code without its first character leaves the button disabled.
        type(login, R.id.et_random_verify, first.substring(1));
        assertFalse(send.isClickable());
        // Tapping the picture makes a new code: the old one no longer opens the button.
        login.findViewById(R.id.iv_showCode).performClick();
        String second = CaptchaGenerator.getInstance().getCode();
        type(login, R.id.et_random_verify, first);
        // A new code can by chance equal the old one ignoring case, so the expected state follows
        // that comparison rather than being fixed to false.
        assertEquals(first.equalsIgnoreCase(second), send.isClickable());
        type(login, R.id.et_random_verify, second);
        assertTrue(send.isClickable());

        // A number the app rejects opens an error dialog, which is dismissed before a valid number
        // is tried.
        type(login, R.id.et_phone_num, "12345678901");
        send.performClick();
        assertTrue(Screen.text().contains("请输入正确的手机号码！"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();

        type(login, R.id.et_phone_num, "13900002222");
        send.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        Screen.waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(send.isClickable());
        // Advancing the main looper's clock by 60 s runs the countdown to its end: the button
        // reads 重新获取 and can be tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", send.getText().toString());
        assertTrue(send.isClickable());

        View ok = login.findViewById(R.id.btn_verify_ok);
        String code = smsCode("13900002222");
        // Five of the six digits leave OK disabled; any six digits enable it, right or wrong.
        type(login, R.id.et_msg_verify, code.substring(1));
        assertFalse(ok.isClickable());
        // A six-digit code that always differs from the real one: add 1, wrap with mod 1000000,
        // and pad to six digits, so "999999" becomes "000000" and "012345" becomes "012346".
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        type(login, R.id.et_msg_verify, wrong);
        assertTrue(ok.isClickable());
        ok.performClick();
        Screen.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the screen open and stores no phone number.
        assertFalse(login.isFinishing());
        assertNull(app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("PhoneNumber", null));
    }

    /**
     * setText notifies any TextWatcher on the field, which is how the buttons above change state.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The code the SMS gateway (operator endpoint) last sent to a phone. */
    static String smsCode(String tel) throws Exception {
        // Posts the phone to the operator smsCode endpoint and returns the "code" field of its
        // JSON reply.
        return new JSONObject(HttpRequester.doPost(new JSONObject().put("tel", tel),
                "http://127.0.0.1:18601/operator/smsCode")).getString("code");
    }

    /** A passenger the server knows, registered by SMS code as the app does; returns the uid. */
    static long register(String tel) throws Exception {
        // The first call, with an empty code, makes the server send one; only then can smsCode
        // read it for the second call, whose reply holds the uid.
        HttpRequester.doPost(new JSONObject().put("tel", tel).put("code", ""), API + "register.do");
        return new JSONObject(HttpRequester.doPost(new JSONObject().put("tel", tel).put("code", smsCode(tel)),
                API + "register.do")).getLong("uid");
    }
}
