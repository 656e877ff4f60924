/*
 * Lets the user pick a destination and hands it back to the calling activity as a POIContent_poi
 * under the key EndPOIContent, with result code 1 for home, 2 for company and 3 for a list entry.
 * loadSavedAddresses reads every row of the dizhi table into addressList, whose first two entries
 * back the home and company rows and whose remainder becomes the history that PoiAdapter shows.
 * Typing swaps displayList between that history and AMap input tips for the keyword and the chosen
 * city. Picking an entry writes it into dizhi unless a row with the same title and description
 * already exists. Home and company are chosen through choiceDizhi and written to SharedPreferences
 * and to the dizhi rows whose IDa is 110 and 111.
 */
package com.zenvotec.passenger.common.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.zenvotec.citylist.CityList;
import com.zenvotec.citylist.view.ItemClickListener;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.bean.POIContent_poi;
import com.zenvotec.passenger.common.util.DensityUtil;
import com.zenvotec.passenger.common.util.StringUtils;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the TextWatcher of the address box and as the item click listener shared by both list
 * views.
 */
public class ToAddressActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener {

    private static final String TAG = ToAddressActivity.class.getSimpleName();
    private RelativeLayout homeLayout, companyLayout;
    private LinearLayout positionLayout;
    private ListView fromAddressList;
    private SwipeMenuListView addressListView;
    /**
     * Every dizhi row in query order; index 0 is home and index 1 is company, and bindAddressViews
     * and onClick read those two indexes directly.
     */
    private List<POIContent_poi> addressList = new ArrayList<POIContent_poi>();
    private TextView homeTitleView, homeAddressView;
    private TextView companyTitleView, companyAddressView;
    private TextView recordView;
    private PoiAdapter adapter;
    private EditText addressInput;
    private TextView positionView;
    private Button backButton;
    private ProgressBar loadingBar;
    private CityList cityList;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private SQLiteDatabase database;
    private POIContent_poi selectedPoi;
    /**
     * What PoiAdapter shows; it is reassigned either to the history list or to a fresh list of
     * search results, so at times it is the same object as savedAddressList.
     */
    private List<POIContent_poi> displayList = new ArrayList<POIContent_poi>();
    /**
     * History rows from index 2 of addressList, kept so the list can be restored when the box is
     * cleared.
     */
    private List<POIContent_poi> savedAddressList = new ArrayList<POIContent_poi>();
    private String keyword;
    private String cityName;
    /**
     * Set by onItemClick's scan of dizhi to say whether the chosen title and description are
     * already stored.
     */
    private boolean exists = false;
    /**
     * True while the box is empty; a search reply that arrives while it is true is ignored.
     */
    private boolean searchIdle = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setUpContent(savedInstanceState, R.layout.activity_form_address);
        // bindAddressViews reads addressList and the view fields, so it needs initViews and
        // initData to have filled them, and it needs at least two rows in dizhi.
        bindAddressViews();
    }

    private void bindAddressViews() {
        homeTitleView.setText(addressList.get(0).getTitle());
        homeAddressView.setText(addressList.get(0).getDecription());
        companyTitleView.setText(addressList.get(1).getTitle());
        companyAddressView.setText(addressList.get(1).getDecription());

        SwipeMenuCreator creator = createMenuCreator();
        addressListView.setMenuCreator(creator);
        // With no city known yet, the name view is hidden and the loading bar shown until a city
        // is picked from the list opened in onClick.
        if (!StringUtils.isEmpty(cityName)) {
            positionView.setText(cityName);
        } else {
            positionView.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // loadSavedAddresses notifies the adapter and setupMenuListener uses addressListView, so
        // both rely on initViews having run first.
        loadSavedAddresses();
        setupMenuListener();
        preferences = getSharedPreferences("test", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // The city from MainActivity is the search city for input tips until another is picked.
        cityName = MainActivity.city;
    }

    @Override
    protected void initViews() {
        super.initViews();
        homeLayout = (RelativeLayout) findViewById(R.id.rl_jia);
        companyLayout = (RelativeLayout) findViewById(R.id.gongsi);
        positionLayout = (LinearLayout) findViewById(R.id.ll_position);
        homeLayout.setOnClickListener(this);
        companyLayout.setOnClickListener(this);
        positionLayout.setOnClickListener(this);

        fromAddressList = (ListView) findViewById(R.id.lv_from_address);
        addressListView = (SwipeMenuListView) findViewById(R.id.lv_dizhi_from);
        adapter = new PoiAdapter();
        addressListView.setAdapter(adapter);
        homeTitleView = (TextView) findViewById(R.id.textView3);
        homeAddressView = (TextView) findViewById(R.id.textView4);
        companyTitleView = (TextView) findViewById(R.id.tv_gongsi);
        companyAddressView = (TextView) findViewById(R.id.tv_gongsi_dizhi);
        recordView = (TextView) findViewById(R.id.tv_record);
        addressInput = (EditText) findViewById(R.id.et_from_address);
        addressInput.addTextChangedListener(this);
        positionView = (TextView) findViewById(R.id.tv_position);
        backButton = (Button) findViewById(R.id.btn_address_back);
        backButton.setOnClickListener(this);
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
        // Both lists share onItemClick, which reads displayList by position whichever list was
        // tapped.
        addressListView.setOnItemClickListener(this);
        fromAddressList.setOnItemClickListener(this);
    }

    private void setupMenuListener() {
        addressListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only item the menu creator adds, the delete button.
                switch (index) {
                    case 0:
                        // Stored rows are matched by IDa, title and description, so only this
                        // entry's rows leave dizhi and the saved history; home, company and other
                        // places of that name stay.
                        POIContent_poi poi = displayList.get(position);
                        String title = "" + poi.getTitle();
                        String description = "" + poi.getDecription();
                        database.delete("dizhi", "IDa=? AND title=? AND decription=?", new String[]{"" + poi.getId(), title, description});
                        displayList.remove(position);
                        // The history copy is walked backwards so a removal doesn't shift entries
                        // still to be checked; when displayList is the same list as
                        // savedAddressList, the row removed above is already gone and only further
                        // matches are removed here.
                        for (int i = savedAddressList.size() - 1; i >= 0; i--) {
                            POIContent_poi saved = savedAddressList.get(i);
                            if (saved.getId() == poi.getId() && title.equals("" + saved.getTitle()) && description.equals("" + saved.getDecription())) {
                                savedAddressList.remove(i);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        break;
                }
                return false;
            }
        });
    }

    private SwipeMenuCreator createMenuCreator() {
        return new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Builds the single swipe item, a delete icon on a red background, with width and
                // height of 50 passed through DensityUtil.dip2px.
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(DensityUtil.dip2px(ToAddressActivity.this, 50));
                deleteItem.setHeight(DensityUtil.dip2px(ToAddressActivity.this, 50));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
    }

    // The first two rows are the home and company addresses, the rest is the history
    private void loadSavedAddresses() {
        database = YXApplication.getInstance().getDatabase();
        // All columns of all rows, in whatever order the table returns them.
        Cursor cursor = database.query("dizhi", null, null, null, null, null, null);

        for (boolean hasData=cursor.moveToFirst(); hasData; hasData=cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("IDa"));
            int uid = cursor.getInt(cursor.getColumnIndex("uid"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String title = cursor.getString((cursor.getColumnIndex("title")));
            String decription = cursor.getString((cursor.getColumnIndex("decription")));
            double latitude = cursor.getDouble((cursor.getColumnIndex("latitude")));
            double longitude = cursor.getDouble((cursor.getColumnIndex("longitude")));
            addressList.add(new POIContent_poi(id, uid, type, title, decription, latitude, longitude));
            adapter.notifyDataSetChanged();
        }
        cursor.close();

        // Starting at 2 skips home and company; displayList and savedAddressList each get their
        // own copies of the history entries.
        for (int i = 2; i < addressList.size(); i++) {
            displayList.add(new POIContent_poi(addressList.get(i).getId(), addressList.get(i).getUid(), addressList.get(i).getType(), addressList.get(i).getTitle(), addressList.get(i).getDecription(), addressList.get(i).getLatitude(), addressList.get(i).getLongitude()));
            savedAddressList.add(new POIContent_poi(addressList.get(i).getId(), addressList.get(i).getUid(), addressList.get(i).getType(), addressList.get(i).getTitle(), addressList.get(i).getDecription(), addressList.get(i).getLatitude(), addressList.get(i).getLongitude()));
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // keyword is trimmed but the emptiness test uses the raw length, so a box holding only
        // spaces takes the search branch with an empty keyword.
        keyword = s.toString().trim();
        if (s.length() <= 0) {
            searchIdle = true;
            homeLayout.setVisibility(View.VISIBLE);
            companyLayout.setVisibility(View.VISIBLE);
            recordView.setVisibility(View.VISIBLE);
            // Restores the history by sharing the savedAddressList object, so a later swipe delete
            // edits both at once.
            displayList = savedAddressList;
            adapter.notifyDataSetChanged();
        } else {
            searchIdle = false;
            // Captures this keystroke's keyword so the reply can be checked against the text
            // currently in the box.
            final String requested = keyword;
            Inputtips.InputtipsListener listener = new Inputtips.InputtipsListener() {
                @Override
                public void onGetInputtips(List<Tip> tipList, int rCode) {
                    // 1000 is the AMap success code. A response to a keyword no longer in the box
                    // is dropped, so a late reply to an earlier keyword cannot replace the list.
                    if (rCode == 1000 && !searchIdle && requested.equals(keyword)) {
                        List<POIContent_poi> resultPois = new ArrayList<POIContent_poi>();
                        for (Tip tip : tipList) {
                            // Tips without a point have no coordinates and are left out.
                            if (tip.getPoint() != null) {
                                String title = tip.getName();
                                // District and address are joined with no separator; every result
                                // gets id 1, uid 1 and the literal type "type", so a chosen result
                                // is stored in dizhi with IDa 1.
                                String description = tip.getDistrict() + tip.getAddress();
                                double latitude = tip.getPoint().getLatitude();
                                double longitude = tip.getPoint().getLongitude();
                                resultPois.add(new POIContent_poi(1, 1, "type", title, description, latitude, longitude));
                            }
                        }

                        homeLayout.setVisibility(View.GONE);
                        companyLayout.setVisibility(View.GONE);
                        recordView.setVisibility(View.GONE);
                        displayList = resultPois;
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            // The query uses cityName, either MainActivity's city or the one picked in the city
            // list.
            InputtipsQuery inputtipsQuery = new InputtipsQuery(keyword, cityName);
            Inputtips inputTips = new Inputtips(this, inputtipsQuery);
            inputTips.setInputtipsListener(listener);
            // The reply comes back through the listener above; each keystroke sends its own
            // request.
            inputTips.requestInputtipsAsyn();
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_jia:
                // Home is returned at once only when its title differs from the fixed prompt text
                // and its latitude is non-zero; otherwise choiceDizhi opens with request code 5,
                // and onActivityResult stores the place it returns as home.
                if (!addressList.get(0).getTitle().equals("设置家的地址") && addressList.get(0).getLatitude() != 0.0) {
                    Intent intent = new Intent();
                    intent.putExtra("EndPOIContent", addressList.get(0));
                    setResult(1, intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, choiceDizhi.class);
                    intent.putExtra("RequestType", 5);
                    startActivityForResult(intent, 5);
                }
                break;
            case R.id.gongsi:
                // The same test for company with its own prompt text, using result code 2 and
                // request code 6.
                if (!addressList.get(1).getTitle().equals("设置公司的地址") && addressList.get(1).getLatitude() != 0.0) {
                    Intent intent = new Intent();
                    intent.putExtra("EndPOIContent", addressList.get(1));
                    setResult(2, intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, choiceDizhi.class);
                    intent.putExtra("RequestType", 6);
                    startActivityForResult(intent, 6);
                }
                break;
            case R.id.ll_position:
                // The picker is kept in cityList so the back button can close it before leaving
                // the screen; picking a city changes the city used by later searches and replaces
                // the loading bar with the city name.
                cityList = new CityList(this, MainActivity.city);
                cityList.setPickListener(new ItemClickListener() {
                    @Override
                    public void onItemChosen(AdapterView<?> arg0, View arg1, int arg2, long arg3, String name) {
                        positionView.setText(name);
                        cityName = name;
                        positionView.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                    }
                });
                break;
            case R.id.btn_address_back:
                if (cityList != null && cityList.isShowing()) {
                    cityList.dismiss();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen entry is set as result code 3 before the dizhi check, so the caller receives
        // it whether or not a row is inserted.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EndPOIContent", displayList.get(position));
        intent.putExtras(bundle);
        setResult(3, intent);
        Cursor cursor = database.rawQuery("SELECT * FROM dizhi", null);
        // Stops at the first row with the same title and description; exists is only reassigned
        // inside the loop, so with an empty table it keeps its earlier value.
        for (boolean hasData=cursor.moveToFirst(); hasData; hasData=cursor.moveToNext()){
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String decription = cursor.getString((cursor.getColumnIndex("decription")));
            if (displayList.get(position).getTitle().equals(title) && displayList.get(position).getDecription().equals(decription)) {
                exists = true;
                break;
            } else {
                exists = false;
            }
        }
        cursor.close();
        // Only places not yet stored are inserted, so they appear among the history rows that
        // loadSavedAddresses reads the next time the screen opens.
        if (!exists) {
            ContentValues values = new ContentValues();
            values.put("IDa", displayList.get(position).getId());
            values.put("uid", displayList.get(position).getUid());
            values.put("type", displayList.get(position).getType());
            values.put("title", displayList.get(position).getTitle());
            values.put("decription", displayList.get(position).getDecription());
            values.put("latitude", displayList.get(position).getLatitude());
            values.put("longitude", displayList.get(position).getLongitude());

            database.insert("dizhi", null, values);
        }

        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 5 and 6 come from the home and company taps in onClick.
        switch (requestCode) {
            case 4:
                if (data != null) {
                    // Stores the returned place as a new dizhi row and appends it to addressList;
                    // displayList is not touched, so the list on screen does not show it.
                    selectedPoi = (POIContent_poi) data.getSerializableExtra("EndPOIContent");
                    int id = selectedPoi.getId();
                    int uid = selectedPoi.getUid();
                    String type = selectedPoi.getType();
                    String title = selectedPoi.getTitle();
                    String decription = selectedPoi.getDecription();
                    double longitude = selectedPoi.getLongitude();
                    double latitude = selectedPoi.getLatitude();

                    ContentValues values = new ContentValues();
                    values.put("IDa", id);
                    values.put("uid", uid);
                    values.put("type", type);
                    values.put("title", title);
                    values.put("decription", decription);
                    values.put("latitude", latitude);
                    values.put("longitude", longitude);

                    database.insert("dizhi", null, values);
                    addressList.add(new POIContent_poi(id, uid, type, title, decription, latitude, longitude));
                    adapter.notifyDataSetChanged();
                }
                break;
            case 5:
                if (data != null) {
                    selectedPoi = (POIContent_poi) data.getSerializableExtra("EndPOIContent");
                    int id = selectedPoi.getId();
                    int uid = selectedPoi.getUid();
                    String type = selectedPoi.getType();
                    String title = selectedPoi.getTitle();
                    String decription = selectedPoi.getDecription();
                    double longitude = selectedPoi.getLongitude();
                    double latitude = selectedPoi.getLatitude();

                    // Title and description go to the test preferences under tv_name and
                    // tv_address; only the home title view is refreshed here, not the address
                    // view.
                    preferencesEditor.putString("tv_name", title);
                    preferencesEditor.putString("tv_address", decription);
                    preferencesEditor.commit();
                    homeTitleView.setText(title);

                    Log.e("tv_address", homeTitleView.getText().toString());

                    // Replacing index 0 makes the next home tap return this place; the four UPDATE
                    // statements write the same values to the row whose IDa is 110, one column at
                    // a time.
                    addressList.set(0, new POIContent_poi(id, uid, type, title, decription, latitude, longitude));
                    database.execSQL("UPDATE dizhi SET title=? WHERE IDa=110", new String[]{title});
                    database.execSQL("UPDATE dizhi SET decription=? WHERE IDa=110", new String[]{decription});
                    Log.e("latitude33333", "" + latitude);
                    Log.e("longitude44444", "" + longitude);
                    database.execSQL("UPDATE dizhi SET latitude=? WHERE IDa=110", new Double[]{latitude});
                    database.execSQL("UPDATE dizhi SET longitude=? WHERE IDa=110", new Double[]{longitude});

                    adapter.notifyDataSetChanged();
                }
                break;
            case 6:
                if (data != null) {
                    selectedPoi = (POIContent_poi) data.getSerializableExtra("EndPOIContent");
                    int id = selectedPoi.getId();
                    int uid = selectedPoi.getUid();
                    String type = selectedPoi.getType();
                    String title = selectedPoi.getTitle();
                    String decription = selectedPoi.getDecription();
                    double longitude = selectedPoi.getLongitude();
                    double latitude = selectedPoi.getLatitude();

                    // Mirrors request 5 for company, with keys tv_name22 and tv_address22, index 1
                    // and the row whose IDa is 111.
                    preferencesEditor.putString("tv_name22", title);
                    preferencesEditor.putString("tv_address22", decription);
                    preferencesEditor.commit();
                    companyTitleView.setText(title);

                    addressList.set(1, new POIContent_poi(id, uid, type, title, decription, latitude, longitude));
                    database.execSQL("UPDATE dizhi SET title=? WHERE IDa=111", new String[]{title});
                    database.execSQL("UPDATE dizhi SET decription=? WHERE IDa=111", new String[]{decription});
                    database.execSQL("UPDATE dizhi SET latitude=? WHERE IDa=111", new Double[]{latitude});
                    database.execSQL("UPDATE dizhi SET longitude=? WHERE IDa=111", new Double[]{longitude});

                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows displayList; since that field is reassigned, callers notify the adapter after each
     * swap. getItem and getItemId return fixed values, so clicks read displayList by position
     * instead.
     */
    class PoiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is given; a reused row brings its
            // ViewHolder in the view tag, so only the texts are set on each call.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.poi_info_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.tv_decription);
                holder.longitudeView = (TextView) convertView.findViewById(R.id.tv_lon);
                holder.latitudeView = (TextView) convertView.findViewById(R.id.tv_lat);
                holder.userIdView = (TextView) convertView.findViewById(R.id.tv_userID);
                holder.idView = (TextView) convertView.findViewById(R.id.tv_ID);
                holder.typeView = (TextView) convertView.findViewById(R.id.tv_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            POIContent_poi poi = displayList.get(position);
            int id = poi.getId();
            int uid = poi.getUid();
            String type = poi.getType();
            String title = poi.getTitle();
            String description = poi.getDecription();

            double longitude = poi.getLongitude();
            double latitude = poi.getLatitude();

            holder.titleView.setText(title);
            holder.descriptionView.setText(description);

            // Id, coordinates, uid and type are also written into their views, each number in its
            // string form.
            holder.idView.setText(id + "");
            holder.latitudeView.setText(latitude + "");
            holder.longitudeView.setText(longitude + "");
            holder.userIdView.setText(uid + "");
            holder.typeView.setText(type);
            return convertView;
        }
    }

    /**
     * Holds the seven text views of one row, found once when the row is inflated.
     */
    static final class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        TextView latitudeView;
        TextView longitudeView;
        TextView userIdView;
        TextView idView;
        TextView typeView;
    }
}
