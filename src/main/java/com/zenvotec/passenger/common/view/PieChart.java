/*
 * Draws a gauge: a 270° ring open at the bottom, a progress part in proportion to sweepRatio, a
 * track for the rest, a pointer bitmap turned to where the progress ends, and two labels near the
 * ring's lower ends. The constructor reads radius, colours, texts and text size from XML
 * attributes and sets the rest from dp defaults. onDraw works in a canvas moved to the view
 * centre. setSweepRatio and setBottomText change state and redraw.
 */
package com.zenvotec.passenger.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenvotec.passenger.common.ResourceIds;
import com.zenvotec.passenger.common.util.DensityUtil;
import com.zenvotec.passenger.gansu.R;

public class PieChart extends View {

	/**
	 * Fraction of the 270° sweep drawn in progressColor, used as given.
	 */
	private float sweepRatio = .3f;

	private int radius;
	private int textSize;
	private int textColor;

	private int progressColor;
	private int trackColor;
	private Bitmap pointerBitmap;
	private float strokeWidth;

	private String topText;
	private String bottomText;

	private int textPadding;

	private Paint paint;
	private RectF arcBounds;
	private Rect textBounds;

	public PieChart(Context context) {
		this(context, null);
	}

	public PieChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs,
				ResourceIds.Styleables.pieChartAttrs, defStyleAttr, 0);
		// Indices are positions in pieChartAttrs. Values read from XML are plain ints, so they are
		// used as pixels; only the defaults are converted from dp.
		radius = typedArray.getInteger(1, DensityUtil.dip2px(getContext(), 60));
		progressColor = typedArray.getInt(0, getResources().getColor(R.color.predict_mile_money));
		trackColor = typedArray.getInt(2, getResources().getColor(R.color.pie_chart_grey));
		topText = typedArray.getString(4);
		bottomText = typedArray.getString(5);
		textSize = typedArray.getInt(3, DensityUtil.dip2px(getContext(), 12));
		typedArray.recycle();
		// Must run before the Paint is built, because it sets the strokeWidth that setStrokeWidth
		// reads next; it also turns null texts into "0".
		initDefaults();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
		arcBounds = new RectF();
		textBounds = new Rect();
	}

	private void initDefaults() {
		textColor = getResources().getColor(R.color.address_default);
		pointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pointer);
		strokeWidth = DensityUtil.dip2px(getContext(), 12);
		textPadding = DensityUtil.dip2px(getContext(), 6);
		if (topText == null) {
			topText = "0";
		}
		if (bottomText == null) {
			bottomText = "0";
		}
	}

	/**
	 * EXACTLY specs are used as given; AT_MOST and UNSPECIFIED both fall back to 144 × 134 dp,
	 * whatever the AT_MOST limit.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int specModeW = MeasureSpec.getMode(widthMeasureSpec);
		int specModeH = MeasureSpec.getMode(heightMeasureSpec);
		int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
		int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
		int w, h;
		if (specModeW == MeasureSpec.EXACTLY) {
			w = specSizeW;
		} else {
			w = DensityUtil.dip2px(getContext(), 144);
		}

		if (specModeH == MeasureSpec.EXACTLY) {
			h = specSizeH;
		} else {
			h = DensityUtil.dip2px(getContext(), 134);
		}

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// cos(π/4) equals sin(π/4), about 0.707, so padX and padY reach the outer edge of the ring
		// on the 45° diagonals. With radius 120 px and strokeWidth 24 px, padding is 132 and both
		// are about 93 px.
		double sin = Math.cos(Math.PI / 4);
		float padding = radius + strokeWidth / 2;
		float padX = (float) (padding * sin);
		float padY = (float) (padding * sin);

		// Angles run clockwise from the positive x axis, so the ring starts at 135° (lower left)
		// and its 270° sweep ends at 45° (lower right).
		float startAngle = 45 + 90;
		float sweepAngle = 270;
		float left = -radius;
		float top = -radius;
		float right = radius;
		float bottom = radius;
		// 背景色
		canvas.drawColor(getResources().getColor(R.color.white));
		canvas.save();
		canvas.translate(getWidth() / 2, getHeight() / 2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.getTextBounds(topText, 0, topText.length(), textBounds);
		// topText sits just inside the lower-left end, with its baseline half its height below
		// that point; bottomText is right-aligned inside the lower-right end by subtracting its
		// width and textPadding.
		canvas.drawText(topText, -padX + textPadding, textBounds.height() / 2 + padY, paint);
		paint.getTextBounds(bottomText, 0, bottomText.length(), textBounds);
		canvas.drawText(bottomText, padX - textBounds.width() - textPadding,
				(padY + textBounds.height() / 2), paint);

		arcBounds.set(left, top, right, bottom);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(progressColor);
		// The track starts where the progress arc ends, so the two arcs together cover 270°; with
		// sweepRatio 0.3 the progress spans 81°, from 135° to 216°, and the track the other 189°.
		canvas.drawArc(arcBounds, startAngle, sweepAngle * sweepRatio, false, paint);

		paint.setColor(trackColor);
		canvas.drawArc(arcBounds, startAngle + sweepAngle * sweepRatio, sweepAngle - sweepAngle
				* sweepRatio, false, paint);

		canvas.save();
		// The pointer turns by the same 270 × sweepRatio as the progress end, from -135° at 0 to
		// 135° at 1, e.g. -54° at 0.3. arcBounds is reused as the bitmap's destination, centred on
		// the view centre.
		canvas.rotate(-135 + sweepAngle * sweepRatio);
		left = -pointerBitmap.getWidth() / 2;
		top = -pointerBitmap.getHeight() / 2;
		right = pointerBitmap.getWidth() / 2;
		bottom = pointerBitmap.getHeight() / 2;
		arcBounds.set(left, top, right, bottom);
		canvas.drawBitmap(pointerBitmap, new Rect(0, 0, pointerBitmap.getWidth(), pointerBitmap.getHeight()),
				arcBounds, paint);
		// The two restores undo the two saves in reverse order: first the rotation, then the
		// translation.
		canvas.restore();
		canvas.restore();
	}

	public void setSweepRatio(float sweepRatio) {
		this.sweepRatio = sweepRatio;
		invalidate();
	}

	public void setBottomText(String text) {
		bottomText = text;
		invalidate();
	}
}
