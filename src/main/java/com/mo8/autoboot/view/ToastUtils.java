/*
 * Shows messages as Android toasts. Three methods inflate a custom layout, put the text into its
 * text view and show a new Toast on each call. showShort instead uses the platform's plain toast
 * and keeps one in a static slot, cancelling the previous one so quick calls replace each other
 * rather than queue.
 */
package com.mo8.autoboot.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mo8.autoboot.R;

public class ToastUtils {

	/**
	 * Holds only the last toast from showShort; the other methods use their own local Toast.
	 */
	private static Toast toast;

	public static void showToast(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.style_toast, null);

		TextView textView = (TextView) v.findViewById(R.id.style_tv_content);
		textView.setText(msg);

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);// 显示时间长
		toast.setView(v);
		toast.show();// 弹出提示框
	}

	public static void showShortToast(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.style_toast, null);

		TextView textView = (TextView) v.findViewById(R.id.style_tv_content);
		textView.setText(msg);

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);// 显示时间短
		toast.setView(v);
		toast.show();// 弹出提示框
	}

	// ---- 一般通用的Toast
	public static void showShort(Context context, String text) {
		// Cancelling first lets the new text appear at once instead of after the old toast ends.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showToastInstallForbid(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Works like showShortToast, but with the install_forbid layout and its name field.
		View v = inflater.inflate(R.layout.install_forbid, null);

		TextView textView = (TextView) v.findViewById(R.id.install_forbid_name);
		textView.setText(msg);

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);// 显示时间短
		toast.setView(v);
		toast.show();// 弹出提示框
	}

}
