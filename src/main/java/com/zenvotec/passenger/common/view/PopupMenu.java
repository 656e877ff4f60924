/*
 * Shows a drop-down PopupWindow holding a list of icon-and-title rows and reports a tapped row to
 * an IntCallback as a 0-based index. The constructor inflates the layout and sets MenuAdapter on
 * the list; showAt anchors the popup below a view and dismiss closes it. One row can be dimmed and
 * left unclickable through a 1-based disabledPosition.
 */
package com.zenvotec.passenger.common.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvotec.passenger.gansu.R;

public class PopupMenu {

	private PopupWindow popupWindow;
	private View contentView;

	private Context mContext;
	private MenuAdapter mAdapter;

	private ListView listView;

	public PopupMenu(Context context, int disabledPosition, String[] titles, int[] iconIds, IntCallback callback) {
		this.mContext = context;

		contentView = LayoutInflater.from(context).inflate(R.layout.menu_popup_layout, null);
		// The popup is focusable and has a background drawable, so the back key and touches
		// outside it can close it.
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		listView = (ListView) contentView.findViewById(R.id.listview);
		mAdapter = new MenuAdapter(context, disabledPosition, titles, iconIds, callback);
		listView.setAdapter(mAdapter);
	}

	public void showAt(final View parent, int xoff, int yoff) {
		popupWindow.showAsDropDown(parent, xoff, yoff);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	// adapter
	class MenuAdapter extends BaseAdapter {

		public String[] titles;
		public int[] iconIds;

		private int count;
		private Context context;
		private IntCallback callback;
		private int disabledPosition;

		public MenuAdapter(Context context, int disabledPosition, String[] titles, int[] iconIds, IntCallback callback) {
			super();

			// The row count comes from titles alone, so iconIds needs at least as many entries.
			this.count = titles.length;
			this.context = context;
			this.disabledPosition = disabledPosition;

			this.titles = titles;
			this.iconIds = iconIds;
			this.callback = callback;
		}

		@Override
		public int getCount() {
			return count;
		}

		/**
		 * Rows handle their own clicks, so these stubs only return fixed values.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View layout = LayoutInflater.from(context).inflate(R.layout.menu_popup_item, null);
			ImageView img = layout.findViewById(R.id.img_menu);
			TextView tv = layout.findViewById(R.id.tv_menu);

			// 图标
			img.setBackground(context.getResources().getDrawable(iconIds[position]));

			// 文字
			tv.setText(titles[position]);

			// positions are 1-based in disabledPosition
			if (disabledPosition == position + 1) {
				// disabledPosition 2 dims the second row (position 1); 0 or a value past the end
				// dims none. The dimmed row gets no click listener, so the callback never fires
				// for it.
				layout.setEnabled(false);
				layout.setAlpha(0.5f);
			} else {
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the 0-based position; nothing in this class closes the popup
						// after the callback.
						callback.onResult(position);
					}
				});
			}

			return layout;
		}

	}

}
