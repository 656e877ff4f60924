/*
 * Shows the fare rules in two ChartTableView tables, one for mileage and one for waiting, filled
 * from the shared lists in Valuation. initViews binds the tables, and initData then calls
 * showTables, which splits each rule set into stable and average lists by its way values and hands
 * them to its table. The back button only finishes the screen.
 */
package com.zenvotec.passenger.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvotec.passenger.common.util.Valuation;
import com.zenvotec.passenger.common.view.ChartTableView;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.List;

public class ValuationRulesActivity extends BaseActivity {

    private static final String TAG = ValuationRulesActivity.class.getSimpleName();
    private Button backButton;
    private ChartTableView mileageTable, waitTable;
    /**
     * The six lists hold the split of whichever rule type loadRuleLists read last; each call
     * replaces them with new lists.
     */
    private List<Integer> stableDivideList;
    private List<Double> stableDayList,stableNightList;
    private List<Integer> averageDivideList;
    private List<Double> averageDayList, averageNightList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setUpContent(savedInstanceState, R.layout.activity_valuation_rules);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TextView titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText(getString(R.string.activity_title_valuation_rules));
        backButton = (Button) findViewById(R.id.btn_main_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        mileageTable = (ChartTableView) findViewById(R.id.table_mileage_stable);
        waitTable = (ChartTableView) findViewById(R.id.table_mileage_average);
    }

    @Override
    protected void initData() {
        super.initData();
        showTables();
    }

    /**
     * A ruleType of 1 selects the mileage rules and any other value selects the waiting rules. Entries
     * whose way is 1 go to the stable lists and every other way goes to the average lists. The
     * divide, day and night lists are read at the same index as the way list, so they must be at
     * least as long. For example, ways [1, 2, 1] put entries 0 and 2 in stable and entry 1 in
     * average.
     */
    private void loadRuleLists(int ruleType) {
        stableDivideList = new ArrayList<Integer>();
        stableDayList = new ArrayList<Double>();
        stableNightList = new ArrayList<Double>();

        averageDivideList = new ArrayList<Integer>();
        averageDayList = new ArrayList<Double>();
        averageNightList = new ArrayList<Double>();

        if (ruleType == 1) {
            // An empty way list leaves all six lists empty.
            for (int i = 0; i < Valuation.mileageValuationWay.size(); i++) {
                if (Valuation.mileageValuationWay.get(i) == 1) {
                    stableDivideList.add(Valuation.mileageDivide.get(i));
                    stableDayList.add(Valuation.mileageDay.get(i));
                    stableNightList.add(Valuation.mileageNight.get(i));
                } else {
                    averageDivideList.add(Valuation.mileageDivide.get(i));
                    averageDayList.add(Valuation.mileageDay.get(i));
                    averageNightList.add(Valuation.mileageNight.get(i));
                }
            }
        } else {
            for (int i = 0; i < Valuation.waitValuationWay.size(); i++) {
                if (Valuation.waitValuationWay.get(i) == 1) {
                    stableDivideList.add(Valuation.waitDivide.get(i));
                    stableDayList.add(Valuation.waitDay.get(i));
                    stableNightList.add(Valuation.waitNight.get(i));
                } else {
                    averageDivideList.add(Valuation.waitDivide.get(i));
                    averageDayList.add(Valuation.waitDay.get(i));
                    averageNightList.add(Valuation.waitNight.get(i));
                }
            }
        }

    }

    private void showTables() {
        // Each setData follows its matching loadRuleLists call; since the second call builds new
        // lists instead of clearing these, the lists handed to the mileage table stay as they
        // were. The first argument repeats the rule type, and both tables must already be bound by
        // initViews.
        loadRuleLists(1);
        mileageTable.setData(1, stableDivideList, stableDayList, stableNightList, averageDivideList, averageDayList, averageNightList);
        loadRuleLists(2);
        waitTable.setData(2, stableDivideList, stableDayList, stableNightList, averageDivideList, averageDayList, averageNightList);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_main_back:
                finish();
                break;
            default:break;
        }
    }
}
