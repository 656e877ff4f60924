/*
 * A dialog that lets the user pick one entry from a list on a single scrolling wheel. The
 * constructor inflates the layout into the base picker's content container and wires the submit
 * and cancel buttons to this class's click handler. setData installs the list on the wheel, and
 * the other setters pass straight through to the wheel or title. Confirming reports the wheel's
 * current index to the listener, if one is set, and then closes the dialog.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.view.BasePickerView;

import java.util.ArrayList;

public class SingleOptionsPickerView<T> extends BasePickerView implements
        View.OnClickListener {
    private OnOptionsSingleSelectListener optionsSingleSelectListener;
    /**
     * The tags let the one shared onClick tell the two buttons apart.
     */
    private static final String TAG_SUBMIT = "submit", TAG_CANCEL = "cancel";
    WheelView wheelView;
    private TextView tvTitle;
    private View btnSubmit, btnCancel;

    // Constructor
    public SingleOptionsPickerView(Context context) {
        super(context);
        // Inflation has to come first, because every findViewById below looks up views inside this
        // layout.
        LayoutInflater.from(context).inflate(R.layout.single_pickerview_options, contentContainer);
        // -----title
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setTag(TAG_SUBMIT);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setTag(TAG_CANCEL);
        btnSubmit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        // ------内容
        findViewById(R.id.optionspicker);

        wheelView = (WheelView) findViewById(R.id.options);

    }

    /**
     * Set picker data
     *
     * @param optionsItems
     */
    public void setData(ArrayList<T> optionsItems) {
        wheelView.setAdapter(new ArrayWheelAdapter(optionsItems, optionsItems.size()));
        // setData resets the selection to the first item, so call setCurrentItem after setData or
        // its choice is lost.
        wheelView.setCurrentItem(0);// 初始化时显示的数据
    }

    /**
     * Set current picker item
     *
     * @param item
     */
    public void setCurrentItem(int item) {
        wheelView.setCurrentItem(item);// 初始化时显示的数据
    }

    /**
     * Set units
     *
     * @param label
     */
    public void setLabels(String label) {
        wheelView.setLabel(label);
    }

    /**
     * Item of whether go around
     *
     * @param cyclic
     */
    public void setCyclic(boolean cyclic) {
        wheelView.setCyclic(cyclic);
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        // Any tag other than cancel counts as submit.
        if (tag.equals(TAG_CANCEL)) {
            dismiss();
        } else {
            if (optionsSingleSelectListener != null) {
                // The listener gets a zero-based index, not the item, so the caller maps it back
                // into the list it gave to setData.
                optionsSingleSelectListener.onOptionsSelect(wheelView.getCurrentItem());
            }
            dismiss();
        }
    }

    /**
     * Set listener
     *
     * @param listener
     */
    public void setOnoptionsSingleSelectListener(OnOptionsSingleSelectListener listener) {
        this.optionsSingleSelectListener = listener;
    }

    public void setTitle(String s) {
        tvTitle.setText(s);
    }

    public interface OnOptionsSingleSelectListener {
        void onOptionsSelect(int options);
    }

}
