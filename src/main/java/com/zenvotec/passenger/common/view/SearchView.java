/*
 * Compound search bar inflated from search_car, with an input field, a delete icon, a search
 * button and a result list whose rows show each map's "lpn" value. Typing shows or hides the two
 * buttons, and the search button passes the text to SearchListener.onSearch. The caller answers
 * through showResults; tapping a row fills the input, hides the list and calls onItemSelected.
 * setListener must run before any tap, since the listener is used without a null check.
 */
package com.zenvotec.passenger.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenvotec.passenger.common.util.StringUtils;
import com.zenvotec.passenger.gansu.R;

import java.util.HashMap;
import java.util.List;

public class SearchView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;

    private SearchListener listener;

    private EditText searchInput;

    private ImageView deleteButton;

    private TextView searchButton;

    private ListView resultList;

    private List<HashMap<String, String>> results;

    private SimpleAdapter resultAdapter;

    /**
     * Inflates with this view as the parent, so initViews can find the child views by id.
     */
    public SearchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.search_car, this);
        initViews();
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Null hides the list but keeps the last results. Each list gets its own adapter, so the rows
     * shown are the ones a tap reads.
     */
    public void showResults(List<HashMap<String, String>> results) {
        if (results == null) {
            this.resultList.setVisibility(GONE);
        } else {
            this.results = results;
            this.resultList.setVisibility(VISIBLE);
            resultAdapter = new SimpleAdapter(context, this.results, R.layout.listview_item_search_car, new String[]{"lpn"}, new int[]{R.id.tv_lpn});
            resultList.setAdapter(resultAdapter);
        }
    }

    private void initViews() {
        deleteButton = (ImageView) findViewById(R.id.img_search_delete);
        deleteButton.setOnClickListener(this);
        searchButton = (TextView) findViewById(R.id.btn_search_car);
        searchButton.setOnClickListener(this);
        resultList = (ListView) findViewById(R.id.lv_search_car_result);
        resultList.setOnItemClickListener(this);
        searchInput = (EditText) findViewById(R.id.et_search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The buttons follow the text: any text shows both and empty text hides both;
                // setText calls in this class trigger this too.
                if (!"".equals(s.toString())) {
                    deleteButton.setVisibility(VISIBLE);
                    searchButton.setVisibility(VISIBLE);
                } else {
                    deleteButton.setVisibility(GONE);
                    searchButton.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_search_delete:
                // Clearing the text already hides both buttons through the watcher; this branch
                // also hides the list and tells the listener.
                searchInput.setText("");
                resultList.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                listener.onClear();
                break;
            case R.id.btn_search_car:
                String key = searchInput.getText().toString();
                // Text that StringUtils.isEmpty accepts is not sent.
                if (!StringUtils.isEmpty(key)) {
                    listener.onSearch(key);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // position indexes results. "lpn" is the same key the adapter displays.
        String lpn = results.get(position).get("lpn");
        // setText fires the watcher, so the buttons appear again with the chosen value.
        searchInput.setText(lpn);
        resultList.setVisibility(GONE);
        listener.onItemSelected(position, lpn);
    }

    /**
     * Also fires the watcher, which shows or hides the buttons for the new text.
     */
    public void setSearchText(String lpn) {
        searchInput.setText(lpn);
    }

    public interface SearchListener {

        void onClear();

        void onSearch(String key);

        void onItemSelected(int position, String key);
    }

}
