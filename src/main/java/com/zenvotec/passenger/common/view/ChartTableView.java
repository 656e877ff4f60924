/*
 * Draws a three-column fare table on the canvas: a grey header of labels, one row per base entry,
 * a second header, then one row per range entry, each with a threshold and day and night amounts.
 * setData stores the lists, builds both label rows from validType and sets rowCount. onMeasure
 * turns rowCount into a height of rowCount + 2 rows and splits the width into three equal columns.
 * onDraw walks down the rows with offsetY, then draws the border and the row separators.
 */
package com.zenvotec.passenger.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvotec.passenger.common.util.DensityUtil;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 计价器表格
 *
 */
public class ChartTableView extends View {

	private int viewWidth;
	private int viewHeight;

	/**
	 * Field initializers run after the View constructor has stored the context, so getContext()
	 * already works here; every row, header rows included, is 36 dp high.
	 */
	private int rowHeight = DensityUtil.dip2px(getContext(), 36);
	private int rowCount;
	private int columnWidth;
	/**
	 * Stroke width in pixels, not dp; the border lines are inset by half of it so the whole stroke
	 * stays inside the view.
	 */
	private float strokeWidth = 3;
	private int textSize = DensityUtil.dip2px(getContext(), 13);
	/**
	 * Drawing origin; offsetX stays 0, while onDraw moves offsetY down one row at a time and puts
	 * it back to 0 at the end.
	 */
	private float offsetX;
	private float offsetY;

	/**
	 * lable
	 */
	private List<String> firstLabels;
	private List<String> secondLabels;
	/**
	 * 起步价格
	 */
	private List<Integer> baseCounts;
	private List<Double> dayAmounts;
	private List<Double> nightAmounts;

	/**
	 * 分段
	 */
	private List<Integer> rangeUpperBounds;
	private List<Double> rangeDayAmounts;
	private List<Double> rangeNightAmounts;

	private Paint linePaint;
	private Paint textPaint;
	private Paint dataPaint;
	private Paint headerPaint;

	public ChartTableView(Context context) {
		this(context, null);
	}

	public ChartTableView(Context context, AttributeSet attrs) {
		super(context, attrs);

		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(R.color.valuation_line));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setColor(getResources().getColor(R.color.title_devided));
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);

		dataPaint = new Paint();
		dataPaint.setColor(Color.WHITE);
		dataPaint.setStyle(Paint.Style.FILL);
		dataPaint.setAntiAlias(true);

		headerPaint = new Paint();
		headerPaint.setColor(getResources().getColor(R.color.login_info_bg_grey));
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setAntiAlias(true);

		baseCounts = new ArrayList<>();
		dayAmounts = new ArrayList<>();
		nightAmounts = new ArrayList<>();

		rangeUpperBounds = new ArrayList<>();
		rangeDayAmounts = new ArrayList<>();
		rangeNightAmounts = new ArrayList<>();
	}

	/**
	 * Draws a header row and one row per baseCounts entry, then a second header and one row per
	 * rangeUpperBounds entry. dayAmounts and nightAmounts need at least as many items as
	 * baseCounts, and rangeDayAmounts and rangeNightAmounts at least as many as rangeUpperBounds. The
	 * lists are kept by reference, so later changes to them show on the next draw. validType 1
	 * selects distance labels and any other value selects duration labels. Call this before the
	 * first draw, since onDraw reads the label lists.
	 */
	public void setData(int validType, List<Integer> baseCounts, List<Double> dayAmounts, List<Double> nightAmounts, List<Integer> rangeUpperBounds, List<Double> rangeDayAmounts, List<Double> rangeNightAmounts) {
		this.baseCounts = baseCounts;
		this.dayAmounts = dayAmounts;
		this.nightAmounts = nightAmounts;

		this.rangeUpperBounds = rangeUpperBounds;
		this.rangeDayAmounts = rangeDayAmounts;
		this.rangeNightAmounts = rangeNightAmounts;

		if (validType == 1) {
			firstLabels = new ArrayList<>();
			firstLabels.add("起步里程(公里)");
			firstLabels.add("白天(元)");
			firstLabels.add("夜晚(元)");
			secondLabels = new ArrayList<>();
			secondLabels.add("超出里程(公里)");
			secondLabels.add("白天(元/公里)");
			secondLabels.add("夜晚(元/公里)");
		}else {
			firstLabels = new ArrayList<>();
			firstLabels.add("起步时长(分钟)");
			firstLabels.add("白天(元)");
			firstLabels.add("夜晚(元)");
			secondLabels = new ArrayList<>();
			secondLabels.add("超出时长(分钟)");
			secondLabels.add("白天(元/分钟)");
			secondLabels.add("夜晚(元/分钟)");
		}


		// Counts data rows only; onMeasure and the separator loop add 2 for the two header rows.
		rowCount = this.baseCounts.size() + this.rangeUpperBounds.size();

		// Height depends on rowCount, so a new layout pass is needed as well as a redraw.
		requestLayout();
		invalidate();
	}

	/**
	 * Width comes from the parent spec and height is (rowCount + 2) rows, e.g. 2 base rows and 3
	 * range rows give 7 × 36 dp. With rowCount 0, viewHeight keeps its last value, which is 0
	 * until data is set. columnWidth is an integer third, so 1000 px gives 333 px columns.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		if (rowCount != 0) {
			viewHeight = (rowCount + 2) * rowHeight;
		}
		columnWidth = viewWidth / 3;
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each header label is centred in column i at columnWidth * (2i + 1) / 2 in integer math,
		// e.g. 150, 450 and 750 for 300 px columns. A baseline at mid-row plus half the text size
		// roughly centres the text vertically.
		canvas.drawRect(offsetX, offsetY, offsetX + viewWidth, offsetY + rowHeight, headerPaint);
		for (int i = 0; i < firstLabels.size(); i++) {
			canvas.drawText(firstLabels.get(i), this.offsetX + columnWidth * (2 * i + 1) / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
		}

		for (int i = 0; i < baseCounts.size(); i++) {
			offsetY += rowHeight;
			// Only the day and night columns get a white fill; the first column keeps the view
			// background.
			canvas.drawRect(offsetX + columnWidth, offsetY, offsetX + viewWidth, offsetY + rowHeight, dataPaint);
			canvas.drawText(baseCounts.get(i) + "", offsetX + columnWidth / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
			canvas.drawText(dayAmounts.get(i) + "", offsetX + columnWidth * 3 / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
			canvas.drawText(nightAmounts.get(i) + "", offsetX + columnWidth * 5 / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
		}

		// Moves below the last base row, or straight below the first header when baseCounts is
		// empty.
		offsetY += rowHeight;
		canvas.drawRect(offsetX, offsetY, offsetX + viewWidth, offsetY + rowHeight, headerPaint);
		for (int i = 0; i < secondLabels.size(); i++) {
			canvas.drawText(secondLabels.get(i), this.offsetX + columnWidth * (2 * i + 1) / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
		}

		for (int i = 0; i < rangeUpperBounds.size(); i++) {
			offsetY += rowHeight;
			canvas.drawRect(offsetX + columnWidth, offsetY, offsetX + viewWidth, offsetY + rowHeight, dataPaint);
			// Range labels chain from the previous bound. With baseCounts [3] and rangeUpperBounds
			// [5, 10, 15] the rows read 3-5, 5-10 and 10以上. With a single bound 5 the one row
			// reads 3以上. With no base count, 0 takes the place of 3.
			if (i == 0 && rangeUpperBounds.size() > 1) {
				if (baseCounts.size() == 0) {
					canvas.drawText("0" + "-" + rangeUpperBounds.get(i), offsetX + columnWidth / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
				} else {
					canvas.drawText(baseCounts.get(0) + "-" + rangeUpperBounds.get(i), offsetX + columnWidth / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
				}

			} else if (i == rangeUpperBounds.size() - 1) {
				if (rangeUpperBounds.size() == 1) {
					if (baseCounts.size() == 0) {
						canvas.drawText("0以上", offsetX + columnWidth / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
					} else {
						canvas.drawText(baseCounts.get(0) + "以上", offsetX + columnWidth / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
					}

				} else {
					canvas.drawText(rangeUpperBounds.get(i - 1) + "以上", offsetX + columnWidth / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
				}
			} else {
				canvas.drawText(rangeUpperBounds.get(i - 1) + "-" + rangeUpperBounds.get(i), offsetX + columnWidth / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
			}
			canvas.drawText(rangeDayAmounts.get(i) + "", offsetX + columnWidth * 3 / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
			canvas.drawText(rangeNightAmounts.get(i) + "", offsetX + columnWidth * 5 / 2, offsetY + rowHeight / 2 + textSize / 2, textPaint);
		}

		// Resetting the origin makes the next onDraw start at the top again; without it offsetY
		// would grow by one table height on every draw.
		offsetX = 0;
		offsetY = 0;
		canvas.drawLine(offsetX + strokeWidth / 2, offsetY + strokeWidth / 2, offsetX + viewWidth - strokeWidth / 2, offsetY + strokeWidth / 2, linePaint);
		canvas.drawLine(offsetX + strokeWidth / 2, offsetY + viewHeight - strokeWidth / 2, offsetX + viewWidth - strokeWidth / 2, offsetY + viewHeight - strokeWidth / 2, linePaint);
		canvas.drawLine(offsetX + strokeWidth / 2, offsetY + strokeWidth / 2, offsetX + strokeWidth / 2, offsetY + viewHeight - strokeWidth / 2, linePaint);
		canvas.drawLine(offsetX + viewWidth - strokeWidth / 2, offsetY + strokeWidth / 2, offsetX + viewWidth - strokeWidth / 2, offsetY + viewHeight - strokeWidth / 2, linePaint);

		// Draws rowCount + 1 horizontal separators, one at each inner row boundary; no vertical
		// column lines are drawn.
		for (int i = 1; i < rowCount + 2; i++) {
			canvas.drawLine(0, i * rowHeight, viewWidth, i * rowHeight, linePaint);
		}

	}

}
