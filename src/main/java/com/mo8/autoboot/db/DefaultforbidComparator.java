package com.mo8.autoboot.db;

import java.util.Comparator;

/**
 * 默认禁止的排序
 */
public class DefaultforbidComparator implements Comparator<AutobootPackageInfo> {

	@Override
	public int compare(AutobootPackageInfo lhs, AutobootPackageInfo rhs) {
		// AOTO_OBSTINATE packages go ahead of all others, whatever their time; two of them compare
		// by time like the rest.
		if (lhs.getSuggestDisableAutoBoot() == AutobootPackageInfo.AOTO_OBSTINATE
				&& rhs.getSuggestDisableAutoBoot() != AutobootPackageInfo.AOTO_OBSTINATE)
			return -1;

		if (rhs.getSuggestDisableAutoBoot() == AutobootPackageInfo.AOTO_OBSTINATE
				&& lhs.getSuggestDisableAutoBoot() != AutobootPackageInfo.AOTO_OBSTINATE)
			return 1;

		// newest first; compared directly so large time gaps don't overflow an int
		return lhs.getTime() == rhs.getTime() ? 0
				: (rhs.getTime() > lhs.getTime() ? 1 : -1);
	}

}
