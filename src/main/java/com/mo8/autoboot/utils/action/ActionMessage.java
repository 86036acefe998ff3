package com.mo8.autoboot.utils.action;

import android.os.Message;

public class ActionMessage {
	private ActionMessage() {		
	}
	
	/**
	 * Returns a pooled Message whose what is the given code and whose obj is the payload.
	 */
	public static Message obtain(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}
	
}
