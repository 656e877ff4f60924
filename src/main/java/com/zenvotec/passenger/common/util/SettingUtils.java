package com.zenvotec.passenger.common.util;

import android.content.Context;

public class SettingUtils {

	public static void saveSound(Context context, boolean isSound) {
		// commit writes at once; its result is discarded.
		context.getSharedPreferences("Sound", Context.MODE_PRIVATE).edit()
				.putBoolean("isSound", isSound).commit();
	}

	public static boolean isSound(Context context) {
		// Defaults to sound on when nothing was saved.
		return context.getSharedPreferences("Sound", Context.MODE_PRIVATE)
				.getBoolean("isSound", true);
	}

}
