/*
 * Holds apps split into an enabled and a disabled list; both final lists are filled in place.
 */
package com.mo8.autoboot.model;

import java.util.ArrayList;
import java.util.List;

public class AutoBootBean {

	public final List<AutoBootAppInfo> enabledList = new ArrayList<AutoBootAppInfo>();
	public final List<AutoBootAppInfo> disabledList = new ArrayList<AutoBootAppInfo>();

}
