/*
 * Checks how AspectRatioImageView sizes itself from its drawable's ratio under Robolectric, for
 * the modes set in aspectMode. Each case builds a view through measure, which gives it a drawable
 * of a fixed intrinsic size and padding of 30 across and 20 down, then compares the measured size
 * with the ratio applied to the content box. The last two cases add ratioViewId and widthRatio,
 * first under an ancestor with that id and then inside a window without one.
 */
package com.meldanor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/** Builds the view from these attributes, pads it 10, 5, 20, 15 and measures it with that drawable. */
	private static AspectRatioImageView measure(AttributeSetBuilder attrs, int drawableWidth, int drawableHeight,
			ViewGroup parent, int widthSpec, int heightSpec)
	{
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(drawableWidth, drawableHeight);
		view.setImageDrawable(drawable);
		// Left 10 plus right 20 and top 5 plus bottom 15, so each expected size adds 30 to the
		// content width and 20 to the content height.
		view.setPadding(10, 5, 20, 15);
		if (parent != null)
		{
			parent.addView(view);
		}
		view.measure(widthSpec, heightSpec);
		return view;
	}

	@Test public void sizesFromDrawableRatioAndAncestorCap()
	{
		int big = MeasureSpec.makeMeasureSpec(5000, MeasureSpec.AT_MOST);
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "heightFromWidth"),
				600, 400, null, MeasureSpec.makeMeasureSpec(330, MeasureSpec.EXACTLY), big);
		// 330 less 30 padding leaves a content width of 300; 300 × 400 / 600 = 200, plus 20
		// padding, gives the 220 below.
		assertEquals(330, view.getMeasuredWidth());
		assertEquals(220, view.getMeasuredHeight());

		view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "heightFromWidth|widthFromHeight"),
				200, 100, null, MeasureSpec.makeMeasureSpec(430, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(320, MeasureSpec.AT_MOST));
		// A content width of 400 gives a height of 200, plus 20 = 220, which fits under 320, so
		// the width keeps the full 430.
		assertEquals(430, view.getMeasuredWidth());
		assertEquals(220, view.getMeasuredHeight());

		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		AttributeSetBuilder capped = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "heightFromWidth|widthFromHeight")
				.addAttribute(R.attr.ratioViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5");
		view = measure(capped, 200, 100, parent, big, big);
		// The ancestor's width of 1000 times widthRatio 0.5 caps the width at 500; the 470 content
		// width halves to 235.
		assertEquals(500, view.getMeasuredWidth());
		assertEquals(235 + 20, view.getMeasuredHeight());

		// An ancestor id that no ancestor of a view in a window has leaves the space uncapped.
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		view = measure(capped, 200, 100, content, big, big);
		// Uncapped, the 5000 AT_MOST spec is used in full: a content width of 4970 halves to 2485.
		assertEquals(5000, view.getMeasuredWidth());
		assertEquals(2485 + 20, view.getMeasuredHeight());
	}
}
