/*
 * Builds the content view of the update dialog by inflating its layout and filling its three text
 * lines with the given strings; each call returns a new view that is not yet attached.
 */
package com.mo8.autoboot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DialogViewHelper {

	private LayoutInflater mLayoutInflater;

	public DialogViewHelper(Context context) {
		this.mLayoutInflater = LayoutInflater.from(context);
	}

	public View getUpdateContentView(String updateInfo1, String updateInfo2,
			String updateInfo3) {
		// Inflated without a parent, so the caller must attach the view, for example as a dialog's
		// content.
		View updateView = mLayoutInflater.inflate(R.layout.dialog_update, null);
		TextView tvinfo1 = (TextView) updateView
				.findViewById(R.id.update_info1);
		tvinfo1.setText(updateInfo1);

		TextView tvinfo2 = (TextView) updateView
				.findViewById(R.id.update_info2);
		tvinfo2.setText(updateInfo2);

		TextView tvinfo3 = (TextView) updateView
				.findViewById(R.id.update_info3);
		tvinfo3.setText(updateInfo3);
		return updateView;
	}
}
