/*
 * Pinch zoom. Every touch goes to a ScaleGestureDetector. Each scale step copies the view's
 * current image matrix, scales it about the fingers' focus point and installs it under matrix
 * scaling. Steps compound, so factors 1.2 then 1.25 give 1.5 overall.
 */
package com.ixsator.mushroomsberriesherbsfree.app;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the full-screen pager that zooms its picture with a two-finger pinch.
 */
public class TouchImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.set(getImageMatrix());
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Returning true keeps this view receiving the whole gesture, second finger and moves
		// included.
		return true;
	}
}
