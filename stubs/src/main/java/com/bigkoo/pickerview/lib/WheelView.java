// Stand-in for the picker library's wheel, handed on to android.widget.NumberPicker: it shows
// the adapter's items (their toString) followed by the label.
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;

public class WheelView extends NumberPicker {
    private ArrayWheelAdapter<?> adapter;
    private String label = "";

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        showItems();
    }

    public void setLabel(String label) {
        this.label = label;
        showItems();
    }

    public void setCyclic(boolean cyclic) {
        setWrapSelectorWheel(cyclic);
    }

    public void setCurrentItem(int item) {
        setValue(item);
    }

    public int getCurrentItem() {
        return getValue();
    }

    private void showItems() {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // NumberPicker needs at least one value; an empty list shows a blank one.
        String[] texts = new String[Math.max(count, 1)];
        texts[0] = "";
        for (int i = 0; i < count; i++) {
            texts[i] = adapter.getItem(i) + label;
        }
        // The old texts go first: NumberPicker reads them while its range changes.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(texts.length - 1);
        setDisplayedValues(texts);
    }
}
