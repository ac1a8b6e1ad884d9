package com.lannotra.sisoft.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The RadioGroup of a layout's segmented filter buttons (a row of RadioButtons, one checked).
 */
public class SegmentedRadioGroup extends RadioGroup {

	/**
	 * Both constructors pass straight to RadioGroup; the two-argument one serves inflation from a
	 * layout.
	 */
	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
