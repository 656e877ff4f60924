/*
 * Shows the stored phone number's break records as a pie chart of used chances, a summary line and
 * a paged list with a load-more footer. setUpContent triggers initData, which fetches page 1 on a
 * background thread and posts the reply to the handler as message 1001. That message builds the
 * list, attaches the footer and only then starts listening to scrolling. When scrolling stops with
 * the footer in view and more records exist, onScrollStateChanged fetches the next page as message
 * 1002. pageNum, loading and records are shared between the worker threads and the handler, which
 * clears loading and takes a failed page number back.
 */
package com.zenvotec.passenger.common.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvotec.passenger.common.adapter.BreakRecordAdapter;
import com.zenvotec.passenger.common.bean.BreakInfo;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.view.PieChart;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakRecordListActivity extends BaseActivity implements AbsListView.OnScrollListener {
    private static final String TAG = BreakRecordListActivity.class.getSimpleName();
    private Button backButton;
    private ProgressBar progressBar;
    private ListView listView;
    private TextView resultText;
    private BreakRecordAdapter adapter;
    private List<BreakInfo> records;
    private TextView loadMoreText;
    private ProgressBar loadMoreProgress;
    private Thread loadThread;
    private View footerView;
    private boolean hasMore = false;
    /**
     * Item count from the last onScroll, with the footer included once it is added.
     */
    private int totalItemCount;
    /**
     * Adapter position of the last visible item, from the last onScroll.
     */
    private int lastVisibleItem;
    private int pageSize = 10;
    /**
     * Page most recently asked for, starting at 1; the load thread moves it forward and the
     * handler moves it back on failure.
     */
    private int pageNum = 1;
    /** True while a later page is being fetched, so another trip to the bottom asks for none. */
    private boolean loading;
    /**
     * Chances allowed, taken from the reply's count field; the summary shows count minus
     * totalCount as chances left.
     */
    private int count;
    private boolean inBlacklist;
    private TextView breakInfoText;
    /**
     * Number of break records the server reports; compared with list positions to tell whether
     * more pages exist.
     */
    private int totalCount;
    private String phoneNumber;
    private SharedPreferences prefs;
    private PieChart pieChart;
    private TextView percentageText;
    /**
     * Created with the activity on the main thread, so replies posted from worker threads update
     * views there. Its messages are: 1001 for the page 1 reply, 1003 when the page 1 request could
     * not be built, 1002 for a later page reply and 699 when a later request could not be built.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The top progress bar is hidden for every message, whatever its kind.
            progressBar.setVisibility(View.GONE);
            if (msg.what == 1001) {
                String result = (String) msg.obj;
                // A null result, or one equal to this fixed string, counts as no answer from the
                // server.
                if (result != null && !result.equals("找不到服务器")) {
                    try {
                        Log.e(TAG, result.toString());
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt gives 0 when rc is missing, so a reply without rc takes the
                        // success path.
                        int rc = jsonObject.optInt("rc");
                        if (rc == 0) {
                            final int count = jsonObject.optInt("count");
                            BreakRecordListActivity.this.count = count;
                            BreakRecordListActivity.this.totalCount = jsonObject.optInt("totalCount");

                            // Used share of chances. For example, totalCount 2 and count 5 give a
                            // sweep of 0.4 and a text of 100*2/5 = 40. The integer division
                            // truncates, so 1 of 3 shows 33. A count of 0, or none sent, shows 0.
                            pieChart.setSweepRatio(count == 0 ? 0 : (float) totalCount / BreakRecordListActivity.this.count);
                            pieChart.setBottomText(String.valueOf(BreakRecordListActivity.this.count));
                            percentageText.setText(String.valueOf(count == 0 ? 0 : 100*totalCount/ BreakRecordListActivity.this.count));

                            final int inBlack = jsonObject.optInt("inBlack");
                            // An inBlack of 0, or a reply with no inBlack, sets inBlacklist; any
                            // other value clears it.
                            BreakRecordListActivity.this.inBlacklist = inBlack == 0 ? true : false;

                            // optInt also turns a missing totalCount into 0, so this branch runs
                            // for every reply except one with a negative totalCount.
                            if (BreakRecordListActivity.this.totalCount >= 0) {
                                records = new ArrayList<BreakInfo>();
                                JSONArray recordList = jsonObject.optJSONArray("recordList");
                                if (recordList.length() > 0) {
                                    parseRecords(recordList);
                                }
                                adapter = new BreakRecordAdapter(BreakRecordListActivity.this, records);
                                // The footer is added before setAdapter, which older ListView
                                // releases require for a footer to show.
                                listView.addFooterView(footerView);
                                listView.setAdapter(adapter);
                                // The scroll listener is attached only now, so no load-more can
                                // start before page 1 and the records list exist.
                                listView.setOnScrollListener(BreakRecordListActivity.this);

                                // Example: a totalCount of 7 is under a pageSize of 10, so page 1
                                // holds everything and the footer shows the end text at once.
                                if (BreakRecordListActivity.this.totalCount < pageSize) {
                                    loadMoreProgress.setVisibility(View.GONE);
                                    loadMoreText.setText("我是有底线的");
                                    footerView.setVisibility(View.VISIBLE);
                                }
                                // The blacklist text wins over the counts. Otherwise, a count of 5
                                // and a totalCount of 2 report 2 records and 5 - 2 = 3 chances
                                // left.
                                if (inBlacklist) {
                                    breakInfoText.setText("您的违约记录已满，为防止恶意下单，您的号码已进入黑名单。");
                                } else if (BreakRecordListActivity.this.totalCount == 0) {
                                    breakInfoText.setText("您暂时没有违约记录，请继续保持。");
                                } else {
                                    breakInfoText.setText("您已有"
                                            + BreakRecordListActivity.this.totalCount + "次违约记录，"
                                            + "余"+(BreakRecordListActivity.this.count - BreakRecordListActivity.this.totalCount)+"次违约机会，请谨慎下单。");
                                }

                            } else {
                                breakInfoText.setText("您暂时没有违约记录，请继续保持。");
                                resultText.setText("没有记录");
                                resultText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A nonzero rc shows the server's errMsg in place of the list.
                            String errMsg = jsonObject.optString("errMsg");
                            resultText.setText(errMsg);
                            resultText.setVisibility(View.VISIBLE);
                            
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultText.setText("连接服务器异常");
                        resultText.setVisibility(View.VISIBLE);
                    }
                } else {
                    resultText.setText("连接服务器异常");
                    resultText.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 1003) {
                resultText.setText("连接服务器异常");
                resultText.setVisibility(View.VISIBLE);
            } else if (msg.what == 1002) {
                // The footer text was hidden while the page loaded; it tells the outcome. A failed
                // page takes its number back, so the next trip to the bottom asks for it again.
                loadMoreText.setVisibility(View.VISIBLE);
                loading = false;
                String result = (String) msg.obj;
                if (result != null && !result.equals("找不到服务器")) {
                    try {
                        Log.e(TAG, result.toString());
                        JSONObject jsonObject = new JSONObject(result);
                        int rc = jsonObject.optInt("rc");
                        if (rc == 0) {
                            JSONArray recordList = jsonObject.optJSONArray("recordList");
                            if (recordList.length() > 0) {
                                // parseRecords appends to the same list, so setBreaks receives
                                // page 1 followed by every later page in order.
                                parseRecords(recordList);
                                adapter.setBreaks(records);
                                // The footer stays hidden until the next trip to the bottom shows
                                // it again.
                                footerView.setVisibility(View.GONE);
                            } else {
                                // An empty page marks the end; the footer keeps the end text, and
                                // pageNum keeps the empty page's number.
                                hasMore = false;
                                loadMoreProgress.setVisibility(View.GONE);
                                loadMoreText.setText("我是有底线的");
                                footerView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            pageNum--;
                            loadMoreProgress.setVisibility(View.GONE);
                            loadMoreText.setText("加载失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pageNum--;
                        loadMoreProgress.setVisibility(View.GONE);
                        loadMoreText.setText("加载失败");
                    }

                } else {
                    pageNum--;
                    loadMoreProgress.setVisibility(View.GONE);
                    loadMoreText.setText("加载失败");
                }
            } else if (msg.what == 699) {
                // Message 699 means the next page's request body could not be built; as with a
                // failed reply, it clears loading and takes the page number back.
                loading = false;
                pageNum--;
                loadMoreProgress.setVisibility(View.GONE);
                loadMoreText.setVisibility(View.VISIBLE);
                loadMoreText.setText("加载失败");
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hands setup to BaseActivity.setUpContent with this layout; since this class is not
        // MainActivity, that runs afterInit then initData in every flavor.
        super.setUpContent(savedInstanceState,R.layout.activity_break_record_list);
    }

    @Override
    protected void initViews() {
        super.initViews();
        ((TextView) findViewById(R.id.tv_title)).setText("违约记录");
        backButton = (Button) findViewById(R.id.btn_main_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_default_record);
        resultText = (TextView) findViewById(R.id.tv_result);
        breakInfoText = (TextView) findViewById(R.id.tv_break_info);
        // The footer is inflated here but is added to the list only when page 1 arrives.
        footerView = getLayoutInflater().inflate(R.layout.load_more, null);
        loadMoreProgress = (ProgressBar) footerView.findViewById(R.id.pb_load_more);
        loadMoreText = (TextView) footerView.findViewById(R.id.tv_load_more);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

    }

    @Override
    protected void initData() {
        super.initData();
        prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The number saved under PhoneNumber in the setting preferences, or null when none was
        // saved.
        phoneNumber = prefs.getString("PhoneNumber", null);

        // The chart and its percentage text must be found before the first reply reaches the
        // handler; the fetch below starts only after these lookups.
        pieChart = (PieChart) findViewById(R.id.pieChart);
        percentageText = (TextView) findViewById(R.id.tv_percentage);

        // The first request sends pageNum as it stands, 1, without incrementing it.
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("tel", phoneNumber);
                    jsonObject.put("type", 1);
                    jsonObject.put("pageSize", pageSize);
                    jsonObject.put("pageNum", pageNum);
                    String result = HttpRequester.doPost(jsonObject, HttpRequester.getBreakRecordURL);

                    // The reply, possibly null, goes to the handler as message 1001; a
                    // JSONException while building the body sends 1003 instead.
                    handler.obtainMessage(1001, result).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.obtainMessage(1003).sendToTarget();
                }
            }
        });

        loadThread.start();
    }

    /**
     * Appends one BreakInfo per array element to records, which the 1001 message must have created
     * first. Missing fields become 0 or an empty string through the opt getters.
     */
    private void parseRecords(final JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            BreakInfo info = new BreakInfo();
            JSONObject object = array.optJSONObject(i);
            final long id = object.optLong("id");
            final String tel = object.optString("tel");
            final int flag = object.optInt("flag");
            final int reason = object.optInt("reason");
            final String lpn = object.optString("lpn");
            final int type = object.optInt("type");
            final String ct = object.optString("ct");
            final String startSite = object.optString("startSite");
            final String endSite = object.optString("endSite");
            final int appOrCall = object.optInt("appOrCall");

            info.setId(id);
            info.setTel(tel);
            info.setType(type);
            info.setLpn(lpn);
            info.setFlag(flag);
            info.setReason(reason);
            info.setCt(ct);
            info.setStartSite(startSite);
            info.setEndSite(endSite);
            info.setAppOrCall(appOrCall);
            records.add(info);
        }
    }

    /**
     * The back button finishes the activity; clicks on any other view do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_main_back:
                BreakRecordListActivity.this.finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        System.out.println("ListView的scrollState:" + scrollState);
        // lastVisibleItem holds the last visible position (see onScroll). This fires when
        // scrolling stops with the footer, the last row, in view.
        if (lastVisibleItem == totalItemCount - 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loading) {
            Log.i(TAG, "拉到最底部");
            // Positions count rows from 0 with the footer last, so the footer's position equals
            // the number of rows loaded. Example: with a totalCount of 25 and 10 rows loaded, the
            // footer sits at 10, under 25, so page 2 is fetched; with all 25 rows loaded it sits
            // at 25 and the end text shows.
            if (lastVisibleItem >= totalCount) {
                loadMoreProgress.setVisibility(View.GONE);
                loadMoreText.setText("我是有底线的");
                footerView.setVisibility(View.VISIBLE);
            } else {
                // Set before the thread starts, so another idle event at the bottom does nothing
                // until the handler clears it.
                loading = true;
                loadMoreProgress.setVisibility(View.VISIBLE);
                loadMoreText.setVisibility(View.INVISIBLE);
                footerView.setVisibility(View.VISIBLE);
                // Each load gets a new thread, and loadThread keeps only the latest one.
                loadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {

                            // Incremented before the request, so each trip to the bottom asks for
                            // the following page; a failed one is taken back by the handler.
                            pageNum++;
                            jsonObject.put("tel", phoneNumber);
                            jsonObject.put("type", 1);
                            jsonObject.put("pageSize", pageSize);
                            jsonObject.put("pageNum", pageNum);
                            String result = HttpRequester.doPost(jsonObject, HttpRequester.getBreakRecordURL);

                            // Later pages reply as 1002; a JSONException sends 699 instead.
                            handler.obtainMessage(1002, result).sendToTarget();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.obtainMessage(699).sendToTarget();
                        }
                    }
                });
                loadThread.start();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        System.out.println("ListView的firstVisibleItem:" + firstVisibleItem + "\nvisibleItemCount:" + visibleItemCount + "\ntotalItemCount:" + totalItemCount);
        // Includes the footer once it has been added, so it is one more than the number of rows.
        this.totalItemCount = totalItemCount;
        this.lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
    }
}
