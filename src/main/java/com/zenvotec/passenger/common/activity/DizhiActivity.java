/*
 * Shows the user's saved addresses: a home and a company entry above a list of other places whose
 * rows can be swiped to delete. All entries live in the SQLite table dizhi. loadPoisFromDb reads
 * every row into poiList, treats the first two as home and company, and copies the rest into
 * favoritePois, which is the only list the adapter shows. initData then starts a worker thread
 * that posts the uid to the server, and the Handler merges the returned places into the table and
 * favoritePois on the main thread. Picking a new home or company through choiceDizhi rewrites the
 * row with IDa 110 or 111 and copies the name and address into the "test" preferences.
 */
package com.zenvotec.passenger.common.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.bean.POIContent_poi;
import com.zenvotec.passenger.common.util.Constants;
import com.zenvotec.passenger.common.util.DensityUtil;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DizhiActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private Button backButton;
    private TextView resultView;
    private SwipeMenuListView dizhiListView;
    private AddressAdapter adapter;
    /**
     * Every row read from dizhi, in query order. Index 0 is taken as home and index 1 as company,
     * and later code appends to it without clearing it.
     */
    private List<POIContent_poi> poiList = new ArrayList<POIContent_poi>();
    /**
     * Copies of the rows from index 2 onward, plus server entries added later. This is the list
     * the adapter displays and the swipe menu deletes from, so positions in the list view index
     * straight into it.
     */
    private List<POIContent_poi> favoritePois = new ArrayList<POIContent_poi>();
    private POIContent_poi selectedPoi;
    private Thread loadThread;
    /**
     * Holds the last chosen home name and address (tv_name, tv_address) and company name and
     * address (tv_name22, tv_address22). It is written through prefsEditor with commit().
     */
    private SharedPreferences testPrefs;
    private SharedPreferences.Editor prefsEditor;
    private RelativeLayout addLayout;
    private RelativeLayout companyLayout;
    private TextView homeNameView;
    private TextView homeAddressView;
    private TextView companyNameView;
    private TextView companyAddressView;

    private SharedPreferences prefs;
    /**
     * Read from the setting preferences key UID. It stays -1 when no UID was saved, and -1 is then
     * what gets sent to the server.
     */
    private long userId;
    /**
     * Set in loadPoisFromDb from the application-wide instance. Every later query, insert, update
     * and delete in this class uses it, so none of them may run before loadPoisFromDb.
     */
    private SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setUpContent(savedInstanceState, R.layout.changyongdizhi);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("常用地址");

        backButton = (Button) findViewById(R.id.btn_main_back);
        backButton.setVisibility(View.VISIBLE);
        // The back button, the add row and the company row all use this activity as their click
        // listener, and onClick tells them apart by view id.
        backButton.setOnClickListener(this);
        resultView = (TextView) findViewById(R.id.tv_result);

        dizhiListView = (SwipeMenuListView) findViewById(R.id.lv_dizhi);
        // Item taps go to onItemClick, whose body is empty, so tapping a saved place does nothing;
        // only the swipe menu acts on rows.
        dizhiListView.setOnItemClickListener(this);

        // rl_jia opens the picker with request code 5, and its result is written to the home views
        // and to the row with IDa 110.
        addLayout = (RelativeLayout) findViewById(R.id.rl_jia);
        addLayout.setOnClickListener(this);

        // The company row uses request code 6, and its result goes to the row with IDa 111.
        companyLayout = (RelativeLayout) findViewById(R.id.gongsi);
        companyLayout.setOnClickListener(this);

        // textView3 and textView4 show the home title and description; tv_ and tv_gongsi_dizhi
        // show the company's.
        homeNameView = (TextView) findViewById(R.id.textView3);
        homeAddressView = (TextView) findViewById(R.id.textView4);

        companyNameView = (TextView) findViewById(R.id.tv_);
        companyAddressView = (TextView) findViewById(R.id.tv_gongsi_dizhi);
    }

    @Override
    protected void initData() {
        super.initData();

        prefs = getSharedPreferences("sp", MODE_PRIVATE);
        userId = getSharedPreferences("setting", MODE_PRIVATE).getLong("UID", -1);
        // Must run before the four setText calls, because it fills poiList and sets database.
        // Those calls need at least two rows: with an empty or one-row table, get(0) or get(1)
        // throws IndexOutOfBoundsException.
        loadPoisFromDb();
        // Concatenating with "" turns a null title or description into the text "null" instead of
        // passing null to setText.
        homeNameView.setText(poiList.get(0).getTitle() + "");
        homeAddressView.setText(poiList.get(0).getDecription() + "");
        companyNameView.setText(poiList.get(1).getTitle() + "");
        companyAddressView.setText(poiList.get(1).getDecription() + "");


        testPrefs = getSharedPreferences("test", MODE_PRIVATE);
        // The editor is kept in a field so onActivityResult can write home and company values
        // later.
        prefsEditor = testPrefs.edit();

        // The creator and adapter are attached before the network request starts, so when the
        // Handler calls notifyDataSetChanged the list already has its adapter.
        SwipeMenuCreator creator = createMenuCreator();
        dizhiListView.setMenuCreator(creator);
        adapter = new AddressAdapter();
        dizhiListView.setAdapter(adapter);
        // Returns at once; the server's list arrives later as message 898 or 899 on the Handler.
        requestDizhiList();
        setMenuItemListener();
    }

    //设置自定义ListView菜单项对应的监听器
    private void setMenuItemListener() {
        dizhiListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position is the row's index in favoritePois, because the adapter maps positions
                // directly onto that list. index is the item's place in the menu, and
                // createMenuCreator adds exactly one item, so 0 means delete.
                switch (index) {
                    case 0:
                        // The entry's own row is deleted (same IDa, title and description), so home,
                        // company and other places of that name stay. The entry is read before
                        // remove(), because afterwards position points at the next entry.
                        POIContent_poi poi = favoritePois.get(position);
                        database.delete("dizhi", "IDa=? AND title=? AND decription=?", new String[]{poi.getId() + "", poi.getTitle() + "", poi.getDecription() + ""});
                        favoritePois.remove(position);
                        // The adapter reads favoritePois directly, so the list redraws without the
                        // removed row.
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                // Returning false lets the library close the swiped-open menu after the click.
                return false;
            }
        });
    }

    //设置自定义ListView菜单项
    private SwipeMenuCreator createMenuCreator() {
        // The list calls create for each menu it builds, so every row gets the same single red
        // delete item.
        return new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                //创建一个菜单项
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                //设置菜单项的背景颜色
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                //设置菜单项宽
                deleteItem.setWidth(DensityUtil.dip2px(DizhiActivity.this, 50));
                //设置菜单项高
                deleteItem.setHeight(DensityUtil.dip2px(DizhiActivity.this, 50));
                //设置菜单项图片
                deleteItem.setIcon(R.drawable.ic_delete);
                //将菜单项添加到菜单中
                menu.addMenuItem(deleteItem);
            }
        };
    }

    private void loadPoisFromDb() {

        database = YXApplication.getInstance().getDatabase();
        // The query has no ORDER BY, so the rows that land at index 0 and 1 are whichever ones
        // SQLite returns first.
        Cursor cursor = database.query("dizhi", null, null, null, null, null, null);
        // moveToFirst returns false on an empty table, so no row is read and poiList stays empty.
        if (cursor.moveToFirst()) {
            do {

                int id = cursor.getInt(cursor.getColumnIndex("IDa"));
                int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String decription = cursor.getString(cursor.getColumnIndex("decription"));
                double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                POIContent_poi poiContent_poi = new POIContent_poi(id, uid, type, title, decription, lat, lng);
                poiList.add(poiContent_poi);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // 前两条为家和公司地址，其余的进入可滑动删除的列表
        for (int i = 2; i < poiList.size(); i++) {
            POIContent_poi poiContent_poi = new POIContent_poi(poiList.get(i).getId(), poiList.get(i).getUid(),
                    poiList.get(i).getType(), poiList.get(i).getTitle(), poiList.get(i).getDecription(), poiList.get(i).getLatitude(), poiList.get(i).getLongitude());
            favoritePois.add(poiContent_poi);
        }
    }

    private void requestDizhiList() {
        // The POST runs off the main thread because Android does not allow network calls on it.
        // Results return through the Handler, which is the only place that touches views and
        // lists.
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    params.put("uid", userId);
                    String result = HttpRequester.doPost(params, HttpRequester.getDiZhiURL);
                    // Message 898 carries the raw response string, which may be null or empty; the
                    // Handler deals with both cases.
                    handler.obtainMessage(898, result).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 899 is sent only when building the JSON parameters fails, not when the
                    // network request fails.
                    handler.obtainMessage(899).sendToTarget();
                }
            }
        });
        loadThread.start();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_main_back:
                finish();
                break;
            case R.id.rl_jia:
                // The RequestType extra and the request code carry the same number, so
                // onActivityResult can branch on requestCode alone.
                intent.setClass(DizhiActivity.this, choiceDizhi.class);
                intent.putExtra("RequestType", 5);
                startActivityForResult(intent, 5);
                break;
            case R.id.gongsi:
                intent.setClass(DizhiActivity.this, choiceDizhi.class);
                intent.putExtra("RequestType", 6);
                startActivityForResult(intent, 6);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only data is checked and resultCode is ignored, so any result that has data attached is
        // applied. Each case expects the picked place under the EndPOIContent extra.
        switch (requestCode) {
            // Request code 4 stores the picked place as a new row and adds it to poiList.
            // favoritePois, which the adapter reads, is not changed here.
            case 4:
                if (data != null) {
                    selectedPoi = (POIContent_poi) data.getSerializableExtra("EndPOIContent");
                    int id = selectedPoi.getId();
                    int uid = selectedPoi.getUid();
                    String type = selectedPoi.getType();
                    String title = selectedPoi.getTitle();
                    String decription = selectedPoi.getDecription();
                    double lon = selectedPoi.getLongitude();
                    double lat = selectedPoi.getLatitude();

                    ContentValues values = new ContentValues();
                    values.put("IDa", id);
                    values.put("uid", uid);
                    values.put("type", type);
                    values.put("title", title);
                    values.put("decription", decription);
                    values.put("latitude", lat);
                    values.put("longitude", lon);
                    // insert returns -1 instead of throwing when the row is rejected, and the
                    // result is not checked, so poiList gets the entry either way.
                    database.insert("dizhi", null, values);
                    poiList.add(new POIContent_poi(id, uid, type, title, decription, lat, lon));
                    adapter.notifyDataSetChanged();
                }
                break;
            case 5:
                if (data != null) {
                    selectedPoi = (POIContent_poi) data.getSerializableExtra("EndPOIContent");
                    String title = selectedPoi.getTitle();
                    String decription = selectedPoi.getDecription();
                    double lon = selectedPoi.getLongitude();
                    double lat = selectedPoi.getLatitude();

                    // Home goes under tv_name and tv_address in the test preferences. commit
                    // writes synchronously on the main thread.
                    prefsEditor.putString("tv_name", title);
                    prefsEditor.putString("tv_address", decription);
                    prefsEditor.commit();
                    homeNameView.setText(title);
                    homeAddressView.setText(decription);
                    Log.e("tv_address", homeAddressView.getText().toString());

                    Cursor cursor = database.query("dizhi", null, null, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        do {
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    // The home row is the one with IDa 110. If no such row exists, the UPDATEs
                    // change nothing and raise no error, while the views above still show the new
                    // values. These are four separate statements rather than one transaction, and
                    // poiList is not updated.
                    database.execSQL("UPDATE dizhi SET title=? WHERE IDa=110", new String[]{title});
                    database.execSQL("UPDATE dizhi SET decription=? WHERE IDa=110", new String[]{decription});
                    Log.e("latitude33333", lat + "");
                    Log.e("longitude44444", lon + "");
                    // The Double[] is passed as the bind-argument array, so the coordinates are
                    // bound as real numbers.
                    database.execSQL("UPDATE dizhi SET latitude=? WHERE IDa=110", new Double[]{lat});
                    database.execSQL("UPDATE dizhi SET longitude=? WHERE IDa=110", new Double[]{lon});
                    adapter.notifyDataSetChanged();

                }
                break;
            case 6:
                if (data != null) {
                    selectedPoi = (POIContent_poi) data.getSerializableExtra("EndPOIContent");
                    String title = selectedPoi.getTitle();
                    String decription = selectedPoi.getDecription();
                    double lon = selectedPoi.getLongitude();
                    double lat = selectedPoi.getLatitude();

                    // The company uses the keys tv_name22 and tv_address22 and the row with IDa
                    // 111; otherwise it follows the same steps as case 5.
                    prefsEditor.putString("tv_name22", title);
                    prefsEditor.putString("tv_address22", decription);
                    prefsEditor.commit();
                    companyNameView.setText(title);
                    companyAddressView.setText(decription);

                    database.execSQL("UPDATE dizhi SET title=? WHERE IDa=111", new String[]{title});
                    database.execSQL("UPDATE dizhi SET decription=? WHERE IDa=111", new String[]{decription});
                    database.execSQL("UPDATE dizhi SET latitude=? WHERE IDa=111", new Double[]{lat});
                    database.execSQL("UPDATE dizhi SET longitude=? WHERE IDa=111", new Double[]{lon});
                    adapter.notifyDataSetChanged();

                }
                break;
            default:
                break;
        }
    }

    /**
     * Caches the two text views of an inflated row, so getView can skip findViewById when the list
     * recycles that row.
     */
    static final class ViewHolder {
        TextView titleView;
        TextView descriptionView;
    }

    /**
     * Adapts favoritePois for the swipe list; positions are plain indices into it.
     */
    class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return favoritePois.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position, so callers must take the entry from favoritePois by
            // position, as the swipe menu listener does.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so the layout_* attributes on the item's root view
                // are not applied.
                convertView = getLayoutInflater().inflate(R.layout.poi_info_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.tv_decription);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // getCount already limits position to favoritePois.size() - 1, so this guard only
            // matters if the list is empty when getView is called.
            if (favoritePois.size() > 0) {
                POIContent_poi poi = favoritePois.get(position);
                String title = poi.getTitle();
                String description = poi.getDecription();
                holder.titleView.setText(title);
                holder.descriptionView.setText(description);
            }
            return convertView;
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity, which is the main thread. That is why every branch below may touch
     * views and lists. Messages are told apart by what, and the response string travels in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 898) {
                String result = (String) msg.obj;
                if (result != null) {
                    // An empty string is treated as an unreachable server and shown as a
                    // server-not-found text. A null result goes to the else branch further down.
                    if (result.equals("")) {
                        resultView.setText("找不到服务器");
                        resultView.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // getInt throws JSONException when rc is missing; the catch below only
                            // prints it, so the user sees nothing. rc 0 means success, and any
                            // other value shows errMsg.
                            int rc = jsonObject.getInt("rc");
                            if (rc == 0) {
                                // optJSONArray returns null when list is absent, so a success
                                // reply without it adds no favorites but still rereads the table
                                // below.
                                JSONArray jsonArray = jsonObject.optJSONArray("list");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        POIContent_poi poiContent_poi = new POIContent_poi();
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        int id = object.getInt("IDa");
                                        int uid = object.getInt("uid");
                                        String type = object.getString("type");
                                        String title = object.getString("title");
                                        String decription = object.getString("decription");
                                        double lat = object.getDouble("latitude");
                                        double lon = object.getDouble("longitude");
                                        // An address stored on an earlier visit is listed already.
                                        if (DatabaseUtils.queryNumEntries(database, "dizhi", "title=? AND decription=?", new String[]{title, decription}) > 0) {
                                            // Matching uses title and description only, so a
                                            // server entry with the same name and address but a
                                            // different IDa is still skipped.
                                            continue;
                                        }

                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("IDa", id);
                                        contentValues.put("uid", uid);
                                        contentValues.put("type", type);
                                        contentValues.put("title", title);
                                        contentValues.put("decription", decription);
                                        contentValues.put("latitude", lat);
                                        contentValues.put("longitude", lon);
                                        // Each new server entry is inserted into dizhi and also
                                        // listed in favoritePois. insert() returns -1 on a constraint
                                        // failure instead of throwing, and that result is not
                                        // checked here.
                                        database.insert("dizhi", null, contentValues);

                                        poiContent_poi.setId(id);
                                        poiContent_poi.setUid(uid);
                                        poiContent_poi.setType(type);
                                        poiContent_poi.setTitle(title);
                                        poiContent_poi.setDecription(decription);
                                        poiContent_poi.setLatitude(lat);
                                        poiContent_poi.setLongitude(lon);

                                        // Appending and notifying inside the loop redraws once per
                                        // entry. If a later entry throws JSONException, the
                                        // earlier ones stay inserted and listed.
                                        favoritePois.add(poiContent_poi);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                // The whole table, which now includes the rows just inserted, is
                                // appended to poiList again.
                                Cursor cursor = database.query("dizhi", null, null, null, null, null, null);
                                if (cursor.moveToFirst()) {
                                    do {
                                        POIContent_poi poiContent_poi = new POIContent_poi();
                                        int id = cursor.getInt(cursor.getColumnIndex("IDa"));
                                        int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                                        String type = cursor.getString(cursor.getColumnIndex("type"));
                                        String title = cursor.getString(cursor.getColumnIndex("title"));
                                        String decription = cursor.getString(cursor.getColumnIndex("decription"));
                                        double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                                        double lon = cursor.getDouble(cursor.getColumnIndex("longitude"));

                                        poiContent_poi.setId(id);
                                        poiContent_poi.setUid(uid);
                                        poiContent_poi.setType(type);
                                        poiContent_poi.setTitle(title);
                                        poiContent_poi.setDecription(decription);
                                        poiContent_poi.setLatitude(lat);
                                        poiContent_poi.setLongitude(lon);

                                        poiList.add(poiContent_poi);
                                        adapter.notifyDataSetChanged();

                                    } while (cursor.moveToNext());
                                }
                                cursor.close();

                            } else {
                                // getString throws if errMsg is missing; the exception lands in
                                // the catch, and no text is shown.
                                String errMsg = jsonObject.getString("errMsg");
                                resultView.setText(errMsg);
                                resultView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A null result clears resultView and makes it visible, so the view is shown
                    // with no text.
                    resultView.setText("");
                    resultView.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 899) {
                resultView.setText("");
                resultView.setVisibility(View.VISIBLE);
            } else if (msg.what == 698) {
                // Message 698 carries a JSON string whose dizhi_List entries are appended to
                // poiList only; they are neither stored in the table nor shown in the swipe list.
                // A result equal to the server-not-found text is skipped without notice.
                String result = (String) msg.obj;
                if (result != null) {
                    if (!result.equals("找不到服务器")) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int rc = jsonObject.getInt("rc");
                            if (rc == 0) {
                                // getJSONArray throws if dizhi_List is missing, so the branch ends
                                // in the catch with no entries added.
                                JSONArray jList = jsonObject.getJSONArray("dizhi_List");
                                for (int j = 0; j < jList.length(); j++) {
                                    POIContent_poi poiContent_poi = new POIContent_poi();
                                    JSONObject object = jList.getJSONObject(j);
                                    int id = object.getInt("IDa");
                                    int uid = object.getInt("uid");
                                    String type = object.getString("type");
                                    String title = object.getString("title");
                                    String decription = object.getString("decription");
                                    double lat = object.getDouble("latitude");
                                    double lon = object.getDouble("longitude");

                                    poiContent_poi.setId(id);
                                    poiContent_poi.setUid(uid);
                                    poiContent_poi.setType(type);
                                    poiContent_poi.setTitle(title);
                                    poiContent_poi.setDecription(decription);
                                    poiContent_poi.setLatitude(lat);
                                    poiContent_poi.setLongitude(lon);

                                    poiList.add(poiContent_poi);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else if (msg.what == 699) {
                // 同步失败时不做处理
            } else if (msg.what == 345111) {
                // Message 345111 checks an order's state. A server-not-found result is shown as a
                // toast as it is. With rc 0, a toast warns only when state differs from
                // Constants.DIANZHAO_STATUS_YINGZHAO, and any other rc shows a retry toast.
                String result = (String) msg.obj;
                if (result != null) {
                    if (result.equals("找不到服务器")) {
                        Toast.makeText(DizhiActivity.this, result, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int rc = jsonObject.getInt("rc");
                            if (rc == 0) {
                                int state = jsonObject.getInt("state");
                                if (state != Constants.DIANZHAO_STATUS_YINGZHAO) {
                                    Toast.makeText(DizhiActivity.this, "订单状态已改变，请刷新订单。", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(DizhiActivity.this, "订单恢复失败，请重试。", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unlike the address branches, a parse failure here is reported to the
                            // user.
                            Toast.makeText(DizhiActivity.this, "JSON解析错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (msg.what == 34611) {
                // Message 34611 works like 345111, except that the state passes when it equals
                // either DIANZHAO_STATUS_CREAT_ORDER or DIANZHAO_STATUS_QIANGDAN.
                String result = (String) msg.obj;
                if (result != null) {
                    if (result.equals("找不到服务器")) {
                        Toast.makeText(DizhiActivity.this, result, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            int rc = jsonObject.getInt("rc");
                            // The raw response is printed to standard output before rc is checked.
                            System.out.println("下发抢答：" + result);
                            if (rc == 0) {
                                int state = jsonObject.getInt("state");
                                if (!(state == Constants.DIANZHAO_STATUS_CREAT_ORDER
                                        || state == Constants.DIANZHAO_STATUS_QIANGDAN)) {
                                    Toast.makeText(DizhiActivity.this, "订单状态已改变，请刷新订单。", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(DizhiActivity.this, "订单恢复失败，请重试。", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(DizhiActivity.this, "JSON解析错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };
}
