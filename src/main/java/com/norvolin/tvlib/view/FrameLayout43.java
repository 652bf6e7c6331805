/*
 * Measures itself as the largest 4:3 box that fits inside the given size minus padding. It then
 * adds the padding back and measures every child with exact specs of that total size.
 */
package com.norvolin.tvlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A Layout 4:3 based on FrameLayout
 *
 */
public class FrameLayout43 extends FrameLayout
{
	
	public FrameLayout43(Context context)
	{
		super(context);
	}
	
	public FrameLayout43(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FrameLayout43(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		int suggestedWidth =  View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;

		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		int suggestedHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Height follows from width first; if that is too tall, height is capped and width
		// recomputed: 800 by 480 gives height 600, which is too tall, so the result is 640 by 480.
		int resultHeight = (int)(suggestedWidth / ASPECT_RATIO);
		int resultWidth;

		if (resultHeight > suggestedHeight)
		{
			resultHeight = suggestedHeight;
			resultWidth = (int)(suggestedHeight * ASPECT_RATIO);
		}
		else
		{
			resultWidth = suggestedWidth;
		}

		resultWidth += paddingWidth;
		resultHeight += paddingHeight;

		// The incoming spec modes are ignored; only their sizes count, and the result is always
		// forced as exact.
		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(resultWidth, View.MeasureSpec.EXACTLY);
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(resultHeight, View.MeasureSpec.EXACTLY);
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(resultWidth, resultHeight);
	}

	private static final float ASPECT_RATIO = 4.0F / 3.0F;
	
}
