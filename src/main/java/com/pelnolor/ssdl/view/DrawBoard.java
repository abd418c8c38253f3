/*
 * A signature view that keeps all strokes in one Path and redraws it on each change. Each
 * touch-down starts a new subpath and each move extends it, so separate strokes are not joined.
 */
package com.pelnolor.ssdl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 签字板：手指划过处画黑色笔迹，clear() 清空
 */
public class DrawBoard extends View {

	private Path path = new Path();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DrawBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(event.getX(), event.getY());
			break;
		// Up, cancel and other actions do not change the path, so there is nothing to redraw.
		default:
			return true;
		}
		invalidate();
		// Returning true for the down event is what makes the view receive the moves that follow.
		return true;
	}

	/**
	 * 清空签字板
	 */
	public void clear() {
		path.reset();
		invalidate();
	}
}
