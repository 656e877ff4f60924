/*
 * Robolectric tests of the screen helpers that every activity has, using ScanCodeActivity as a
 * real screen to run them on. Each test opens a fresh screen and reads texts from its one dialog
 * field, which the helpers reuse from call to call. The tests cover the message and button
 * dialogs, the call dialog and its number masking, the request for the phone permission, the
 * prompt for network settings, and the prompt about location providers.
 */
package com.zenvotec.passenger.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.zenvotec.passenger.Screen;
import com.zenvotec.passenger.gansu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What CommonActivity and BaseActivity give every screen: dialogs, calls, prompts, permissions. */
@RunWith(RobolectricTestRunner.class)
public class ScreenServicesTest {

    private ScanCodeActivity open() {
        // setup() runs create, start and resume, so checks made on resume, such as the network
        // check, have already run.
        return Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
    }

    private static String text(ScanCodeActivity a, int id) {
        // Reads from the activity's one reused dialog, so a dialog must have been shown first.
        return ((TextView) a.dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void reusedDialogKeepsNothingFromTheCallBefore() {
        ScanCodeActivity a = open();
        boolean[] called = {false};
        // An empty title falls back to 提示, "notice"; a null listener on the negative button just
        // closes the dialog.
        a.showDialogWithButtons("", "m1", "呼叫", v -> called[0] = true, "不要", null);
        assertEquals("提示", text(a, R.id.tv_dialog_title));
        assertEquals("呼叫", text(a, R.id.btn_dialog_positive));
        a.dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(called[0]);
        // A positive listener that is given runs, and the dialog stays open.
        assertTrue(a.dialog.isShowing());
        a.dialog.findViewById(R.id.btn_dialog_negative).performClick();
        assertFalse(a.dialog.isShowing());

        // Reuse must not keep the last call's label or listener: the positive button reads 确定
        // again, the negative one is hidden, and a click only closes the dialog.
        a.showDialogWithOptions("标题", "m2", true, false);
        assertEquals("确定", text(a, R.id.btn_dialog_positive));
        assertEquals(View.GONE, a.dialog.findViewById(R.id.btn_dialog_negative).getVisibility());
        called[0] = false;
        a.dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertFalse(called[0]);
        assertFalse(a.dialog.isShowing());

        a.showMessageDialog("标题", "m3");
        // showMessageDialog shows the negative button again, labelled 取消.
        assertEquals(View.VISIBLE, a.dialog.findViewById(R.id.btn_dialog_negative).getVisibility());
        assertEquals("取消", text(a, R.id.btn_dialog_negative));
    }

    @Test
    public void callDialogMasksMobileNumbersAndDialsTheFullOne() {
        ScanCodeActivity a = open();
        a.showCallDialog("13800001234");
        // An 11-digit mobile number shows with its middle four digits masked, 138****1234, but the
        // call dials the whole number.
        assertEquals("138****1234", text(a, R.id.tv_dialog_message));
        a.dialog.findViewById(R.id.btn_dialog_positive).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800001234", call.getDataString());

        a.showCallDialog("0931-8888888");
        // A landline with an area code and a dash is shown unmasked.
        assertEquals("0931-8888888", text(a, R.id.tv_dialog_message));
        a.showCallDialog("null");
        // The text "null" counts as no number: a toast says no valid number was found and no
        // dialog is shown.
        assertEquals("未取得有效号码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialingAsksForThePermissionThenShowsTheCall() {
        ScanCodeActivity a = open();
        a.dialPhoneNumber("13800001234");
        // Without CALL_PHONE the screen first asks for it under code 1003, and no dialog exists
        // yet.
        assertEquals(1003, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(a.dialog);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not answer permission requests, so the grant is delivered by hand, and
        // the call dialog then shows.
        a.onRequestPermissionsResult(1003, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("138****1234", text(a, R.id.tv_dialog_message));
    }

    @Test
    public void offlineResumeOffersNetworkSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: resuming the screen opens an alert asking whether to open the
        // settings.
        shadowOf(cm).setActiveNetworkInfo(null);
        ScanCodeActivity a = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络连接不可用,是否进行设置?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings screen is started after the click, from queued work that idle lets run.
        Screen.idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void locationPromptNamesTheProviderThatIsOff() {
        ScanCodeActivity a = open();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // GPS off with network on: the prompt names GPS, and its negative button reads "cruelly
        // refuse".
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        a.checkLocationProviders();
        assertEquals("亲，为确保获取到准确的位置信息，请您开启GPS定位功能。", text(a, R.id.tv_dialog_message));
        assertEquals("残忍拒绝", text(a, R.id.btn_dialog_negative));
        a.dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Closed first so that isShowing below can only be true if the second check showed it
        // again.
        a.dismissDialog();
        a.checkLocationProviders();
        assertFalse(a.dialog.isShowing());
        // The earlier settings intent was already taken, so null means the second check started
        // nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
