/*
 * Draws a drawable over the system-inset bands at a LinearLayout's edges. It reads the drawable
 * through the ScrimInsetsFrameLayout styleable and starts with drawing off. fitSystemWindows
 * records the insets and turns drawing on, and draw then paints four bands over the children.
 */
package com.mivorio.dev137436.app215378;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that allows applying "scrim" (semitransparent overlay) in the inset areas
 * (the areas behind the status and navigation bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout 
{
	private Drawable scrimDrawable;
	private Rect lastInsets;
	private Rect tempRect = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		// Reads insetForeground. Drawing stays off until insets exist to paint over.
		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (lastInsets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Offsets by the scroll position so the bands stay fixed to the view's edges.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempRect.set(0, 0, width, lastInsets.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Bottom
			tempRect.set(0, height - lastInsets.bottom, width, height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Left
			tempRect.set(0, lastInsets.top, lastInsets.left,
					height - lastInsets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Right
			tempRect.set(width - lastInsets.right, lastInsets.top, width,
					height - lastInsets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);

		}
	}

	@Override
	protected boolean fitSystemWindows(Rect rect) {
		// The insets are copied so changes to the caller's rect do not affect later draws.
		lastInsets = new Rect(rect);
		
		// Drawing is enabled only when there is a drawable to paint.
		setWillNotDraw(scrimDrawable == null);

		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		// Returning true consumes the insets, so child views never receive them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The callback lets the drawable request redraws while attached. It is removed on
			// detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {

	}
}
