package com.mo8.autoboot.utils.action;

import android.os.Message;

public class ActionMessage {
	private ActionMessage() {		
	}
	
	/**
	 * Returns a pooled Message whose what is pageIndex and whose obj is the payload.
	 */
	public static Message obtain(int pageIndex, Object obj) {
		Message msg = Message.obtain();
		msg.what = pageIndex;
		msg.obj = obj;
		return msg;
	}
	
}
