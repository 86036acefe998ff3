/*
 * Shows feedback messages as a chat-style list: each row inflates either the reply layout or the
 * user's own layout, chosen by isReply. ViewHolder fills in a date-and-sender label, the content
 * and a time, all taken from the item's update timestamp. add, addAll and clearAll change the list
 * without calling notifyDataSetChanged, so the caller has to refresh the view afterwards.
 */
package com.mo8.autoboot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.mo8.autoboot.R;
import com.mo8.autoboot.entities.FeedBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 意见列表主界面的适配器
 * 
 */
public class FeedBackAdapter extends BaseAdapter {

	private final List<FeedBack> feedBackList = new ArrayList<FeedBack>();
	private LayoutInflater inflater;
	/**
	 * format gives the month and day for the label, and timeFormat gives hours and minutes for the
	 * time field.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private Context context;

	public FeedBackAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void add(FeedBack feedBack) {
		feedBackList.add(feedBack);
	}

	/**
	 * A null list is ignored instead of added.
	 */
	public void addAll(List<FeedBack> feedBacks) {
		if (feedBacks != null) {
			feedBackList.addAll(feedBacks);
		}
	}

	public void clearAll() {
		feedBackList.clear();
	}

	@Override
	public int getCount() {
		return feedBackList.size();
	}

	@Override
	public Object getItem(int position) {
		return feedBackList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so a row never keeps a layout of the wrong type; each call
		// inflates and injects a new view.
		FeedBack data = feedBackList.get(position);
		View view;
		if(data.isReply()){
			view = inflater.inflate(R.layout.feedback_reply_item, null);
		}else{
			view = inflater.inflate(R.layout.feedback_item, null);
		}
		ViewHolder holder = new ViewHolder();
		ViewUtils.inject(holder, view);
		holder.init(data);
		return view;
	}

	private class ViewHolder {

		@ViewInject(R.id.tv_label)
		private TextView tv_label;

		@ViewInject(R.id.tv_time)
		private TextView tv_time;

		@ViewInject(R.id.tv_content)
		private TextView tv_content;

		public void init(FeedBack feedBack) {
			// The date is followed by the sender: replies get the reply name and all other items
			// get the user's own label.
			tv_label.setText(format.format(feedBack.getUpdateTimeStamp()) + " "
					+ (feedBack.isReply() ? "小安" : "我"));
			tv_content.setText(feedBack.getContent());
			tv_time.setText(timeFormat.format(feedBack.getUpdateTimeStamp()));
		}

	}

}
