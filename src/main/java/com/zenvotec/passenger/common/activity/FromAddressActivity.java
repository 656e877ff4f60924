/*
 * Lets the passenger choose a trip's starting point. Typing fetches AMap input tips for the chosen
 * city, an empty box shows saved history, and the home and company rows return their saved
 * addresses. Every row of the local SQLite table "dizhi" is loaded once into savedPois: the first
 * two are treated as home and company, and the rest feed the history list. One adapter backs both
 * list views and draws whatever list displayedPois currently points to, so the text watcher
 * switches content by reassigning that field. A choice is returned through setResult under the key
 * "StartPOIContent" before the activity finishes, and a list pick not yet in the table is inserted
 * first.
 */
package com.zenvotec.passenger.common.activity;

import android.content.ContentValues;
import android.content.Context;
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
 * The activity is its own text watcher for the address box and its own item-click listener for
 * both lists, so clicks from either list arrive in onItemClick.
 */
public class FromAddressActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener {
    private Button backButton;
    private EditText fromAddressEdit;
    private TextView positionView;
    private TextView recordView;
    private ListView addressListView;
    private SwipeMenuListView recentListView;
    private RelativeLayout homeRow;
    private RelativeLayout companyRow;
    private LinearLayout positionRow;
    private String keyword;
    /**
     * The list the adapter draws; it points to the history copy, to recentPois, or to the latest
     * tip results.
     */
    private List<POIContent_poi> displayedPois = new ArrayList<>();
    /**
     * Every table row in query order: index 0 is home, index 1 is company, and later rows are
     * history.
     */
    private List<POIContent_poi> savedPois = new ArrayList<>();
    /**
     * Last address delivered back to onActivityResult.
     */
    private POIContent_poi endPoi;
    private CityList cityList;
    /**
     * City passed to tip queries; it starts from MainActivity.city and is replaced by the city
     * picker.
     */
    private String cityName;
    private TextView companyTitleView;
    private TextView companyDescriptionView;
    private TextView homeTitleView;
    private TextView homeDescriptionView;
    private FromAddressActivity.AddressAdapter addressAdapter;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Set in loadRecentPois and used by swipe delete, item clicks and returned results.
     */
    private SQLiteDatabase database;
    private ProgressBar pbLoading;
    /**
     * History copy that displayedPois is pointed at whenever the box is emptied.
     */
    private List<POIContent_poi> recentPois = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setUpContent(savedInstanceState, R.layout.activity_form_address);
    }


    @Override
    protected void initViews() {
        super.initViews();
        homeTitleView = (TextView) findViewById(R.id.textView3);
        homeDescriptionView = (TextView) findViewById(R.id.textView4);
        companyTitleView = (TextView) findViewById(R.id.tv_gongsi);
        companyDescriptionView = (TextView) findViewById(R.id.tv_gongsi_dizhi);

        addressListView = (ListView) findViewById(R.id.lv_from_address);
        // Both lists share one adapter, so in both a click position indexes displayedPois.
        addressListView.setOnItemClickListener(this);

        recentListView = (SwipeMenuListView) findViewById(R.id.lv_dizhi_from);
        recentListView.setOnItemClickListener(this);

        positionView = (TextView) findViewById(R.id.tv_position);

        recordView = (TextView) findViewById(R.id.tv_record);

        fromAddressEdit = (EditText) findViewById(R.id.et_from_address);
        fromAddressEdit.setHint("输入出发地");
        fromAddressEdit.addTextChangedListener(this);

        backButton = (Button) findViewById(R.id.btn_address_back);
        backButton.setOnClickListener(this);

        homeRow = (RelativeLayout) findViewById(R.id.rl_jia);
        homeRow.setOnClickListener(this);

        companyRow = (RelativeLayout) findViewById(R.id.gongsi);
        companyRow.setOnClickListener(this);

        positionRow = (LinearLayout) findViewById(R.id.ll_position);
        positionRow.setOnClickListener(this);

        // Shown in place of the city label while no city is known.
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
    }

    @Override
    protected void initData() {
        super.initData();
        // The adapter must exist before loadRecentPois runs, because that method calls
        // notifyDataSetChanged once per row.
        addressAdapter = new AddressAdapter();
        addressListView.setAdapter(addressAdapter);
        recentListView.setAdapter(addressAdapter);
        // This call also sets database, which the swipe delete and item clicks need.
        loadRecentPois();
        // Needs at least two rows in the table; with fewer, get(0) or get(1) throws
        // IndexOutOfBoundsException.
        homeTitleView.setText(savedPois.get(0).getTitle());
        homeDescriptionView.setText(savedPois.get(0).getDecription());
        companyTitleView.setText(savedPois.get(1).getTitle());
        companyDescriptionView.setText(savedPois.get(1).getDecription());
        setMenuItemClickListener();
        SwipeMenuCreator creator = createMenuCreator();
        recentListView.setMenuCreator(creator);
        // The "test" preferences receive the home and company title and description written in
        // onActivityResult.
        preferences = getSharedPreferences("test", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        cityName = MainActivity.city;
        // With no city yet, the label is hidden and the progress bar shows until a city is picked.
        if (!StringUtils.isEmpty(cityName)) {
            positionView.setText(cityName);
        } else {
            positionView.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        }
    }
    private void setMenuItemClickListener() {
        // The index argument is the button's position within the row's menu; createMenuCreator
        // adds one button, so 0 is the only case.
        recentListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Deletes this entry's own rows (same IDa, title and description), so home,
                        // company and other places of that name stay; a null text is matched as the
                        // text "null".
                        POIContent_poi poi = displayedPois.get(position);
                        String title = poi.getTitle() + "";
                        String decription = poi.getDecription() + "";
                        database.delete("dizhi", "IDa=? AND title=? AND decription=?", new String[]{poi.getId() + "", title, decription});
                        displayedPois.remove(position);
                        // The history that an emptied box shows again loses the same rows.
                        for (int i = recentPois.size() - 1; i >= 0; i--) {
                            POIContent_poi saved = recentPois.get(i);
                            if (saved.getId() == poi.getId() && title.equals(saved.getTitle() + "") && decription.equals(saved.getDecription() + "")) {
                                recentPois.remove(i);
                            }
                        }
                        addressAdapter.notifyDataSetChanged();
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });
    }

    /**
     * Gives each history row's swipe menu a single red delete button, 50 dp square, converted to
     * pixels by DensityUtil so it keeps the same size on any screen density.
     */
    private SwipeMenuCreator createMenuCreator() {
        return new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(DensityUtil.dip2px(FromAddressActivity.this, 50));
                deleteItem.setHeight(DensityUtil.dip2px(FromAddressActivity.this, 50));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
    }


    /**
     * Holds the seven text views of a poi_info_item row so that findViewById runs once per
     * inflated row, not on every redraw.
     */
    static final class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        TextView longitudeView;
        TextView latitudeView;
        TextView userIdView;
        TextView idView;
        TextView typeView;
    }

    /**
     * Reads displayedPois at call time, so reassigning that field and then calling
     * notifyDataSetChanged is enough to swap what both lists show.
     */
    class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayedPois.size();
        }

        @Override
        public Object getItem(int position) {
            // Always null, and getItemId always returns 0, so the listeners here work from the
            // position and displayedPois.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FromAddressActivity.ViewHolder viewHolder = null;
            // A recycled row already carries its ViewHolder in its tag; only a new row is inflated
            // and looked up.
            if (convertView == null) {
                viewHolder = new FromAddressActivity.ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.poi_info_item, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.tv_decription);
                viewHolder.longitudeView = (TextView) convertView.findViewById(R.id.tv_lon);
                viewHolder.latitudeView = (TextView) convertView.findViewById(R.id.tv_lat);
                viewHolder.userIdView = (TextView) convertView.findViewById(R.id.tv_userID);
                viewHolder.idView = (TextView) convertView.findViewById(R.id.tv_ID);
                viewHolder.typeView = (TextView) convertView.findViewById(R.id.tv_type);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FromAddressActivity.ViewHolder) convertView.getTag();
            }
            // All seven views are written on every call, because a recycled row still shows the
            // values of the item it held before.
            POIContent_poi poi = displayedPois.get(position);
            int id = poi.getId();
            int uid = poi.getUid();
            String type = poi.getType();
            String title = poi.getTitle();
            String description = poi.getDecription();
            double longitude = poi.getLongitude();
            double latitude = poi.getLatitude();
            viewHolder.titleView.setText(title);
            viewHolder.descriptionView.setText(description);
            // Numbers become text by string concatenation, for example a latitude of 36.06 becomes
            // "36.06".
            viewHolder.idView.setText(id + "");
            viewHolder.latitudeView.setText(latitude + "");
            viewHolder.longitudeView.setText(longitude + "");
            viewHolder.userIdView.setText(uid + "");
            viewHolder.typeView.setText(type);
            return convertView;
        }

    }

    /**
     * Reads every column of every "dizhi" row into savedPois, then fills the two history lists
     * from it.
     */
    private void loadRecentPois() {
        database = YXApplication.getInstance().getDatabase();

        // Null projection, selection and ordering mean all columns of all rows, in whatever order
        // SQLite returns them.
        Cursor cursor = database.query("dizhi", null, null, null, null, null, null);


        boolean hasData = cursor.moveToFirst(); // 判断是否根据游标走到数据末尾
        while (hasData) {
            int id = cursor.getInt(cursor.getColumnIndex("IDa"));
            int uid = cursor.getInt(cursor.getColumnIndex("uid"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String decription = cursor.getString(cursor.getColumnIndex("decription"));
            double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            // The constructor takes latitude before longitude, and every call in this class keeps
            // that order.
            savedPois.add(new POIContent_poi(id, uid, type, title, decription, latitude, longitude));
            hasData = cursor.moveToNext(); // 判断是否移到了下一条数据
            addressAdapter.notifyDataSetChanged();
        }
        cursor.close();
        // Starts at 2 so the home and company rows stay out of the recent list; each row is copied
        // twice so displayedPois and recentPois begin as separate lists.
        for (int i = 2; i < savedPois.size(); i++) {
            displayedPois.add(new POIContent_poi(savedPois.get(i).getId(), savedPois.get(i).getUid(), savedPois.get(i).getType(), savedPois.get(i).getTitle(), savedPois.get(i).getDecription(), savedPois.get(i).getLatitude(), savedPois.get(i).getLongitude()));
            recentPois.add(new POIContent_poi(savedPois.get(i).getId(), savedPois.get(i).getUid(), savedPois.get(i).getType(), savedPois.get(i).getTitle(), savedPois.get(i).getDecription(), savedPois.get(i).getLatitude(), savedPois.get(i).getLongitude()));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    /**
     * True while the box is empty; tip replies check it so that a reply arriving after the box is
     * cleared does not replace the history.
     */
    private boolean isQueryEmpty = true;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The latest trimmed text, which each tip reply compares against the keyword it asked for.
        keyword = s.toString().trim();
        // Emptiness is tested on the untrimmed text, so a box holding only spaces takes the query
        // branch with an empty keyword.
        if (s.length() <= 0) {
            isQueryEmpty = true;
            homeRow.setVisibility(View.VISIBLE);
            companyRow.setVisibility(View.VISIBLE);
            recordView.setVisibility(View.VISIBLE);
            // From here displayedPois and recentPois are the same list, so a swipe delete also
            // removes the entry from recentPois.
            displayedPois = recentPois;
            addressAdapter.notifyDataSetChanged();
        } else {
            isQueryEmpty = false;
            // Captured per request so the callback can tell which keyword it is answering.
            final String requested = keyword;
            Inputtips.InputtipsListener inputtipsListener = new Inputtips.InputtipsListener() {
                @Override
                public void onGetInputtips(List<Tip> list, int rCode) {
                    // AMap reports success as 1000; other codes leave the current list untouched.
                    if (rCode == 1000 && isQueryEmpty == false && requested.equals(keyword)) {// 正确返回
                        List<POIContent_poi> resultPois=new ArrayList<>();
                        for (Tip tip : list) {
                            // Tips without a point carry no coordinates to return, so they are
                            // skipped.
                            if (tip.getPoint() != null) {
                                String tipName = tip.getName();
                                String district = tip.getDistrict();
                                String address = tip.getAddress();
                                // The district and address are joined with nothing between them,
                                // for example "A District" and "B Road" give "A DistrictB Road"; a
                                // null part becomes the text "null".
                                String detail = district + address;
                                double latitude = tip.getPoint().getLatitude();
                                double longitude = tip.getPoint().getLongitude();
                                // Every tip result gets id 1, uid 1 and type "type", so a picked
                                // tip is inserted into the table with IDa 1.
                                resultPois.add(new POIContent_poi(1, 1, "type", tipName, detail, latitude, longitude));
                            }
                        }
                        // Home, company and the history label are hidden while tip results are
                        // listed.
                        homeRow.setVisibility(View.GONE);
                        companyRow.setVisibility(View.GONE);
                        recordView.setVisibility(View.GONE);
                        // Each reply to the keyword in the box builds a fresh list and swaps it in;
                        // a late reply to an earlier keyword is dropped.
                        displayedPois = resultPois;
                        addressAdapter.notifyDataSetChanged();
                    }
                }

            };
            // Uses the current cityName, which may be empty if no city has been picked.
            InputtipsQuery inputtipsQuery = new InputtipsQuery(keyword, cityName);
            Inputtips inputTips = new Inputtips(FromAddressActivity.this, inputtipsQuery);
            inputTips.setInputtipsListener(inputtipsListener);
            // Returns at once; the result arrives later through inputtipsListener.
            inputTips.requestInputtipsAsyn();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Set by the table scan in onItemClick to tell whether the picked address is already stored.
     */
    private boolean isExist=false;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The picked entry travels as a Serializable extra under "StartPOIContent".
        bundle.putSerializable("StartPOIContent", displayedPois.get(position));
        intent.putExtras(bundle);
        // Result code 3 marks a list pick, alongside 1 for home and 2 for company.
        setResult(3, intent);
        // Scans every row, comparing title and description only, to decide whether the pick must
        // be stored.
        Cursor cursor = database.rawQuery("SELECT * FROM dizhi", null);
        boolean hasData = cursor.moveToFirst();
        while (hasData) {
            String pickedTitle;
            String pickedDecription;
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String decription = cursor.getString(cursor.getColumnIndex("decription"));
            pickedTitle = displayedPois.get(position).getTitle();
            pickedDecription = displayedPois.get(position).getDecription();
            //判断数据库中是否存在所点击的地址，存在 则数据库中不再插入新地址
            //不存在 则数据库中插入新地址
            if (pickedTitle.equals(title) && pickedDecription.equals(decription)) {
                isExist = true;
                // Clearing hasData and continuing ends the loop at the first match, so isExist
                // stays true; for rows (A,a),(B,b) and a pick of (B,b), the first row sets false
                // and the second sets true and stops.
                hasData = false;
                continue;
            } else {
                // Each miss resets the flag, so after a full scan with no match it is false.
                isExist = false;
                hasData = cursor.moveToNext();
            }
        }
        cursor.close();
        // The new row keeps the pick's own IDa, 1 for a tip result, so it appears in the history
        // on the next load.
        if (!isExist) {
            ContentValues values = new ContentValues();
            values.put("IDa", displayedPois.get(position).getId());
            values.put("uid", displayedPois.get(position).getUid());
            values.put("type", displayedPois.get(position).getType());
            values.put("title", displayedPois.get(position).getTitle());
            values.put("decription", displayedPois.get(position).getDecription());
            values.put("latitude", displayedPois.get(position).getLatitude());
            values.put("longitude", displayedPois.get(position).getLongitude());
            //向数据表中插入数据
            database.insert("dizhi", null, values);
        }
        // Finishes only after the result is set and the table updated, so the caller receives the
        // pick.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_address_back:
                // Back first closes the city picker if it is showing, and only otherwise leaves
                // the activity.
                if (cityList != null && cityList.isShowing()) {
                    cityList.dismiss();
                } else {
                    finish();
                }
                break;
            case R.id.gongsi:
                // If the company entry still has this title or a latitude of exactly 0.0,
                // choiceDizhi opens with request 6 to set it; otherwise it is returned with result
                // code 2.
                if (savedPois.get(1).getTitle().equals("设置公司的地址") || savedPois.get(1).getLatitude() == 0.0 ) {
                    Intent intent = new Intent();
                    intent.setClass(this, choiceDizhi.class);
                    intent.putExtra("RequestType", 6);
                    startActivityForResult(intent, 6);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("StartPOIContent", savedPois.get(1));
                    setResult(2, intent);
                    finish();

                }
                break;
            case R.id.ll_position:
                // A new picker is built on each tap, seeded with MainActivity.city and not with
                // the current cityName.
                cityList = new CityList(this,MainActivity.city);
                cityList.setPickListener(new ItemClickListener() {
                    @Override
                    public void onItemChosen(AdapterView<?> parent, View view, int position, long id, String value) {
                        // The picked city becomes the query city and the label, replacing the
                        // progress bar.
                        cityName = value;
                        positionView.setText(cityName);
                        positionView.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
                });
                break;
            case R.id.rl_jia:
                // Same rule as the company row: request 5 to set home, or result code 1 to return
                // it.
                if (savedPois.get(0).getTitle().equals("设置家的地址") || savedPois.get(0).getLatitude() == 0.0) {
                    Intent intent = new Intent();
                    intent.setClass(this, choiceDizhi.class);
                    intent.putExtra("RequestType", 5);
                    startActivityForResult(intent, 5);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("StartPOIContent", savedPois.get(0));
                    setResult(1, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the request code alone; resultCode is not checked, and a null data intent
        // changes nothing.
        switch (requestCode) {
            // Stores a returned address as a new table row and appends it to savedPois after home
            // and company.
            case 4:
                if (data != null) {
                    endPoi = (POIContent_poi) data.getSerializableExtra("EndPOIContent");
                    int id = endPoi.getId();
                    int uid = endPoi.getUid();
                    String type = endPoi.getType();
                    String title = endPoi.getTitle();
                    String decription = endPoi.getDecription();
                    double longitude = endPoi.getLongitude();
                    double latitude = endPoi.getLatitude();
                    ContentValues values = new ContentValues();
                    values.put("IDa", id);
                    values.put("uid", uid);
                    values.put("type", type);
                    values.put("title", title);
                    values.put("decription", decription);
                    values.put("latitude", latitude);
                    values.put("longitude", longitude);
                    database.insert("dizhi", null, values);
                    savedPois.add(new POIContent_poi(id, uid, type, title, decription, latitude, longitude));
                    addressAdapter.notifyDataSetChanged();
                }
                break;
            // Home: updates the preferences, the home title view, savedPois index 0 and every
            // table row whose IDa is 110.
            case 5:
                if (data != null) {
                    endPoi = (POIContent_poi) data.getSerializableExtra("EndPOIContent");
                    int id = endPoi.getId();
                    int uid = endPoi.getUid();
                    String type = endPoi.getType();
                    String title = endPoi.getTitle();
                    String decription = endPoi.getDecription();
                    double longitude = endPoi.getLongitude();
                    double latitude = endPoi.getLatitude();
                    // "tv_name" and "tv_address" hold the home title and description.
                    preferencesEditor.putString("tv_name", title);
                    preferencesEditor.putString("tv_address", decription);
                    preferencesEditor.commit();
                    homeTitleView.setText(title);
                    Log.e("tv_address", homeTitleView.getText().toString());
                    // Replacing index 0 lets the next tap on the home row return the new address
                    // without reloading the table.
                    savedPois.set(0, new POIContent_poi(id, uid, type, title, decription, latitude, longitude));
                    // Four separate UPDATE statements each bind one value; the Double arrays bind
                    // latitude and longitude as numbers.
                    database.execSQL("UPDATE dizhi SET title=? WHERE IDa=110", new String[]{title});
                    database.execSQL("UPDATE dizhi SET decription=? WHERE IDa=110", new String[]{decription});
                    Log.e("latitude33333", latitude + "");
                    Log.e("longitude44444", longitude + "");
                    database.execSQL("UPDATE dizhi SET latitude=? WHERE IDa=110", new Double[]{latitude});
                    database.execSQL("UPDATE dizhi SET longitude=? WHERE IDa=110", new Double[]{longitude});
                    addressAdapter.notifyDataSetChanged();
                }
                break;
            // Company: the same steps as case 5, with the preference keys "tv_name22" and
            // "tv_address22", index 1 and IDa 111.
            case 6:
                if (data != null) {
                    endPoi = (POIContent_poi) data.getSerializableExtra("EndPOIContent");
                    int id = endPoi.getId();
                    int uid = endPoi.getUid();
                    String type = endPoi.getType();
                    String title = endPoi.getTitle();
                    String decription = endPoi.getDecription();
                    double longitude = endPoi.getLongitude();
                    double latitude = endPoi.getLatitude();
                    preferencesEditor.putString("tv_name22", title);
                    preferencesEditor.putString("tv_address22", decription);
                    preferencesEditor.commit();
                    companyTitleView.setText(title);
                    // Replacing index 1 lets the next tap on the company row return the new
                    // address without reloading the table.
                    savedPois.set(1, new POIContent_poi(id, uid, type, title, decription, latitude, longitude));
                    database.execSQL("UPDATE dizhi SET title=? WHERE IDa=111", new String[]{title});
                    database.execSQL("UPDATE dizhi SET decription=? WHERE IDa=111", new String[]{decription});
                    database.execSQL("UPDATE dizhi SET latitude=? WHERE IDa=111", new Double[]{latitude});
                    database.execSQL("UPDATE dizhi SET longitude=? WHERE IDa=111", new Double[]{longitude});
                    addressAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }

    }
}
