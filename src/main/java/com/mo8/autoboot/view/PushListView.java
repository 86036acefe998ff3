package com.mo8.autoboot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mo8.autoboot.R;

/**
 * 带“加载更多”底栏的列表。While loading is enabled, scrolling to the end of the list or tapping the
 * footer asks the listener for more; the caller ends each request with stopLoadMore,
 * stopLoadFinish (nothing more to load) or stopLoadException (failed, tap or scroll to retry).
 */
public class PushListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onLoadMore();
	}

	private IXListViewListener mListViewListener;
	private View mFooterView;
	private View mFooterContent;
	private View mFooterProgressBar;
	private TextView mFooterHint;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	private int mScrollState = SCROLL_STATE_IDLE;

	public PushListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooterView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// 底栏先加入，再设置适配器
		addFooterView(mFooterView, null, false);
		super.setOnScrollListener(this);
		updateFooter(false, R.string.xlistview_footer_hint_normal);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * Turns loading more on (footer shown, ready) or off (footer hidden).
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mPullLoading = false;
		updateFooter(false, R.string.xlistview_footer_hint_normal);
	}

	/**
	 * As setPullLoadEnable, for a list whose first page the caller is fetching already: the footer
	 * shows that load, and no other request starts until it stops.
	 */
	public void setPullLoadEnableFirst(boolean enable) {
		mEnablePullLoad = enable;
		mPullLoading = enable;
		updateFooter(enable, R.string.xlistview_footer_hint_loading);
	}

	/** The request ended and more may follow. */
	public void stopLoadMore() {
		mPullLoading = false;
		updateFooter(false, R.string.xlistview_footer_hint_normal);
	}

	/** The server has nothing more: the footer says so and loading stays off. */
	public void stopLoadFinish() {
		mPullLoading = false;
		mEnablePullLoad = false;
		mFooterContent.setVisibility(View.VISIBLE);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_nomore);
	}

	/** The request failed: ready again, so tapping the footer retries. */
	public void stopLoadException() {
		stopLoadMore();
	}

	private void startLoadMore() {
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			updateFooter(true, R.string.xlistview_footer_hint_loading);
			mListViewListener.onLoadMore();
		}
	}

	private void updateFooter(boolean loading, int hint) {
		mFooterContent.setVisibility(mEnablePullLoad ? View.VISIBLE : View.GONE);
		mFooterProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHint.setText(hint);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Only a scroll by the user counts: layout passes while rows arrive do not ask for more.
		if (mScrollState != SCROLL_STATE_IDLE && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
	}
}
