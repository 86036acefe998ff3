/*
 * Tab row for a ViewPager: a HorizontalScrollView holding a TabStrip of one TextView per page. Tab
 * clicks move the pager, and the pager's page-change callback calls select, which marks the chosen
 * tab, redraws the strip's underline and scrolls to the tab. setViewPager has to run first,
 * because populateTabStrip and the click handlers read mViewPager.
 */
package com.mo8.autoboot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 主页标签栏：每页一个标签，标题取自适配器的 getPageTitle。点标签切页，翻页时选中的标签跟着变。
 * The titles carry counts that change, so callers run populateTabStrip again to re-read them.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final TabStrip mTabStrip;
	private ViewPager mViewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// 标签少时平分整行宽度
		setFillViewport(true);
		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// setOnPageChangeListener keeps only one listener, so this replaces any listener set on
		// the pager earlier.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// The pager needs its adapter already, since populateTabStrip calls getCount on it.
		populateTabStrip();
	}

	/**
	 * Rebuilds the tabs from the pager's adapter, one per page, and marks the current page.
	 */
	public void populateTabStrip() {
		// Clears the old tabs so that running this again does not double them.
		mTabStrip.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			// 12dp turned into pixels; for example, density 2 gives 24 px on each side.
			int pad = (int) (12 * density);
			tab.setPadding(pad, pad, pad, pad);
			tab.setText(adapter.getPageTitle(i));
			// Final copy of the index for the click listener to capture.
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 splits the strip equally; for example, three tabs in 1080 px
			// get 360 px each.
			mTabStrip.addView(tab, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		// The rebuilt tabs start unselected, so the current page is marked again.
		select(mViewPager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			TextView tab = (TextView) mTabStrip.getChildAt(i);
			tab.setSelected(i == position);
			tab.setTypeface(i == position ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}
		// The underline is drawn in TabStrip.onDraw from the children's selected state, so the
		// strip must redraw after that state changes.
		mTabStrip.invalidate();
		// getChildAt returns null when position has no tab, for example when the adapter has no
		// pages; the scroll is skipped then.
		View selected = mTabStrip.getChildAt(position);
		if (selected != null) {
			// Scrolls so that the selected tab's left edge is at the start of the view.
			smoothScrollTo(selected.getLeft(), 0);
		}
	}

	/**
	 * The row of tabs, with a bar under the selected one.
	 */
	private static class TabStrip extends LinearLayout {
		private final Paint mPaint = new Paint();
		private final int mBarHeight;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default; without this the underline is never painted.
			setWillNotDraw(false);
			mPaint.setColor(0xFF33B5E5);
			// 3dp in pixels; for example, density 3 gives a 9 px bar.
			mBarHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (int i = 0; i < getChildCount(); i++) {
				View tab = getChildAt(i);
				// Paints the bar across the selected tab's width, in the bottom mBarHeight pixels
				// of the strip.
				if (tab.isSelected()) {
					canvas.drawRect(tab.getLeft(), getHeight() - mBarHeight, tab.getRight(),
							getHeight(), mPaint);
				}
			}
		}
	}
}
