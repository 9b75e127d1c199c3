// Small replacement for HoloGraphLibrary's pie chart: draws its slices as a ring, clockwise from
// the top, and can animate every slice from its value to its goal value.
package com.echo.holographlibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the slices in a list that getSlices hands out as is. onDraw fits the ring inside the
 * padded area and gives each slice an arc in proportion to its value, with negative values counted
 * as zero. animateToGoalValues works on a snapshot of the current slices and their values, so
 * slices added later are not animated. A new animation or removeSlices cancels the running one.
 */
public class PieGraph extends View {
	private final List<PieSlice> slices = new ArrayList<PieSlice>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int innerRadius;
	private long duration = 300;
	private Interpolator interpolator;
	private ValueAnimator animator;

	public PieGraph(Context context) {
		this(context, null);
	}

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	/** Radius of the transparent centre hole, in pixels. */
	public void setInnerCircleRatio(int innerRadius) {
		this.innerRadius = Math.max(0, innerRadius);
		invalidate();
	}

	public void addSlice(PieSlice slice) {
		slices.add(slice);
		invalidate();
	}

	public void removeSlices() {
		if (animator != null)
			animator.cancel();
		slices.clear();
		invalidate();
	}

	public List<PieSlice> getSlices() {
		return slices;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void animateToGoalValues() {
		if (animator != null)
			animator.cancel();
		final PieSlice[] s = slices.toArray(new PieSlice[0]);
		final float[] from = new float[s.length];
		for (int i = 0; i < s.length; i++)
			from[i] = s[i].getValue();
		final ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
		va.setDuration(duration);
		if (interpolator != null)
			va.setInterpolator(interpolator);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				for (int i = 0; i < s.length; i++)
					s[i].setValue(from[i] + (s[i].getGoalValue() - from[i]) * f);
				invalidate();
			}
		});
		va.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					// Land exactly on the goals, whatever the interpolator returned last.
					for (PieSlice slice : s)
						slice.setValue(slice.getGoalValue());
					invalidate();
				}
				if (animator == va)
					animator = null;
			}
		});
		animator = va;
		va.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float total = 0;
		for (PieSlice slice : slices)
			total += Math.max(0f, slice.getValue());
		float outer = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		if (total <= 0 || outer <= 0)
			return;
		// The hole always leaves some ring to see.
		float inner = Math.min(innerRadius, outer * 0.9f);
		float mid = (outer + inner) / 2f;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		oval.set(cx - mid, cy - mid, cx + mid, cy + mid);
		paint.setStrokeWidth(outer - inner);
		float start = -90f;
		for (PieSlice slice : slices) {
			float sweep = 360f * Math.max(0f, slice.getValue()) / total;
			if (sweep > 0) {
				paint.setColor(slice.getColor());
				canvas.drawArc(oval, start, sweep, false, paint);
			}
			start += sweep;
		}
	}
}
