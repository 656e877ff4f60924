// Stand-in for the picker library's list adapter of a wheel.
package com.bigkoo.pickerview.adapter;

import java.util.ArrayList;

public class ArrayWheelAdapter<T> {
    private final ArrayList<T> items;

    // length is the library's width hint (longest text); the wheel here sizes itself.
    public ArrayWheelAdapter(ArrayList<T> items, int length) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.size();
    }

    public Object getItem(int index) {
        return items.get(index);
    }
}
