package com.jaltatia.tpplc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatia.tpplc.R;
import com.jaltatia.tpplc.util.Logger;

/**
 * 滑动开关的自定义组件
 */

public class SlipButton extends View implements View.OnClickListener,
		View.OnTouchListener {

	// interface used to call the callback function "onCheckedChanged()"
	public interface OnCheckedChangeListener {
		/**
		 * Called with the new state when a click, drag release or cancel changes it.
		 */
		abstract void onCheckedChanged(SlipButton btn, boolean isChecked);
	}

	// The flag to control whether to call the callback function
	private boolean hasListener = false;

	// Whether it is shown to be *on*
	private boolean checked = false;

	// Whether the user press the screen
	private boolean dragging = false;

	// Whether the screen should redraw
	private boolean redrawRequested = false;

	// The X axis coordinate of the touch point
	private float thumbX;
	// The Y axis coordinate of the touch point
	private float thumbY;

	// The X axis coordinate of the touch-down point
	private float downX;
	// The Y axis coordinate of the touch-down point
	private float downY;

	private OnCheckedChangeListener checkedChangeListener;

	// Background picture corresponding to *on* pattern
	private Bitmap onBitmap;
	// Background picture corresponding to *off* pattern
	private Bitmap offBitmap;
	// The knob picture that will move
	private Bitmap thumbBitmap;

	// The area of the knob in *on* state
	private Rect onRect;
	// The area of the knob in *off* state
	private Rect offRect;

	private boolean pendingCheck;

	/**
	 * Toggle switch drawn from a track bitmap and a thumb bitmap. Its size is always the "on"
	 * bitmap's size.
	 */
	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmaps();
	}

	private void initBitmaps() {
		onBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.split_on);
		offBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.split_off);
		thumbBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.split_1);

        // top and bottom space between on and thumbBitmap bitmaps
        int spaceX = (onBitmap.getHeight() - thumbBitmap.getHeight()) / 2;
        Logger.error("split button", "offset = " + spaceX);
		offRect = new Rect(spaceX, spaceX, thumbBitmap.getWidth(),
                thumbBitmap.getHeight());
		// The thumb's left edge at rest is spaceX for off and trackWidth - thumbWidth - spaceX for
		// on.
		onRect = new Rect(offBitmap.getWidth() - thumbBitmap.getWidth() - spaceX, spaceX,
                offBitmap.getWidth(), thumbBitmap.getHeight());
		// This view is its own touch and click listener. A touch that returns false falls through
		// to click handling, which toggles through onClick.
		setOnTouchListener(this);
		setOnClickListener(this);

	}

	// register a callback function
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		// A null listener clears it.
		hasListener = listener != null;
		this.checkedChangeListener = listener;
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public void onClick(View v) {
		// Makes the next onDraw draw the thumb at rest for the new state. Unlike the touch paths,
		// this notifies whenever a listener is set.
		redrawRequested = true;
		checked = !checked;
		if (checkedChangeListener != null) {
			checkedChangeListener.onCheckedChanged(this, checked);
		}
		invalidate();
	}

    /**
     * draw the animation of slipping button
     * */
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float tmpX = 0;
        // Integer division runs before the float conversion, so the vertical offset is a whole
        // number of pixels.
        float offset = (onBitmap.getHeight() - thumbBitmap.getHeight()) / 2;
		if (redrawRequested) {
			if (checked) {
				tmpX = onRect.left;
                canvas.drawBitmap(onBitmap, matrix, paint);
			} else {
				tmpX = offRect.left;
                canvas.drawBitmap(offBitmap, matrix, paint);
			}

			// Keeps the thumb inside the track, e.g. a 100px track with a 40px thumb limits it to
			// 0..60.
			if (tmpX < 0) {
				tmpX = 0.0f;
			}
			// 根据图片滑动后的两种状态进行相应的处理，e.g:当点击后图片滑到右半边是一种效果，点击后滑到左半边又是另一种效果
			if (tmpX > onBitmap.getWidth() - thumbBitmap.getWidth()) {
				tmpX = onBitmap.getWidth() - thumbBitmap.getWidth();
			}
			// 画滑动后的图片
			canvas.drawBitmap(thumbBitmap, tmpX, offset, paint);
			redrawRequested = false;
            return;
		}

		// 根据X座标的位置判断是画出开关的哪一边状态
        Bitmap btnBitmap;
		if (thumbX < (onBitmap.getWidth() / 2)) {
            btnBitmap = offBitmap;
            float right = thumbX - thumbBitmap.getWidth() / 2;
		} else {
            btnBitmap = onBitmap;
            float right = btnBitmap.getWidth() - thumbBitmap.getWidth() / 2;
		}

		// if stop sliding, draw the left or right part of the button
        canvas.drawBitmap(btnBitmap, matrix, paint);

		// While dragging, the thumb is centred under the finger. Past the right edge it is placed
		// at trackWidth - thumbWidth / 2 and then clamped below.
		if (dragging) { //按下
			if (thumbX >= onBitmap.getWidth()) {
				tmpX = onBitmap.getWidth() - thumbBitmap.getWidth() / 2;
			} else if (thumbX < 0) {
				tmpX = 0;
			} else {
				tmpX = thumbX - thumbBitmap.getWidth() / 2;
            }
		} else {// 松开
            // At rest, the background is redrawn for the checked state over the one chosen above.
            if (checked) {
                tmpX = onRect.left;
                canvas.drawBitmap(onBitmap, matrix, paint);
			} else {
                tmpX = offRect.left;
                canvas.drawBitmap(offBitmap, matrix, paint);
			}
		}
		if (tmpX < 0) {
			tmpX = 0.0f;
		}
		if (tmpX > onBitmap.getWidth() - thumbBitmap.getWidth()) {
			tmpX = onBitmap.getWidth() - thumbBitmap.getWidth();
		}
		// 画出当前移动的图片
		canvas.drawBitmap(thumbBitmap, tmpX, offset, paint);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(onBitmap.getWidth(), onBitmap.getHeight());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// Touches past the right or bottom of the bitmap are ignored.
			if (event.getX() > onBitmap.getWidth()
					|| event.getY() > onBitmap.getHeight()) {
				return false;
			}
			dragging = true;
			downX = event.getX();
			downY = event.getY();
			thumbX = downX;
			thumbY = downY;
			break;
		case MotionEvent.ACTION_MOVE:
			thumbX = event.getX();
			thumbY = event.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			boolean oldChecked = checked;
			// On cancel, the state comes from the last thumb position relative to half the track.
			if (thumbX >= (onBitmap.getWidth() / 2)) {
                thumbX = onBitmap.getWidth() - thumbBitmap.getWidth() / 2;
				checked = true;
			} else {
				thumbX = thumbX - thumbBitmap.getWidth() / 2;
				checked = false;
			}
			if (hasListener) {
				if (oldChecked != checked) {
					checkedChangeListener.onCheckedChanged(this, checked);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			dragging = false;
			oldChecked = checked;
            // when the touch location is one point
            // do not change the view
			if (event.getY() == downY && event.getX() == downX) {
				return false;
			}

            if (event.getX() >= onBitmap.getWidth() / 2) {
                thumbX = onBitmap.getWidth() - thumbBitmap.getWidth() / 2;
                checked = true;
            } else {
                thumbX = thumbX - thumbBitmap.getWidth() / 2;
				checked = false;
			}

			if (hasListener) {
				if (oldChecked != checked) {
					checkedChangeListener.onCheckedChanged(this, checked);
				}
			}

			// Consuming the release of a drag stops a click from firing and toggling a second
			// time.
			invalidate();
			return true;

		}
		// DOWN and MOVE return false, so the view's own touch handling still receives them.
		invalidate();
		return false;
	}


	/**
	 * Sets the state without notifying the listener.
	 */
	public void setCheck(boolean pendingCheck) {
		this.pendingCheck = pendingCheck;
		this.checked = pendingCheck;
		invalidate();
	}
}
