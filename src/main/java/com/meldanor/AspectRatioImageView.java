/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, as chosen by the aspectMode flag
 * bits read once in the constructor. Before sizing, onMeasure can cap the padding-free width and
 * height to a fraction of a chosen ancestor's size. Each branch then hands fixed EXACTLY specs, or
 * the untouched specs, to ImageView's own measuring.
 */
package com.meldanor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectMode is a flag set. Bit 1 derives height from width and bit 2 derives width from
		// height. With both bits set, the drawable is fitted inside the available box.
		heightFromWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		widthFromHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		// With no ratio view, or with both ratios at their 1.0 defaults, onMeasure skips the
		// ancestor cap.
		ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double widthSize;
		double heightSize;
		int _widthSize;
		int _heightSize;
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// These are the content sizes with padding removed, and they can go negative when the
		// padding is larger than the spec size.
		widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

			ViewParent testViewGroup = getParent();
			// Climbs the parent chain to the first ancestor whose id matches, and stops at the
			// first parent that is not a View.
			while (testViewGroup instanceof View) {
				View testView = (View) testViewGroup;
				if (testView.getId() == ratioViewId) {
					ViewGroup.LayoutParams ratioLayoutParams = testView.getLayoutParams();
					if (ratioLayoutParams == null) {
						break;
					}
					// An explicit positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
					// negative, so those fall back to the measured size.
					double ratioViewWidth = (ratioLayoutParams.width > 0) ? ratioLayoutParams.width : testView.getMeasuredWidth();
					double ratioViewHeight = (ratioLayoutParams.height > 0) ? ratioLayoutParams.height : testView.getMeasuredHeight();
					double widthSizeTest = (ratioViewWidth*widthRatio) - paddingWidth;
					double heightSizeTest =  (ratioViewHeight*heightRatio) - paddingHeight;
					// The cap can only shrink a size. For example, with an ancestor width of 400,
					// widthRatio 0.5 and padding 20, the cap is 180, so an available 300 becomes
					// 180.
					if (widthSizeTest > 0 &&  widthSize > widthSizeTest) {
						widthSize = widthSizeTest;
					}
					if (heightSizeTest > 0 &&  heightSize > heightSizeTest) {
						heightSize = heightSizeTest;
					}
					break;
				}
				testViewGroup = testView.getParent();
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (heightFromWidth && widthFromHeight)
			{
				double intrinsicDrawableWidth = drawable.getIntrinsicWidth();
				double intrinsicDrawableHeight = drawable.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, so they fall through to ImageView's
				// default measuring.
				if (intrinsicDrawableWidth > 0 && intrinsicDrawableHeight > 0) {
					double ratioX = Math.abs(widthSize / intrinsicDrawableWidth);
					double ratioY = Math.abs(heightSize / intrinsicDrawableHeight);
					// The smaller scale makes the drawable fit inside the box. For example, a
					// 300x300 box and a 200x100 drawable give scales 1.5 and 3; 1.5 is chosen,
					// giving 300x150 before padding.
					double requiredRatio = Math.min(ratioX, ratioY);
					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					_widthSize = ((int) (0.5 + (intrinsicDrawableWidth * requiredRatio))) + paddingWidth;
					_heightSize = ((int) (0.5 + (intrinsicDrawableHeight * requiredRatio))) + paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(_widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_heightSize, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
				if (heightFromWidth)
				{
					double intrinsicDrawableWidth = drawable.getIntrinsicWidth();
					if (intrinsicDrawableWidth > 0) {
						// The width spec is kept, and only the height is forced. For example, a
						// width of 300 with a 200x100 drawable gives a height of 150 plus padding.
						_heightSize = ((int) (0.5 + (widthSize * drawable.getIntrinsicHeight()/intrinsicDrawableWidth))) + paddingHeight;
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(_heightSize, MeasureSpec.EXACTLY));
					}
					else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
				else
					if (widthFromHeight)
					{
						double intrinsicDrawableHeight = drawable.getIntrinsicHeight();
						if (intrinsicDrawableHeight > 0) {
							_widthSize = ((int) (0.5 + (heightSize * drawable.getIntrinsicWidth()/intrinsicDrawableHeight))) + paddingWidth;
							super.onMeasure(MeasureSpec.makeMeasureSpec(_widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
						}
						else {
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						}
					}
					else {
						// With no mode bits set, it measures like a plain ImageView.
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
