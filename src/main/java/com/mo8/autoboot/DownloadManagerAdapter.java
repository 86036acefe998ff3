/*
 * Backs a ListView of downloads split into categories: each category's first row is a header with
 * a count and a clear-all link, and the rows after it show one DownloadTask each with icon, size,
 * progress and an action button. The constructor sets up Mo8DownloadManager and registers the
 * adapter's Handler as its list handler. Messages on that handler reach visible rows through two
 * maps, filled in getView, from URL and package name to the adapter position each row was last
 * bound at. A button press calls into the download manager to start, pause or resume a download,
 * or sends an install or launch intent, and then re-reads the task's state into the row.
 */
package com.mo8.autoboot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.autoboot.model.DownloadCategory;
import com.mo8.autoboot.utils.AppUtils;
import com.mo8.autoboot.utils.FormatUtils;
import com.mo8.autoboot.utils.IconHelper;
import com.mo8.autoboot.utils.NetworkUtils;
import com.mo8.autoboot.view.DialogUtils;
import com.mo8.autoboot.view.ToastUtils;
import com.mo8.download.DownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载管理器适配器
 */
public class DownloadManagerAdapter extends BaseAdapter {
	/**
	 * Categories in display order; a global position is found by walking them and subtracting each
	 * category's getAllCount().
	 */
	private ArrayList<DownloadCategory> mListData;
	private Context mContext;
	private LayoutInflater mInflater;
	private BitmapUtils iconHelper;
	/**
	 * Gets the clear-all request from a header's confirm dialog; if it is null, confirming only
	 * closes the dialog.
	 */
	private OnDownloadDataChangeListener changeListener;
	/**
	 * View type for the first row of each category, which getView casts to DownloadCategory.
	 */
	private static final int TYPE_CATEGORY_ITEM = 0;
	private static final int TYPE_ITEM = 1;
	// 根据url,为key,将position为vaule.
	private Map<String, Integer> urlPositionMap;
	/**
	 * Package name to adapter position, used by the package-name message that switches a row's
	 * button to open.
	 */
	private Map<String, Integer> pkgNamePositionMap;

	/**
	 * The ListView is kept so handler messages can find the on-screen child for a position.
	 */
	public DownloadManagerAdapter(ArrayList<DownloadCategory> categories, Context context, ListView listView) {
		super();
		this.mListData = categories;
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		iconHelper = IconHelper.getInstance(context);
		urlPositionMap = new HashMap<String, Integer>();
		pkgNamePositionMap = new HashMap<String, Integer>();
		this.listView = listView;
		// Field initializers run before this body, so the handler passed on the next line is
		// already built even though its declaration appears below.
		Mo8DownloadManager.createInstance(context);
		Mo8DownloadManager.getInstance().setDownloadListHandler(handler);
		Mo8DownloadManager.getInstance().setNotificationVisable(false);
		pm = context.getPackageManager();
	}

	/**
	 * Needed by both updateUI methods to turn an adapter position into a visible child view.
	 */
	private ListView listView;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter. what == 1
	 * carries a package name String; every other what carries a DownloadTask.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String pkgName = (String) msg.obj;
				Log.v("MyHandle", pkgName);
				updateUI(pkgName);
				break;
			default:
				DownloadTask task = (DownloadTask) msg.obj;
				updateUI(task);
			}
		}
	};
	/**
	 * Used to check whether a package is installed and to get its launch intent.
	 */
	private PackageManager pm;

	/**
	 * Finds the row bound to the task's URL and redraws it from the task's own status, without
	 * asking the manager again. Example: position 12 with first visible 9 gives child 2. A row
	 * above the screen returns early; a row below it gives a null child, and the exception is
	 * swallowed, so off-screen rows are left to getView.
	 */
	public void updateUI(DownloadTask task) {
		try {
			int visiblePos = listView.getFirstVisiblePosition();
			if (urlPositionMap == null) {
				return;
			}
			Integer position = urlPositionMap.get(task.getUrl());
			if(position==null){
				return;
			}
			int offset = urlPositionMap.get(task.getUrl()) - visiblePos;
			if (offset < 0) {
				return;
			}
			View view = listView.getChildAt(offset);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.refresh(task);
		} catch (Exception ex) {
		}
	}

	/**
	 * Same lookup by package name, but only sets the button to open via the holder's no-argument
	 * refresh.
	 */
	public void updateUI(String pkgName) {
		try {
			int visiblePos = listView.getFirstVisiblePosition();
			if (pkgNamePositionMap == null) {
				return;
			}
			Integer position = pkgNamePositionMap.get(pkgName);
			if (position == null) {
				return;
			}
			int offset = pkgNamePositionMap.get(pkgName) - visiblePos;
			if (offset < 0) {
				return;
			}
			View view = listView.getChildAt(offset);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.refresh();
		} catch (Exception ex) {
		}
	}

	public void setOnDownloadDataChangeListener(OnDownloadDataChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public interface OnDownloadDataChangeListener {
		public void deleteAll(boolean isDeleteApkFile);
	}

	/**
	 * Sums getAllCount() over all categories, so the total includes each category's header row.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (mListData != null) {
			for (DownloadCategory category : mListData) {
				count += category.getAllCount();
			}
		}
		return count;
	}

	/**
	 * Walks categories and returns category.getItem(position minus the category's start). Example:
	 * sizes 3 and 4 give position 5 as the second category's item 2. Positions outside the range
	 * return null.
	 */
	@Override
	public Object getItem(int position) {
		Object o = null;
		if (mListData == null || position < 0 || position > getCount()) {
			return o;
		}
		int categroyFirstIndex = 0;
		for (DownloadCategory category : mListData) {
			int size = category.getAllCount();
			int categoryIndex = position - categroyFirstIndex;
			if (categoryIndex < size) {
				return category.getItem(categoryIndex);
			}
			categroyFirstIndex += size;
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A row is a header when it is the first index of some category. Example: with sizes 3 and 4,
	 * positions 0 and 3 are headers and every other position is an item.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_ITEM;
		if (mListData == null || position < 0 || position > getCount()) {
			return type;
		}
		int categroyFirstIndex = 0;
		for (DownloadCategory category : mListData) {
			int size = category.getAllCount();
			int categoryIndex = position - categroyFirstIndex;
			if (categoryIndex == 0) {
				return TYPE_CATEGORY_ITEM;
			}
			categroyFirstIndex += size;
		}
		return type;
	}

	/**
	 * Two types let the ListView recycle header and item views apart, so the cast of a reused
	 * convertView's tag in getView stays valid.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Header rows cannot be clicked or selected.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_CATEGORY_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_CATEGORY_ITEM:
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.download_list_item_category, null);
			}
			DownloadCategory category = (DownloadCategory) getItem(position);
			TextView tvState = (TextView) convertView.findViewById(R.id.tv_download_state);
			TextView tvClear = (TextView) convertView.findViewById(R.id.tv_download_clear);
			// Shows the category name with getItemCount() in brackets, not with getAllCount().
			tvState.setText(category.getmCategoryName() + "(" + category.getItemCount() + ")");
			// The clear link is hidden while the category is downloading, so clear-all is only
			// offered for other categories.
			if (category.isDownloading()) {
				tvClear.setVisibility(View.GONE);
			} else {
				tvClear.setVisibility(View.VISIBLE);
				tvClear.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogUtils dialog = new DialogUtils(mContext);
						dialog.init(R.drawable.title_icon, mContext.getString(R.string.delete_tips),
								LayoutInflater.from(mContext).inflate(R.layout.dialog_delete_tips, null), new DialogUtils.DialogCallBack() {

									@Override
									public void confirm(DialogUtils dialogUtils) {
										// The dialog's checkbox decides whether deleteAll also
										// removes APK files.
										CheckBox checkBox = (CheckBox) dialogUtils.getContentView().findViewById(R.id.cb_delete_check);
										if (changeListener != null) {
											changeListener.deleteAll(checkBox.isChecked());
										}
										dialogUtils.close();
									}

									@Override
									public void cancel(DialogUtils dialogUtils) {
										dialogUtils.close();
									}
								});
						dialog.show();
					}
				});
			}
			break;
		case TYPE_ITEM:
			DownloadTask downloadTask = (DownloadTask) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// 通过LayoutInflater实例化布局
				convertView = mInflater.inflate(R.layout.download_list_item_app, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Fills the holder's annotated fields from this row's views and wires onAppDownload to
			// the button; it also runs for recycled rows.
			ViewUtils.inject(holder, convertView);
			try {
				holder.init(downloadTask);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Records the position last bound to this URL and package so handler messages can find
			// the row.
			urlPositionMap.put(downloadTask.getUrl(), position);
			pkgNamePositionMap.put(downloadTask.getPackageName(), position);
			// After init sets the static fields, update draws state from the manager's current
			// record for the URL.
			holder.update();
			break;
		}
		return convertView;
	}

	private class ViewHolder {

		@ViewInject(R.id.btn_download)
		private Button download;

		@ViewInject(R.id.iv_icon)
		private ImageView iv_icon;

		@ViewInject(R.id.tv_label)
		private TextView tv_label;

		@ViewInject(R.id.tv_size)
		private TextView tv_size;

		@ViewInject(R.id.tv_version)
		private TextView tv_version;

		@ViewInject(R.id.llDfaultText)
		private LinearLayout llDfaultText;

		@ViewInject(R.id.progressDownload)
		private ProgressBar progressDownload;

		@ViewInject(R.id.tv_speed)
		private TextView tv_speed;
		
		@ViewInject(R.id.tv_tips)
		private TextView tv_tips;

		/**
		 * The task this row was last bound to; the button actions and update use its URL and
		 * package name.
		 */
		private DownloadTask downloadTask;

		public void init(DownloadTask task) {
			downloadTask = task;
			if (!TextUtils.isEmpty(downloadTask.getUrl())) {
				iconHelper.display(iv_icon, downloadTask.getIconURL());
			} else {
				iconHelper.display(iv_icon, downloadTask.getIconURL());
			}
			tv_label.setText(downloadTask.getCnname());
			if (!TextUtils.isEmpty(downloadTask.getFilesize() + "")) {
				tv_size.setText(FormatUtils.formatFileSize(Long.valueOf(downloadTask.getFilesize())));
			} else {
				tv_size.setText(FormatUtils.formatFileSize(downloadTask.getFilesize()));
			}
			tv_version.setText(downloadTask.getVersionName());
		}

		private void hideDownloadDetails() {
			llDfaultText.setVisibility(View.VISIBLE);
			tv_size.setVisibility(View.VISIBLE);
			progressDownload.setVisibility(View.GONE);
			tv_speed.setVisibility(View.GONE);
		}

		/**
		 * Swaps the label area and size for the progress bar and a status or speed text.
		 */
		private void showDownloadDetails(int progress, String tips) {
			llDfaultText.setVisibility(View.GONE);
			tv_size.setVisibility(View.GONE);
			progressDownload.setVisibility(View.VISIBLE);
			tv_speed.setVisibility(View.VISIBLE);
			tv_speed.setText(tips);
			progressDownload.setProgress(progress);
		}

		/**
		 * Asks the manager for the task by URL; no record, or an id of -1, is shown as a plain
		 * download button.
		 */
		public void update() {
			DownloadTask task = Mo8DownloadManager.getInstance().queryDownloadTask(downloadTask.getUrl());
			if (task == null || task.getId() == -1) {
				hideDownloadDetails();
				download.setText("下载");
				return;
			}
			switch (task.getStatus()) {
			case 0:
				showDownloadDetails(task.getProgress(), "等待中");
				download.setText("等待");
				break;
			case 1:
				// Speed is multiplied by 1024 before formatting, so a speed of 150 formats as
				// 153600 bytes per second.
				showDownloadDetails(task.getProgress(),
						FormatUtils.formatFileSize((task.getSpeed() * 1024L)) + "/s");
				download.setText("暂停");
				break;
			case 2:
				showDownloadDetails(task.getProgress(), "已暂停");
				download.setText("继续");
				break;
			// For status 8 the button reads open if the package is installed, and install in the
			// other branches.
			case 8:
				hideDownloadDetails();
				if (AppUtils.isPkgInstalled(pm, downloadTask.getPackageName())) {
					download.setText("打开");
				} else if (AppUtils.isValidApk(mContext, task.getSavepath())) {
					download.setText("安装");
				} else {
					download.setText("安装");
				}
				break;
			// Statuses 5 and 6 keep the progress bar showing and offer retry, which onAppDownload
			// handles as a resume.
			case 5:
			case 6:
				showDownloadDetails(task.getProgress(), "网络异常");
				download.setText("重试");
				break;
			default:
				hideDownloadDetails();
				download.setText("下载");
				break;
			}
		}
		
		/**
		 * Same status mapping as update, but uses the task from a handler message instead of
		 * querying the manager.
		 */
		public void refresh(DownloadTask task) {
			switch (task.getStatus()) {
			case 0:
				showDownloadDetails(task.getProgress(), "等待中");
				download.setText("等待");
				break;
			case 1:
				showDownloadDetails(task.getProgress(),
						FormatUtils.formatFileSize((task.getSpeed() * 1024L)) + "/s");
				download.setText("暂停");
				break;
			case 2:
				showDownloadDetails(task.getProgress(), "已暂停");
				download.setText("继续");
				break;
			case 8:
				hideDownloadDetails();
				if (AppUtils.isPkgInstalled(pm, downloadTask.getPackageName())) {
					download.setText("打开");
				} else if (AppUtils.isValidApk(mContext, task.getSavepath())) {
					download.setText("安装");
				} else {
					download.setText("安装");
				}
				break;
			case 5:
			case 6:
				showDownloadDetails(task.getProgress(), "网络异常");
				download.setText("重试");
				break;
			default:
				hideDownloadDetails();
				download.setText("下载");
				break;
			}
		}
		
		public void refresh() {
			download.setText("打开");
		}

		/**
		 * The offline check is skipped when the button reads install or open, because those act on
		 * local files or apps.
		 */
		@OnClick(R.id.btn_download)
		public void onAppDownload(View v) {
			if (!NetworkUtils.isConnected(mContext) && !download.getText().toString().equals("安装")
					&& !download.getText().toString().equals("打开")) {
				ToastUtils.showShortToast(mContext, "当前网络不可用，请检查网络设置。");
				return;

			}
			// An installed package is launched and the download logic is skipped; a null launch
			// intent does nothing.
			if (AppUtils.isPkgInstalled(pm, downloadTask.getPackageName())) {
				Intent launch = pm.getLaunchIntentForPackage(downloadTask.getPackageName());
				if (launch != null) {
					mContext.startActivity(launch);
				}
				return;
			}
			DownloadTask task = Mo8DownloadManager.getInstance().queryDownloadTask(downloadTask.getUrl());
			if (task != null && task.getId() != -1) {
				if (task.getStatus() == 8) {
					if (AppUtils.isValidApk(mContext, task.getSavepath())) {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						// Installs the saved APK through a file URI; FLAG_ACTIVITY_NEW_TASK lets
						// startActivity work when mContext is not an Activity. If the APK is not
						// valid, the download starts again.
						intent.setDataAndType(Uri.parse("file://" + task.getSavepath()), "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					} else {
						Mo8DownloadManager.getInstance().download(downloadTask.getUrl(), downloadTask.getCnname(), false,
								downloadTask.getIconURL(), downloadTask.getVersionName(), downloadTask.getPackageName());
					}
				} else if (task.getStatus() == 1) {
					Log.e("", "stop===============================");
					Mo8DownloadManager.getInstance().pauseDownload(downloadTask.getUrl());
				} else if (task.getStatus() == 2) {
					Log.e("", "goon===============================");
					Mo8DownloadManager.getInstance().resumeDownload(downloadTask.getUrl());
				} else if (task.getStatus() == 5 || task.getStatus() == 6) {
					Log.e("", "appInfo.getDownloadURL()= " + downloadTask.getUrl());
					Mo8DownloadManager.getInstance().resumeDownload(downloadTask.getUrl());
				}

			} else {
				Mo8DownloadManager.getInstance().download(downloadTask.getUrl(), downloadTask.getCnname(), false,
						downloadTask.getIconURL(), downloadTask.getVersionName(), downloadTask.getPackageName());

			}
			// Redraws the row at once from the manager's new state, without waiting for a handler
			// message.
			update();
		}
	}

	/**
	 * Removes the task's URL and package entries so later handler messages for it no longer reach
	 * any row.
	 */
	public void removePositionMap(DownloadTask task) {
		urlPositionMap.remove(task.getUrl());
		pkgNamePositionMap.remove(task.getPackageName());
	}

}
