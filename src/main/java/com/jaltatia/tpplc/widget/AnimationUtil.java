/*
 * Both directions go through animateHeight, which sets the layout height frame by frame over 200
 * ms. On the last frame it restores WRAP_CONTENT and sets the final visibility.
 */
package com.jaltatia.tpplc.widget;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Opens and closes a panel by animating its height.
 */
public class AnimationUtil {

	public static void expand(final View view) {
		// Measures with the parent's exact width and no height limit to get the height the content
		// wants. The parent must already be laid out, or its width is 0.
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int target = view.getMeasuredHeight();
		// Setting the height to 0 before showing makes the first frame start closed instead of
		// flashing at full size.
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
		animateHeight(view, 0, target, ViewGroup.LayoutParams.WRAP_CONTENT, View.VISIBLE);
	}

	public static void collapse(final View view) {
		// Ending at GONE with WRAP_CONTENT restored lets a later expand measure the content
		// afresh.
		animateHeight(view, view.getHeight(), 0, ViewGroup.LayoutParams.WRAP_CONTENT, View.GONE);
	}

	private static void animateHeight(final View view, int from, int to, final int endHeight, final int endVisibility) {
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				view.getLayoutParams().height = value;
				view.requestLayout();
				// The fraction reaches 1 only on the last frame, so the final height and
				// visibility are set once.
				if (animation.getAnimatedFraction() >= 1f) {
					view.getLayoutParams().height = endHeight;
					view.setVisibility(endVisibility);
				}
			}
		});
		animator.start();
	}
}
