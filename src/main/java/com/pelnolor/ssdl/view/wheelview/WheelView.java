/*
 * Draws an integer picker with the current value in bold black at the center and its neighbours in
 * grey. Each item is two text heights tall. Drags add up to a pixel offset that shifts the
 * drawing. Once the offset passes half an item, the value steps and a full item is taken off the
 * offset. Lifting the finger snaps the offset back to zero. setRange, setCurrentItem and the drag
 * loops all keep the value inside min..max.
 */
package com.pelnolor.ssdl.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 数字滚轮：显示 min..max 中的当前值及上下各一个，上下拖动换值
 */
public class WheelView extends View {

	private int min = 0;
	private int max = 0;
	private int value = 0;
	private String label = "";
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastY;
	private float offset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics()));
	}

	public void setRange(int min, int max) {
		this.min = min;
		this.max = max;
		// The current value is clamped to the new range; value 0 with range 1900..2100 becomes
		// 1900.
		setCurrentItem(value);
	}

	/**
	 * 设为 value，超出范围时取最近的端点
	 */
	public void setCurrentItem(int value) {
		this.value = Math.max(min, Math.min(max, value));
		invalidate();
	}

	public int getCurrentItem() {
		return value;
	}

	/**
	 * 数字后的单位文字，如 "年"
	 */
	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public void setTextSize(float px) {
		paint.setTextSize(px);
		// The measured size depends on text size, so a new layout pass is requested.
		requestLayout();
	}

	private float itemHeight() {
		// With 40 px text, items are 80 px apart and the view asks for 240 px of height.
		return paint.getTextSize() * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width fits four digits plus the label, enough for a year.
		int w = (int) paint.measureText("0000" + label) + getPaddingLeft() + getPaddingRight();
		int h = (int) (itemHeight() * 3);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float x = getWidth() / 2f;
		// Subtracting half of ascent plus descent moves the baseline so the text is centered
		// vertically.
		float center = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
		for (int i = -1; i <= 1; i++) {
			int v = value + i;
			// At min the slot above the value stays empty; at max the slot below does.
			if (v < min || v > max) {
				continue;
			}
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			paint.setFakeBoldText(i == 0);
			// %02d pads single digits, so 5 prints as "05"; years print unchanged.
			canvas.drawText(String.format("%02d", v) + label, x, center + i * itemHeight() + offset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 向下拖出现较小的值，向上拖出现较大的值
			offset += event.getY() - lastY;
			lastY = event.getY();
			// With 80 px items, a 50 px drag down takes the value down by one and leaves an offset
			// of -30. The loops let one fast move cross several items, and they stop at the ends
			// of the range.
			while (offset >= itemHeight() / 2 && value > min) {
				value--;
				offset -= itemHeight();
			}
			while (offset <= -itemHeight() / 2 && value < max) {
				value++;
				offset += itemHeight();
			}
			break;
		default:
			// Up and cancel put the center value back in place.
			offset = 0;
			break;
		}
		invalidate();
		return true;
	}
}
