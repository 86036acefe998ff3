/*
 * Orders package infos by suggestDisableAutoBoot, highest first, e.g. AOTO_OBSTINATE (4) before
 * AOTO_PRUDENT (0).
 */
package com.mo8.autoboot.db;

import java.util.Comparator;

/**
 * 默认的排序
 */
public class DefaultComparator implements Comparator<AutobootPackageInfo> {

	@Override
	public int compare(AutobootPackageInfo lhs, AutobootPackageInfo rhs) {
		return rhs.getSuggestDisableAutoBoot() - lhs.getSuggestDisableAutoBoot();
	}

}
