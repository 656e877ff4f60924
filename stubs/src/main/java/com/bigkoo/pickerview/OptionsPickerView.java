// Stand-in for the picker library's three-wheel picker: wheels 2 and 3 follow the choice of the
// wheels before them (with linkage), and "确定" hands the three indices to the listener.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.view.BasePickerView;

import java.util.ArrayList;

/**
 * Builds its title bar and three wheels in code, where the library inflates them from its own
 * layout.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final TextView tvTitle;
    private final WheelView wheel1;
    private final WheelView wheel2;
    private final WheelView wheel3;
    private ArrayList<ArrayList<T>> options2Items;
    private ArrayList<ArrayList<ArrayList<T>>> options3Items;
    private boolean linkage;
    private OnOptionsSelectListener optionsSelectListener;

    public OptionsPickerView(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.addView(button(context, "取消", "cancel"));
        tvTitle = new TextView(context);
        tvTitle.setGravity(Gravity.CENTER);
        bar.addView(tvTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(button(context, "确定", "submit"));
        LinearLayout wheels = new LinearLayout(context);
        wheel1 = wheel(wheels);
        wheel2 = wheel(wheels);
        wheel3 = wheel(wheels);
        wheel1.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (linkage) {
                showOptions2();
                showOptions3();
            }
        });
        wheel2.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (linkage) {
                showOptions3();
            }
        });
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(bar);
        panel.addView(wheels);
        contentContainer.addView(panel);
    }

    private Button button(Context context, String text, String tag) {
        Button button = new Button(context);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(this::onClick);
        return button;
    }

    private WheelView wheel(LinearLayout wheels) {
        WheelView wheel = new WheelView(wheels.getContext());
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    private void onClick(View v) {
        if ("submit".equals(v.getTag()) && optionsSelectListener != null) {
            optionsSelectListener.onOptionsSelect(wheel1.getCurrentItem(), wheel2.getCurrentItem(),
                    wheel3.getCurrentItem());
        }
        dismiss();
    }

    // The last two values are the app's fork's first offered hour and minute slot; the lists
    // handed in already start there, so the wheels need nothing more from them.
    public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items,
            ArrayList<ArrayList<ArrayList<T>>> options3Items, boolean linkage,
            int initialHourIndex, int initialMinuteIndex) {
        // Both inner lists must be non-null here, unlike the library, which hides the second or
        // third wheel when its list is null.
        this.options2Items = options2Items;
        this.options3Items = options3Items;
        this.linkage = linkage;
        wheel1.setAdapter(new ArrayWheelAdapter<>(options1Items, 4));
        setSelectOptions(0, 0, 0);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        wheel1.setCurrentItem(option1);
        showOptions2();
        wheel2.setCurrentItem(option2);
        showOptions3();
        wheel3.setCurrentItem(option3);
    }

    // Without linkage, wheels 2 and 3 keep the first lists.
    private void showOptions2() {
        wheel2.setAdapter(new ArrayWheelAdapter<>(options2Items.get(linkage ? wheel1.getCurrentItem() : 0), 4));
    }

    private void showOptions3() {
        wheel3.setAdapter(new ArrayWheelAdapter<>(options3Items.get(linkage ? wheel1.getCurrentItem() : 0)
                .get(linkage ? wheel2.getCurrentItem() : 0), 4));
    }

    public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        wheel1.setCyclic(cyclic1);
        wheel2.setCyclic(cyclic2);
        wheel3.setCyclic(cyclic3);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        optionsSelectListener = listener;
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }
}
