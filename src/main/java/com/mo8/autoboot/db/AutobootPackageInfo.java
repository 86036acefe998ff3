package com.mo8.autoboot.db;

import java.util.ArrayList;

public class AutobootPackageInfo
{
	/**
	 * Values for suggestDisableAutoBoot. DefaultComparator sorts them in descending order, so
	 * AOTO_OBSTINATE (4) comes first and AOTO_PRUDENT (0) last.
	 */
	public final static int AOTO_PRUDENT = 0;
	public final static int AOTO_FORBID = 1;
	public final static int AOTO_NONE = 2;
	public final static int AOTO_SUGGEST = 3;
	public final static int AOTO_OBSTINATE = 4;

	private String packageName;
	private String packageLabel;
	private ArrayList<AutobootComponentInfo> componentInfos = new ArrayList<AutobootComponentInfo>();
	private boolean hasHTup;
	private boolean hasKJup;
	private long time;
	/**
	 * Stays AOTO_NONE until a suggestion is set.
	 */
	private int suggestDisableAutoBoot = AOTO_NONE;
	private String description;

	/**
	 * @param packageName
	 *            the packageName to set
	 */
	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName()
	{
		return packageName;
	}

	/**
	 * @param packageLabel
	 *            the packageLabel to set
	 */
	public void setLabel(String packageLabel)
	{
		this.packageLabel = packageLabel;
	}

	/**
	 * @return the packageLabel, or the packageName if no label is set
	 */
	public String getLabel()
	{
		// Null and empty labels both fall back to the package name.
		return (packageLabel == null || packageLabel.equals("")) ? packageName
				: packageLabel;
	}

	/**
	 * @return the componentInfos
	 */
	public ArrayList<AutobootComponentInfo> getComponentInfos()
	{
		return componentInfos;
	}

	/**
	 * @param componentInfo
	 *            the componentInfo to add
	 */
	public void addComponentInfo(AutobootComponentInfo componentInfo)
	{
		// AutobootComponentInfo does not override equals, so this only stops the very same
		// instance from being added twice.
		if (!componentInfos.contains(componentInfo))
			componentInfos.add(componentInfo);
	}

	public void removeComponentInfo(AutobootComponentInfo componentInfo)
	{
		// Also matched by identity; removing an instance that is not in the list does nothing.
		this.componentInfos.remove(componentInfo);
	}

	/**
	 * @param hasHTup
	 *            the hasHTup to set
	 */
	public void setHasHTup(boolean hasHTup)
	{
		this.hasHTup = hasHTup;
	}

	/**
	 * @return the hasHTup
	 */
	public boolean isHasHTup()
	{
		return hasHTup;
	}

	/**
	 * @param hasKJup
	 *            the hasKJup to set
	 */
	public void setHasKJup(boolean hasKJup)
	{
		this.hasKJup = hasKJup;
	}

	/**
	 * @return the hasKJup
	 */
	public boolean isHasKJup()
	{
		return hasKJup;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public int getSuggestDisableAutoBoot()
	{
		return suggestDisableAutoBoot;
	}

	public void setSuggestDisableAutoBoot(int suggestDisableAutoBoot)
	{
		this.suggestDisableAutoBoot = suggestDisableAutoBoot;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

}
