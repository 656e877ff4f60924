package com.zenvotec.citylist.res;

import com.zenvotec.passenger.gansu.R;

/**
 * View ids in the city list layouts.
 */
public class Ids {
    public static final int cityName = R.id.tv_city_name;
    public static final int hiddenField = R.id.tv_city_hidden;
}
