// Stand-in for the swipe menu library's list: a row swiped left (or long-pressed) shows, at its
// right end, the buttons its SwipeMenuCreator made; a tap on one calls the OnMenuItemClickListener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Unlike the library, which slides the row aside to show a menu laid out behind it, this stub
 * rebuilds the open row through its adapter and puts the buttons after the row's content, with no
 * animation.
 */
public class SwipeMenuListView extends ListView {
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private MenuAdapter menuAdapter;
    // The row whose menu is shown, -1 for none.
    private int openPosition = -1;
    private float downX;
    private float downY;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A long press opens the row's menu here, while the library leaves long presses to the
        // app; an app's own long-click listener replaces this one.
        setOnItemLongClickListener((parent, view, position, id) -> {
            openMenu(position);
            return true;
        });
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = -1;
        menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                // Left opens the row's menu, right closes it; either way the row is not clicked.
                openMenu(dx < 0 ? pointToPosition((int) downX, (int) downY) : -1);
                ev.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(ev);
    }

    private void openMenu(int position) {
        openPosition = position;
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public interface OnMenuItemClickListener {
        // Returns false to close the menu.
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    // Puts each row of the app's adapter in a horizontal row, followed by its menu when open.
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            View content = adapter.getView(position, row == null ? null : row.getChildAt(0), parent);
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
            }
            row.removeAllViews();
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            row.addView(content, new LinearLayout.LayoutParams(0,
                    lp == null ? LayoutParams.WRAP_CONTENT : lp.height, 1));
            if (position == openPosition && menuCreator != null) {
                final SwipeMenu menu = new SwipeMenu();
                menuCreator.create(menu);
                for (int i = 0; i < menu.items.size(); i++) {
                    final int index = i;
                    SwipeMenuItem item = menu.items.get(i);
                    ImageView button = new ImageView(parent.getContext());
                    button.setBackground(item.background);
                    button.setImageDrawable(item.icon);
                    button.setScaleType(ImageView.ScaleType.CENTER);
                    button.setOnClickListener(v -> {
                        if (menuItemClickListener == null
                                || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                            openMenu(-1);
                        }
                    });
                    // Buttons show only a background and an icon at the item's width and height;
                    // the library's item titles and title settings have no counterpart.
                    row.addView(button, new LinearLayout.LayoutParams(item.width, item.height));
                }
            }
            return row;
        }
    }
}
