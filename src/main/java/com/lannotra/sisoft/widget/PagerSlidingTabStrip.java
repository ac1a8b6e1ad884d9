/*
 * Shows a horizontally scrolling row of tabs, one per ViewPager page, with an indicator bar under
 * the current tab that slides as the pager scrolls. setViewPager builds one TextView per adapter
 * page into tabsContainer and installs PageListener on the pager. Each pager callback updates
 * currentPosition and currentPositionOffset, scrolls the strip and redraws. onDraw paints the
 * underline, the indicator and the dividers from those fields. Style setters rewrite the tabs
 * through updateTabStyles or just redraw, and they can be called before setViewPager because the
 * container is still empty then.
 */
package com.lannotra.sisoft.widget;

import java.util.Locale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager: one tab per page, titled by the adapter's getPageTitle, with an
 * indicator under the current tab that follows the pager's scrolling. Tapping a tab shows its
 * page. The strip listens to the pager itself and passes every page change on to the listener
 * set with setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Child i is always the tab for page i; updateTabStyles, onDraw and scrollToChild all index it
	 * that way.
	 */
	private final LinearLayout tabsContainer;
	/**
	 * One Paint serves underline, indicator and dividers, so onDraw sets its colour before each of
	 * them.
	 */
	private final Paint paint = new Paint();
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegateListener;

	/**
	 * Page at the left edge of the pager's scroll, and the fraction (0 up to 1) of the way toward
	 * the next page; both are written by PageListener and read by onDraw.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	/**
	 * The last state from onPageScrollStateChanged, which onPageSelected consults.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	/**
	 * Pixel sizes, filled in by the constructor from dp values.
	 */
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int tabPadding;
	private boolean shouldExpand = false;
	private boolean allCaps = true;
	private int textSize;
	private int textColor = 0xFF666666;
	private int textStyle = Typeface.NORMAL;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Stretches the container to the strip's width when the tabs are narrower, which gives
		// weighted tabs room to share.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; without this the indicator would never be painted.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		indicatorHeight = dp(8);
		underlineHeight = dp(2);
		dividerPadding = dp(12);
		tabPadding = dp(24);
		// Kept in pixels because updateTabStyles applies it with COMPLEX_UNIT_PX.
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
	}

	/**
	 * Converts dp to px and truncates; at density 2.0, dp(8) gives 16.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// This replaces whatever listener the pager had, which is why callers register through
		// setOnPageChangeListener to be forwarded to.
		pager.setOnPageChangeListener(new PageListener());
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// A pager with no adapter gets no tabs, and onDraw then draws nothing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each click listener captures its own page index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab);
		}
		// Starts the indicator under the pager's current page, with no partial offset.
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		// Comes after the tabs and pager are set, since it reads titles from the pager's adapter.
		updateTabStyles();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegateListener = listener;
	}

	public void setIndicatorColorResource(int resId) {
		indicatorColor = getResources().getColor(resId);
		invalidate();
	}

	public void setUnderlineColorResource(int resId) {
		underlineColor = getResources().getColor(resId);
		invalidate();
	}

	public void setDividerColorResource(int resId) {
		dividerColor = getResources().getColor(resId);
		invalidate();
	}

	public void setIndicatorHeight(int px) {
		indicatorHeight = px;
		invalidate();
	}

	public void setUnderlineHeight(int px) {
		underlineHeight = px;
		invalidate();
	}

	/**
	 * When true, each tab gets width 0 and weight 1, so the tabs split the width equally with no
	 * side padding.
	 */
	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabStyles();
	}

	public void setTextSize(int px) {
		textSize = px;
		updateTabStyles();
	}

	public void setTextColorResource(int resId) {
		textColor = getResources().getColor(resId);
		updateTabStyles();
	}

	public void setAllCaps(boolean allCaps) {
		this.allCaps = allCaps;
		updateTabStyles();
	}

	/**
	 * A Typeface style (Typeface.NORMAL, BOLD, ...) for the tab titles.
	 */
	public void setTextStyle(int style) {
		textStyle = style;
		updateTabStyles();
	}

	/**
	 * Rewrites every tab from the current style fields, taking titles by tab index from the
	 * pager's adapter, then redraws.
	 */
	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			CharSequence title = pager.getAdapter().getPageTitle(i);
			// A missing title shows as empty text instead of failing in toString.
			title = title == null ? "" : title;
			tab.setText(allCaps ? title.toString().toUpperCase(Locale.getDefault()) : title);
			tab.setLayoutParams(shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			tab.setPadding(shouldExpand ? 0 : tabPadding, 0, shouldExpand ? 0 : tabPadding, 0);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTextColor(textColor);
			// A null family keeps the default typeface in the requested style.
			tab.setTypeface(null, textStyle);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		// With no tabs there is nothing to draw, and getChildAt(count - 1) below would ask for
		// index -1.
		if (count == 0) {
			return;
		}
		int height = getHeight();

		paint.setColor(underlineColor);
		// The underline spans the whole tab row and is drawn first, so the indicator covers it.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

		// Clamps the position so it never reads past the last tab.
		View current = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
		float left = current.getLeft();
		float right = current.getRight();
		// Moves both edges toward the next tab. With the current tab at 0..100, the next at
		// 100..250 and offset 0.4, left = 0 + 0.4*100 = 40 and right = 100 + 0.4*150 = 160.
		if (currentPositionOffset > 0f && currentPosition < count - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left += currentPositionOffset * (next.getLeft() - left);
			right += currentPositionOffset * (next.getRight() - right);
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);

		paint.setColor(dividerColor);
		// A one-pixel divider at the right edge of every tab except the last, inset by
		// dividerPadding at top and bottom.
		for (int i = 0; i < count - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawRect(tab.getRight(), dividerPadding, tab.getRight() + 1, height - dividerPadding, paint);
		}
	}

	private void scrollToChild(int position, float offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// Target x is the tab's left edge plus the offset share of its width, less two tab
			// paddings after the first tab. With left 300, width 200, offset 0.5 and tabPadding
			// 48, the target is 300 + 100 - 96 = 304.
			scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (position > 0 ? tabPadding * 2 : 0), 0);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Called repeatedly during a swipe, so the indicator and the scroll follow the finger.
			currentPosition = position;
			currentPositionOffset = positionOffset;
			scrollToChild(position, positionOffset);
			invalidate();
			if (delegateListener != null) {
				delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// While the pager scrolls, onPageScrolled moves the indicator.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				// With no scroll running, the indicator jumps straight to the selected tab.
				currentPosition = position;
				currentPositionOffset = 0f;
				invalidate();
			}
			if (delegateListener != null) {
				delegateListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Once the pager comes to rest, aligns the strip on the settled page with zero
				// offset.
				scrollToChild(pager.getCurrentItem(), 0);
			}
			if (delegateListener != null) {
				delegateListener.onPageScrollStateChanged(state);
			}
		}
	}
}
