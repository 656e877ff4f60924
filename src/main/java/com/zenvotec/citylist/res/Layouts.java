package com.zenvotec.citylist.res;

import com.zenvotec.passenger.gansu.R;

/**
 * Layouts of the city list.
 */
public class Layouts {
    public static final int cityItem = R.layout.city_item;
}
