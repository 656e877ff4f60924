/*
 * Builds a dialog without a title bar from dialog_common and routes both buttons through one
 * onClick. The button defaults are restored each time the dialog stops, so each showing must be
 * configured again after the dialog is created or reused.
 */
package com.zenvotec.passenger.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenvotec.passenger.gansu.R;

/**
 * Title, message and two buttons. A button without a listener just closes the dialog; a
 * listener closes it itself if it wants to. Callers reuse one dialog, so every dismissal puts
 * the buttons back to their defaults (both shown, "确定"/"取消", no listener): what a call sets
 * lasts for that showing only.
 */
public class CommonDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public CommonDialog(Context context, String message) {
        super(context);
        // requestWindowFeature must run before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        titleView = (TextView) findViewById(R.id.tv_dialog_title);
        messageView = (TextView) findViewById(R.id.tv_dialog_message);
        positiveButton = (Button) findViewById(R.id.btn_dialog_positive);
        negativeButton = (Button) findViewById(R.id.btn_dialog_negative);
        // Both buttons report to this dialog, and onClick tells them apart by comparing the view
        // with positiveButton.
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        // The dialog starts in the same state that every dismissal returns it to.
        resetButtons();
        setMessage(message);
    }

    /**
     * This overloads Dialog.setTitle(CharSequence) for String arguments and writes into the
     * layout's title view, because the window title bar is turned off.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setButtonsVisible(boolean positive, boolean negative) {
        positiveButton.setVisibility(positive ? View.VISIBLE : View.GONE);
        negativeButton.setVisibility(negative ? View.VISIBLE : View.GONE);
    }

    public void setPositiveText(String text) {
        positiveButton.setText(text);
    }

    public void setNegativeText(String text) {
        negativeButton.setText(text);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the positive button takes the negative listener; only these two
        // buttons are registered.
        View.OnClickListener listener = v == positiveButton ? positiveListener : negativeListener;
        if (listener == null) {
            dismiss();
        } else {
            listener.onClick(v);
        }
    }

    /**
     * Cancelling with the back key also ends in dismiss and then onStop, so the reset covers every
     * way the dialog closes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        resetButtons();
    }

    /**
     * The title and message are not reset; they keep their last values until they are set again.
     */
    private void resetButtons() {
        setButtonsVisible(true, true);
        positiveButton.setText("确定");
        negativeButton.setText("取消");
        positiveListener = null;
        negativeListener = null;
    }
}
