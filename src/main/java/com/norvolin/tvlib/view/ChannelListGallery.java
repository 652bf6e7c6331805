/*
 * A horizontal channel gallery that lifts items near its centre upward while drawing, and can
 * remember and restore its selection through PreferenceUtil. dispatchDraw builds a table of
 * vertical offsets once per size, and drawChild indexes it by each child's distance from the
 * gallery centre. onSizeChanged sets the table size back to zero so the next draw rebuilds it.
 * Fast flings are also reported to an optional OnFling listener and to the item-selected listener.
 */
package com.norvolin.tvlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.utils.PreferenceUtil;

public class ChannelListGallery extends Gallery
{

	public ChannelListGallery(Context context)
	{
		super(context);
		setProps();
	}

	public ChannelListGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setProps();
	}

	public ChannelListGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setProps();
	}

	public void savePosition()
	{
		PreferenceUtil.setId(getSelectedItemId());
		PreferenceUtil.setPosition(getSelectedItemPosition());
	}

	/**
	 * Restores the selection by searching for the saved id first; only when no item carries it
	 * does the saved position apply, clamped into range, so with 10 items a saved position of 15
	 * selects item 9.
	 */
	public void loadPosition()
	{
		final long Id = PreferenceUtil.getId();
		final Adapter adapter = getAdapter();
		final int ctItems = adapter.getCount();

		for (int i = 0; i < ctItems; ++i)
		{
			if (adapter.getItemId(i) == Id)
			{
				setSelection(i, false);
				return;
			}
		}

		int Pos = PreferenceUtil.getPosition();
		if (Pos < 0)
		{
			Pos = 0;
		}
		else if (Pos >= ctItems)
		{
			Pos = ctItems - 1;
		}

		setSelection(Pos, false);
	}

	private void setProps()
	{
		setSpacing((int) getResources().getDimension(R.dimen.gallery_spacing));
		setLongClickable(false);
		setUnselectedAlpha(1.0f);
		setCallbackDuringFling(false);
		setStaticTransformationsEnabled(false);

	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (mOnFling != null)
		{
			mOnFling.onFling(e1, e2, velocityX, velocityY);
		}
		
		// Flings faster than 200 pixels per second in either direction notify the selection
		// listener with position and id -1 before the gallery itself scrolls.
		if (velocityX > THRESHOLD_VELOCITY || velocityX < -THRESHOLD_VELOCITY)
		{
			final AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
			if (listener != null)
			{
				listener.onItemSelected(this, null, -1, -1);
			}
		}
		
		return super.onFling(e1, e2, velocityX, velocityY);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The table covers distances up to 6/5 of the first child's width, so a 100 px child gives
		// 120 entries. Angles run from 0 toward pi/2, so the offset is the full negative logo_jump
		// at the centre and shrinks toward zero at the zone edge.
		if (mSelectionZone <= 0 && getChildCount() > 0)
		{
			mSelectionZone = getChildAt(0).getWidth() * 6 / 5;
			mItemShift = new float[mSelectionZone];
			
			double dyMax = -getResources().getDimension(R.dimen.logo_jump),
					Step = Math.PI / (mSelectionZone << 1), Alpha = 0;
			
			for (int i = 0; i < mSelectionZone; ++i)
			{
				mItemShift[i] = (float)(dyMax * Math.cos(Alpha));
				Alpha += Step;
			}
		}

		super.dispatchDraw(canvas);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		// Half of (width - left - right) is the gap between the gallery centre and the child
		// centre; with width 800 and a child spanning 350 to 450 it is 0.
		int ChildOffset = (getWidth() - child.getLeft() - child.getRight()) >> 1;
		if (ChildOffset < 0) 
		{
			ChildOffset = -ChildOffset;
		}

		boolean bChanged;

		if (ChildOffset >= mSelectionZone)
		{
			bChanged = super.drawChild(canvas, child, drawingTime);
		}
		else 
		{
			// The translation is undone after drawing so it does not carry over to the next child.
			final int restorePoint = canvas.save();
			canvas.translate(0, mItemShift[ChildOffset]);
			bChanged = super.drawChild(canvas, child, drawingTime);
			canvas.restoreToCount(restorePoint);
		}

		return bChanged;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mSelectionZone = 0;
	}
	
	/**
	 * Set fling listener
	 * @param onfling
	 */
	public void setOnFlingClickListener(OnFling onfling)
	{
		mOnFling = onfling;
	}
	
	private float[] mItemShift;
	private int mSelectionZone;
	private OnFling mOnFling;
	
	private static final int THRESHOLD_VELOCITY = 200; 
	
	public interface OnFling
	{
		
		public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}

}
