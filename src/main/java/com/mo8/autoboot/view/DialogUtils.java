/*
 * Wraps a Dialog with a custom layout holding an icon, a title, a text or custom content area, and
 * confirm and cancel buttons, and forwards button clicks to a DialogCallBack. One of the init
 * overloads or the setters fills it in before show, and the callback receives this wrapper so that
 * it can call close itself. Each construction stores its Dialog in a static weak reference, so
 * hasDialogShow can tell whether the most recently built dialog is on screen without keeping that
 * dialog alive.
 */
package com.mo8.autoboot.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mo8.autoboot.R;

import java.lang.ref.WeakReference;

public class DialogUtils implements View.OnClickListener {
	
	private TextView title;
	private Button confirm;
	private Button cancel;
	private TextView contentTextView;
	private LinearLayout ll_content;
	private ImageView icon;
	private Dialog alertDialog;
	private DialogCallBack callBack;
	private View contentView;
	/**
	 * Only the most recently constructed dialog is tracked, and earlier ones are forgotten even
	 * while still showing; the weak reference lets a dismissed dialog and its context be
	 * collected.
	 */
	private static WeakReference<Dialog> lastDialogRef;
	public  boolean isShowing() {
		return alertDialog.isShowing();
	};
	public DialogUtils(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogContentView = inflater.inflate(R.layout.view_dialog, null);
		
		AlertDialog.Builder alertDialogBuilder;
		alertDialogBuilder = new  AlertDialog.Builder(context);
		
		alertDialog = new Dialog(context,R.style.dialog);
		// A tap outside closes the dialog without calling either callback method.
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setContentView(dialogContentView);
		
		confirm = (Button) dialogContentView.findViewById(R.id.view_dialog_btn_confirm);
		cancel = (Button) dialogContentView.findViewById(R.id.view_dialog_btn_cancel);
		
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		contentTextView = (TextView) dialogContentView.findViewById(R.id.view_dialog_tv_contentView);
		icon = (ImageView) dialogContentView.findViewById(R.id.view_dialog_iv_icon);
		title = (TextView) dialogContentView.findViewById(R.id.view_dialog_text_title);
		ll_content = (LinearLayout) dialogContentView
				.findViewById(R.id.view_dialog_ll_content);
		
		lastDialogRef = new WeakReference<Dialog>(alertDialog);
	}
	
	public void init(int iconResId,String title,String message,DialogCallBack callBack) {
		icon.setImageResource(iconResId);
		this.title.setText(title);
		this.contentTextView.setText(message);
		this.callBack = callBack;
	}
	/**
	 * Places the given view in the content container through setContentView, replacing whatever
	 * was added there before.
	 */
	public void init(int iconResId,String title,View contentView,DialogCallBack callBack) {
		icon.setImageResource(iconResId);
		this.title.setText(title);
		setContentView(contentView);
		this.callBack = callBack;
	}
	@Override
	public void onClick(View v) {
		// The buttons do not dismiss the dialog; the callback has to call close if it should go
		// away, and with no callback set a click does nothing.
		int id = v.getId();
		if (id == R.id.view_dialog_btn_confirm) {
			if (callBack != null) {
				callBack.confirm(this);
			}
		}else if (id== R.id.view_dialog_btn_cancel) {
			if (callBack != null) {
				callBack.cancel(this);
			}
		}
	}
	
	public void setTitle(String title){
		this.title.setText(title);
	}
	public void setIcon(int resId){
		icon.setImageResource(resId);
	}
	public void setContent(String content){
		contentTextView.setText(content);
	}
	public void setContentView(View contentView) {
		// Clearing first makes repeated calls swap the view instead of stacking views; a view that
		// already has a parent makes addView throw.
		ll_content.removeAllViews();
		ll_content.addView(contentView);
		this.contentView = contentView;
	}
	public void setConfirmLabel(String text){
		confirm.setText(text);
	}
	public void setCancelLabel(String text){
		cancel.setText(text);
	}
	
	public void show(){
		// Any throwable from show is swallowed, so on failure the dialog simply does not appear
		// and the caller is not told.
		try {
			alertDialog.show();
		} catch (Throwable e) {
		}
	}
	
	public void close(){
		alertDialog.dismiss();
	}
	
	public void setCallBack(DialogCallBack callBack) {
		this.callBack = callBack;
	}
	
	public void setConfirmEnabled(boolean enabled) {
		confirm.setEnabled(enabled);
		// A disabled button is also set to GONE, so it takes no space in the layout.
		if(!enabled) confirm.setVisibility(View.GONE);
		else confirm.setVisibility(View.VISIBLE);
	}
	public void setCancelEnabled(boolean enabled) {
		cancel.setEnabled(enabled);
		if(!enabled) cancel.setVisibility(View.GONE);
		else cancel.setVisibility(View.VISIBLE);
	}
	
	public void setConfirmTextStyle(boolean blod){
		// Applies the bold or regular text style resource through the dialog's context.
		confirm.setTextAppearance(alertDialog.getContext(), blod?R.style.text_bold:R.style.text_unbold);
	}
	public void setCancelTextStyle(boolean blod){
		cancel.setTextAppearance(alertDialog.getContext(), blod?R.style.text_bold:R.style.text_unbold);
	}
	
	public View getContentView() {
		return this.contentView;
	}
	public interface DialogCallBack {
		public void confirm(DialogUtils dialog);
		public void cancel(DialogUtils dialog);
	}
	
	/**
	 * False when no dialog has been built yet or the last one has already been collected.
	 */
	public static boolean hasDialogShow(){
		if(lastDialogRef!=null){
			Dialog lastDialog = lastDialogRef.get();
			if(lastDialog!=null){
				return lastDialog.isShowing();
			}
		}
		return false;
	}
	
	
}
