/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false, both touch handlers
 * return false without calling the superclass, so swipes neither change the page nor get consumed.
 */
package com.lannotra.sisoft.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.pagingEnabled)
			return super.onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false leaves touch events to the child views, so page contents stay
		// interactive while paging is off.
		if (this.pagingEnabled)
			return super.onInterceptTouchEvent(event);
		return false;
	} 
    	
	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}
}
