/*
 * The selection lives in currentItem, and dragged holds the pixel offset of a drag not yet turned
 * into whole rows. onDraw places every row relative to the middle and shifts them all by dragged.
 * onTouchEvent turns finger movement into row steps through setCurrentItem, which wraps or clamps
 * and tells the listeners; a release rounds the rest. Row height comes from the larger text size,
 * so measure, draw and touch all depend on it.
 */
package com.jaltatia.tpplc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the adapter's items in rows, the current one in the middle. Dragging moves
 * it row by row, wrapping around when cyclic.
 */
public class WheelView extends View {
	private WheelAdapter adapter;
	/**
	 * The measured height fits this many rows. onDraw paints one more on each side, so rows
	 * entering during a drag are drawn.
	 */
	private int visibleItems = 5;
	private boolean cyclic;
	private boolean drawLeftTag;
	private boolean drawShadow;
	private int[] shadowColors;
	private Drawable centerDrawable;
	/**
	 * Sizes are in sp: valueTextSize is for the middle row and itemTextSize for the others.
	 */
	private float valueTextSize = 18;
	private float itemTextSize = 18;
	private int currentItem;
	private float lastY;
	/**
	 * Positive when the finger has moved down. A move keeps it below one row in size.
	 */
	private float dragged;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	/**
	 * Layout is requested because the measured height is rowHeight times this count.
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		// Takes effect at the next draw or selection; no redraw is requested here.
		this.cyclic = cyclic;
	}

	/** Whether a mark is drawn at the left of the current item. */
	public void setDrawLeftTag(boolean drawLeftTag) {
		this.drawLeftTag = drawLeftTag;
	}

	/**
	 * No layout is requested here, yet the size feeds rowHeight, so the measured height can stay
	 * stale until the next layout.
	 */
	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public void setItemTextSize(float size) {
		itemTextSize = size;
	}

	public void setDrawShadow(boolean drawShadow) {
		this.drawShadow = drawShadow;
	}

	/** The shadow over the rows away from the middle, from the edge inwards. */
	public void setShadowColors(int edge, int middle, int inner) {
		// onDraw clears the inner colour's alpha, so the gradient fades to transparent next to the
		// middle row.
		shadowColors = new int[] {edge, middle, inner};
	}

	public void setCenterDrawable(Drawable drawable) {
		centerDrawable = drawable;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to index (wrapped when cyclic, else clamped) and tells the listeners. */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		// With 10 items, -1 becomes 9 when cyclic and 0 otherwise; 12 becomes 2 when cyclic and 9
		// otherwise.
		index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
		// Listeners hear only real changes, in the order they were added, with the old and new
		// index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	private float rowHeight() {
		// Twice the larger text size in pixels: 18 sp at a scale of 2 is 36 px, giving a 72 px
		// row, and five visible rows measure 360 px.
		return sp(Math.max(valueTextSize, itemTextSize)) * 2;
	}

	private float sp(float size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (rowHeight() * visibleItems);
		// resolveSize keeps that height unless the parent's spec is exact or smaller.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		float row = rowHeight();
		// The middle row sits in the vertical centre: in a 360 px view with 72 px rows it starts
		// at 144.
		float centerTop = (getHeight() - row) / 2;
		if (centerDrawable != null) {
			centerDrawable.setBounds(0, (int) centerTop, getWidth(), (int) (centerTop + row));
			centerDrawable.draw(canvas);
		}
		int count = adapter.getItemsCount();
		// For five visible items, i runs from -3 to 3, which is seven rows; the outer two are
		// mostly past the edges.
		for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			paint.setTextSize(sp(i == 0 ? valueTextSize : itemTextSize));
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// row / 2 minus half of ascent plus descent centres the text in its row, ascent being
			// negative. dragged moves every row together.
			float baseline = centerTop + i * row + dragged + row / 2 - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, baseline, paint);
		}
		if (drawLeftTag) {
			paint.setColor(Color.BLACK);
			// The tag is an eighth of a row wide, at the left of the middle row.
			canvas.drawRect(0, centerTop, row / 8, centerTop + row, paint);
		}
		if (drawShadow && shadowColors != null) {
			int edge = (int) centerTop;
			// Masking with 0x00FFFFFF keeps the colour but makes it fully transparent. The top
			// shade therefore fades out toward the middle row, covering 0 to centerTop.
			GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {shadowColors[0], shadowColors[1], shadowColors[2] & 0x00FFFFFF});
			top.setBounds(0, 0, getWidth(), edge);
			top.draw(canvas);
			GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {shadowColors[0], shadowColors[1], shadowColors[2] & 0x00FFFFFF});
			// The bottom shade mirrors the top one at the same height, from the view's bottom
			// upward.
			bottom.setBounds(0, getHeight() - edge, getWidth(), getHeight());
			bottom.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || !isEnabled()) {
			return false;
		}
		// getAction is not masked, so a second finger's pointer events fall to the default and
		// return false.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				dragged = 0;
				// Keeps a scrolling parent from taking the gesture. Returning true here is what
				// brings the following move events.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				dragged += event.getY() - lastY;
				lastY = event.getY();
				// The cast truncates toward zero. With 72 px rows, 150 px down gives rows 2 and
				// leaves 6 px, and the selection moves two items earlier, since dragging down
				// shows earlier items.
				int rows = (int) (dragged / rowHeight());
				if (rows != 0) {
					dragged -= rows * rowHeight();
					// At a non-cyclic end the selection is clamped, but the offset is still
					// consumed.
					setCurrentItem(currentItem - rows);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The remaining offset is rounded: 40 px of a 72 px row moves one more item, and
				// 30 px moves none.
				setCurrentItem(currentItem - Math.round(dragged / rowHeight()));
				dragged = 0;
				invalidate();
				return true;
		}
		return false;
	}
}
