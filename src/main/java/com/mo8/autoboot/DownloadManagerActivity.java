/*
 * Shows the download tasks in a list split into an in-progress category and a finished category,
 * and lets the user delete a task from a long-press popup. On creation a background thread reads
 * every task from Mo8DownloadManager, and the tasks are sorted by status on the UI thread.
 * Broadcasts that carry a download URL later move a task between the two categories. Every change
 * ends in notifyDataSetChanged, which drops empty categories from the adapter's data and puts them
 * back when they fill, then switches between the list, the loading view and the empty message.
 */
package com.mo8.autoboot;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.autoboot.model.DownloadCategory;
import com.mo8.download.DownloadTask;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 
 * ClassName:DownloadManagerActivity <br/>
 */
@ContentView(R.layout.activity_download)
public class DownloadManagerActivity extends Activity implements
		DownloadManagerAdapter.OnDownloadDataChangeListener {

	@ViewInject(R.id.ll_download_list)
	private ListView listView;

	@ViewInject(R.id.ll_loading)
	private LinearLayout llLayoutLoading;

	@ViewInject(R.id.rl_null_msg)
	private RelativeLayout rl_null_msg;

	/**
	 * Both category objects live as long as the activity, even while they are absent from data, so
	 * notifyDataSetChanged can put them back once they hold tasks again.
	 */
	private DownloadCategory categoryLoading;

	private DownloadCategory categoryFinish;

	private DownloadManagerAdapter adapter;

	private ArrayList<DownloadCategory> data;

	/**
	 * The popup open for a long-pressed row, or null after it has been dismissed.
	 */
	private PopupWindow pop;

	private Context mContext;

	private DownloadChangeReceiver receiver;

	/**
	 * Created on the main thread, so its messages run there; message 0 refreshes the list and any
	 * other code is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before ViewUtils.inject, which sets the content view from @ContentView;
		// Android rejects window features requested after that.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ViewUtils.inject(this);
		mContext = this;
		// The loading view stays up until the first refresh after the background query.
		showLoading();

		categoryLoading = new DownloadCategory("下载中", true);
		categoryFinish = new DownloadCategory("已下载", false);

		// 初始化数据源
		data = new ArrayList<DownloadCategory>();
		// In-progress is added first so that it sits above the finished category.
		data.add(categoryLoading);
		data.add(categoryFinish);

		// 初始化适配器
		adapter = new DownloadManagerAdapter(data, mContext, listView);
		adapter.setOnDownloadDataChangeListener(this);
		listView.setAdapter(adapter);

		// 初始化DownloadManager
		Mo8DownloadManager.createInstance(mContext);

		// 去下载管理中获取数据
		getDataFromDownloadManager();

		// 注册接收广播
		receiver = new DownloadChangeReceiver();
		// Registered without a handler, so onReceive runs on the main thread, the same thread that
		// reads the categories; onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mo8.appremove.action.download.change.begin");
		intentFilter.addAction("com.mo8.appremove.action.download.change.finish");
		registerReceiver(receiver, intentFilter);
	}

	@OnItemLongClick(R.id.ll_download_list)
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		// A position can point at a category entry as well as at a task, so only DownloadTask
		// items open the popup; returning true consumes the long press in both cases.
		Object item = adapter.getItem(position);
		if (item instanceof DownloadTask) {
			popWindowShow(view, (DownloadTask) item);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private void getDataFromDownloadManager() {
		new Thread() {
			public void run() {
				final ArrayList<DownloadTask> downloadTasks = (ArrayList<DownloadTask>) Mo8DownloadManager
						.getInstance().queryAllDownloadTask();
				// The categories are filled on the UI thread, which also reads and changes them.
				runOnUiThread(new Runnable() {
					public void run() {
						for (DownloadTask downloadTask : downloadTasks) {
							// Against STATUS_SUCCESSFUL (8), status codes 1, 2 and 4 count as in
							// progress, while 8 and 16 (failed) count as finished.
							if (downloadTask.getStatus() < DownloadManager.STATUS_SUCCESSFUL)
								categoryLoading.addItem(downloadTask);
							else
								categoryFinish.addItem(downloadTask);
						}
					}
				});
				// This message and the runnable above both go to the main thread's queue, and the
				// runnable is queued first, so the refresh already sees the filled categories.
				handler.sendEmptyMessage(0);
			};
		}.start();
	}

	/**
	 * The x offset is half the display width minus half the popup width, for example 1080 / 2 -
	 * 200 / 2 = 440 px. The y offset lifts the popup from below the row to the row's top and then
	 * a third of its own height higher, for example -120 - 100 / 3 = -153 px.
	 */
	private void popWindowShow(View v, final DownloadTask task) {
		View contentView = View.inflate(this, R.layout.popup_delete_item, null);
		pop = new PopupWindow(contentView);
		pop.setHeight(dip2px(mContext, 50f));
		pop.setWidth(dip2px(mContext, 100f));
		pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.tan_bg));
		TextView tv_delete = (TextView) contentView
				.findViewById(R.id.tv_delete_title);

		// Unfinished tasks offer to delete the task, finished ones offer to delete the record.
		if (task.getStatus() < DownloadManager.STATUS_SUCCESSFUL) {
			tv_delete.setText("删除任务");
		} else {
			tv_delete.setText("删除记录");
		}

		// The whole popup view acts as the delete button.
		contentView.setOnClickListener(new onDeleteItemClickListener(task));

		// 设置弹出窗体可点击
		pop.setOutsideTouchable(true);
		pop.update();
		pop.setTouchable(true);
		pop.setFocusable(true);
		// 点menu 让popwindow 消失
		contentView.setFocusableInTouchMode(true);
		
		// The popup view receives the menu key only because of setFocusableInTouchMode above; the
		// menu key dismisses the popup and clears pop, and other keys pass through.
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (pop.isShowing()) {
						pop.dismiss();
						pop = null;
						consumed = true;
					}
				}
				return consumed;
			}
		});
		
		// 展示出来
		pop.showAsDropDown(
				v,
				getWindowManager().getDefaultDisplay().getWidth() / 2
						- pop.getWidth() / 2, // 左右显示的时候剧中
				-v.getHeight() - pop.getHeight() / 3);
	}

	/**
	 * Does nothing when no popup exists or it is already hidden, so notifyDataSetChanged can call
	 * it on every refresh.
	 */
	private void closePopWindow() {
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
			pop = null;
		}
	}

	/**
	 * Ties one task to the popup's click: the click deletes that task and then closes the popup.
	 */
	class onDeleteItemClickListener implements View.OnClickListener {

		private DownloadTask task;

		public onDeleteItemClickListener(DownloadTask task) {
			this.task = task;
		}

		@Override
		public void onClick(View v) {
			removeItem(task);
			closePopWindow();
		}
	}

	class DownloadChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A begin broadcast moves the task to the front of the in-progress category and out of
			// the finished one; the contains checks keep a repeated broadcast from adding the task
			// twice.
			if (intent.getAction().equals(
					"com.mo8.appremove.action.download.change.begin")) {
				String url = intent.getStringExtra("url");

				// The task is looked up by URL, so broadcasts without one are ignored.
				if (url == null || url.equals(""))
					return;

				DownloadTask task = Mo8DownloadManager.getInstance()
						.queryDownloadTask(url);
				// A URL with no matching task in the manager changes nothing and skips the
				// refresh.
				if (task != null) {
					if (!categoryLoading.contains(task)) {
						categoryLoading.addItemFirst(task);
					}

					if (categoryFinish.contains(task)) {
						categoryFinish.removeItem(task);
					}
					notifyDataSetChanged();
				}
			} else if (intent.getAction().equals(
					"com.mo8.appremove.action.download.change.finish")) {
				// Mirrors the begin case in the other direction: the task goes to the front of the
				// finished category and leaves the in-progress one.
				String url = intent.getStringExtra("url");

				if (url == null || url.equals(""))
					return;

				DownloadTask task = Mo8DownloadManager.getInstance()
						.queryDownloadTask(url);
				if (task != null) {
					if (!categoryFinish.contains(task)) {
						categoryFinish.addItemFirst(task);
					}

					if (categoryLoading.contains(task)) {
						categoryLoading.removeItem(task);
					}
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Clears the task's entry in the adapter's position map and drops it from its category, then
	 * deletes it through the manager. Unfinished tasks are deleted by URL; finished ones go
	 * through deleteDownloadFile with the flag that removeItemAll names isDeleteApkFile set to
	 * true.
	 */
	public void removeItem(DownloadTask task) {

		if (task.getStatus() < DownloadManager.STATUS_SUCCESSFUL) {
			adapter.removePositionMap(task);
			categoryLoading.removeItem(task);
			Mo8DownloadManager.getInstance().deleteDownload(task.getUrl());
		} else {
			adapter.removePositionMap(task);
			categoryFinish.removeItem(task);
			Mo8DownloadManager.getInstance().deleteDownloadFile(task, true);
		}
		notifyDataSetChanged();
	}

	/**
	 * Only the finished category is emptied, and in-progress tasks stay. The flag goes to the
	 * manager for each task, and the refresh runs through handler message 0.
	 */
	public void removeItemAll(boolean isDeleteApkFile) {
		for (DownloadTask task : categoryFinish.getmCategoryItem()) {
			adapter.removePositionMap(task);
			Mo8DownloadManager.getInstance().deleteDownloadFile(task,
					isDeleteApkFile);
		}
		categoryFinish.clearAllItem();
		handler.sendEmptyMessage(0);
	}

	public void notifyDataSetChanged() {

		// Keeps in-progress at index 0 and finished at the end. For example, deleting the last
		// in-progress task drops its category and leaves data = [finished]; a later begin
		// broadcast gives it one item again, and it is re-inserted at index 0.
		if (data.contains(categoryLoading)) {
			if (categoryLoading.getItemCount() <= 0)
				data.remove(categoryLoading);
		} else {
			if (categoryLoading.getItemCount() > 0) {
				data.add(0, categoryLoading);
			}
		}

		if (data.contains(categoryFinish)) {
			if (categoryFinish.getItemCount() <= 0)
				data.remove(categoryFinish);
		} else {
			if (categoryFinish.getItemCount() > 0) {
				data.add(categoryFinish);
			}
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
			// Uses item counts rather than the size of data, so the empty message shows only when
			// both categories hold nothing.
			if ((categoryFinish.getItemCount() + categoryLoading.getItemCount()) == 0) {
				showNullMsg();
			} else {
				showListview();
			}
			// Every refresh also closes an open popup, because its row may have moved or gone.
			closePopWindow();
		}
	}

	@Override
	public void deleteAll(final boolean isDeleteApkFile) {

		// Runs on the UI thread, which binds the rows from the categories and the adapter's maps.
		runOnUiThread(new Runnable() {
			public void run() {
				removeItemAll(isDeleteApkFile);
			};
		});
	}

	private void showListview() {
		listView.setVisibility(View.VISIBLE);
		rl_null_msg.setVisibility(View.GONE);
		llLayoutLoading.setVisibility(View.GONE);
	}

	private void showLoading() {
		listView.setVisibility(View.GONE);
		rl_null_msg.setVisibility(View.GONE);
		llLayoutLoading.setVisibility(View.VISIBLE);
	}

	private void showNullMsg() {
		listView.setVisibility(View.GONE);
		rl_null_msg.setVisibility(View.VISIBLE);
		llLayoutLoading.setVisibility(View.GONE);
	}

	@OnClick(R.id.rl_to_back)
	public void back(View v) {
		finish();
		this.overridePendingTransition(R.anim.tips_right_in,
				R.anim.tips_right_out);
	}

	@OnClick({ R.id.rl_to_store, R.id.tv_to_store })
	public void backToAppstore(View v) {
		// Only this exit returns RESULT_OK; the other exits finish without a result, which Android
		// reports to the caller as RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
		this.overridePendingTransition(R.anim.tips_right_in,
				R.anim.tips_right_out);
	}

	@Override
	public void onBackPressed() {
		finish();
		this.overridePendingTransition(R.anim.tips_right_in,
				R.anim.tips_right_out);
	}

	/**
	 * Adding 0.5 rounds to the nearest pixel for positive values; for example, 50 dp at density
	 * 1.33 is 66.5, plus 0.5 gives 67.0, which becomes 67.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The inverse of dip2px, rounded the same way; for example, 300 px at density 2.0 is 150.0,
	 * plus 0.5 gives 150.5, which becomes 150.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Paired with the call in onPause so the analytics agent can time each visit to this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
