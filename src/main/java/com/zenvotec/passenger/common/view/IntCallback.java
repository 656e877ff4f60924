package com.zenvotec.passenger.common.view;

/**
 * Hands back an int, such as the 0-based row picked in a PopupMenu.
 */
public interface IntCallback {
    void onResult(int value);
}
