/*
 * Base for list-filling actions: preAction also empties the adapter's items, and the reported
 * delay time is fixed at 100.
 */
package com.mo8.autoboot.utils.action;

import com.mo8.autoboot.adapter.AppListAdapter;
import com.mo8.autoboot.utils.DelayAction;

public abstract class FindActionBase extends DelayAction  {
	protected AppListAdapter adapter;
	@Override
	public void preAction() {
		super.preAction();
		adapter.clearAllItem();
	}
	
	@Override
	public int getDelayTime() {
		return 100;
	}
}
