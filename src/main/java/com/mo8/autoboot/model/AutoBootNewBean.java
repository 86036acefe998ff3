/*
 * Holds AutobootPackageInfo records split into an enabled and a disabled list; both final lists
 * are filled in place.
 */
package com.mo8.autoboot.model;

import com.mo8.autoboot.db.AutobootPackageInfo;

import java.util.ArrayList;
import java.util.List;

public class AutoBootNewBean {
	public final List<AutobootPackageInfo> enabledList = new ArrayList<AutobootPackageInfo>();
	public final List<AutobootPackageInfo> disabledList = new ArrayList<AutobootPackageInfo>();
}
