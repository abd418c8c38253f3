/*
 * Draws a circular progress indicator: a dashed track circle, a solid arc sweeping clockwise from
 * the bottom in proportion to progress, and a bold centred number with a smaller % sign. Progress
 * may span several units, because count divides both the sweep and the shown number, so progress
 * runs from 0 to count*100. Colours and width start at 0 and are set only through the setters.
 * setProgress stores the value and requests a redraw.
 */
package com.pelnolor.ssdl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
	/**
	 * Raw progress, from 0 to count*100; it is divided by count for the percentage shown.
	 */
	private int progress;
	/**
	 * Number of 100-unit spans that progress covers; onDraw treats 0 as 1.
	 */
	private int count;
	private int borderWidth;
	private int borderColor; // 外部边框颜色
	private int borderTrackColor;
	private int textSize;
	private int textColor; // 文字颜色
	private Context mContext;
	public void setCount(int count){
		this.count = count;
	}
	public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public CircleProgressView(Context context, AttributeSet set) {
		super(context, set);
		setMyAttributes(set);
		mContext = context;
	}

	public CircleProgressView(Context context) {
		super(context);
		mContext = context;
	}

	private void setMyAttributes(AttributeSet set) {
	}

	public void setBorderTrackColor(int color) {
		borderTrackColor = color;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float mWidth = canvas.getWidth();
		// Insetting by half the border width keeps the whole stroke, which is centred on its path,
		// inside the canvas.
		float padding = (float) (borderWidth * 0.5);
		float mHeight = canvas.getHeight();
		Paint paintTrack = new Paint();
		paintTrack.setStyle(Paint.Style.STROKE);
		paintTrack.setAntiAlias(true);
		paintTrack.setColor(borderTrackColor);
		paintTrack.setPathEffect(new DashPathEffect(new float[] { 2, 2, 2, 2 }, 1));
		// The track is dashed and half as wide as the solid progress arc drawn over it.
		paintTrack.setStrokeWidth((int) (borderWidth * 0.5));
		canvas.drawCircle((float) (mWidth * 0.5), (float) (mHeight * 0.5),
				(mWidth - 2 * padding) * 0.5f, paintTrack);
		paintTrack.setColor(borderColor);
		RectF mRectF = new RectF(padding, padding, mWidth - padding, mHeight
				- padding);
		paintTrack.setPathEffect(null);
		paintTrack.setStrokeWidth(borderWidth);
		float start = (float) (mWidth * 0.5);
		// Guards the divisions below against zero, and also changes the stored count.
		if(count==0){
			count = 1;
		}
		// 18/5 is 360/100, so each percent is 3.6 degrees; progress 100 with count 2 gives 1800/10
		// = 180, and progress 1 with count 1 gives 3.6, rounded up to 4.
		double sweepAngle = (Math.ceil(progress * 18.0 / (count*5)));
		// Start angle 90 is the bottom of the circle, since Android measures degrees clockwise
		// from the right.
		canvas.drawArc(mRectF, 90, (float) sweepAngle, false, paintTrack);
		// The digits are sized to 45% of the view width, and the % sign to 30% of that.
		textSize = (int) (mWidth * 0.45);
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		// 字体加粗、细
		Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		textPaint.setTypeface(font);
		Rect rect = new Rect();
		// Integer division truncates: progress 150 with count 2 shows 75.
		int intBaifenbi =progress/count;
		textPaint.getTextBounds(String.valueOf(intBaifenbi), 0,
				String.valueOf(intBaifenbi).length(), rect);
		int width = rect.width();
		int height = rect.height();
		Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
		// fontMetrics.top is negative, so (height - bottom - top) / 2 is the baseline that puts
		// the glyph box's middle at half the height.
		int baseliney = (int) (mHeight - fontMetrics.bottom - fontMetrics.top) / 2;
		Paint percentPaint = new Paint();
		percentPaint.setColor(textColor);
		percentPaint.setTypeface(font);
		percentPaint.setAntiAlias(true);
		percentPaint.setTextSize((int) (textSize*0.3));
		percentPaint.setTextAlign(Paint.Align.LEFT);
		Rect rectPercent = new Rect();
		percentPaint.getTextBounds("%", 0, "%"
				.length(), rectPercent);
		int widthPercent = rectPercent.width();
		int heightPercent = rectPercent.height();
		float groupWidth = width + widthPercent;
		float groupStart = (float) ((mWidth - groupWidth) * 0.5);
		// Below count*100 the number is centred on the view and % hangs off its right edge; at or
		// above it, the number and % are laid out left-aligned as one group centred by groupStart.
		if (progress < count*100) {
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(String.valueOf(intBaifenbi), start, baseliney, textPaint);
			// % sits just right of the centred number, with y = mid - digitHeight/2 +
			// percentHeight so its top lines up with the digits' top.
			canvas.drawText("%", (float) (start + width * 0.5),
					(float) (mHeight * 0.5 - height * 0.5 + heightPercent),
					percentPaint);
		} else {
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(String.valueOf(intBaifenbi), groupStart, baseliney,
					textPaint);
			canvas.drawText("%", width + groupStart,
					(float) (mHeight * 0.5 - height * 0.5 + heightPercent),
					percentPaint);
		}
	}

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest; e.g. 31 px at density 2.0 gives 15.5 +
		// 0.5 = 16.
		return (int) (pxValue / scale + 0.5f);
	}

	public void setProgress(int progress) {
		this.progress = progress;

		// postInvalidate schedules onDraw, so this may be called from a thread other than the UI
		// thread.
		postInvalidate();
	}
}
