package com.mo8.autoboot.db;

import java.util.ArrayList;

import android.content.pm.PackageManager;

public class AutobootComponentInfo
{
	private String componentName;

	private int currentEnabledState;

	private ArrayList<String> actions = new ArrayList<String>();
	private boolean defaultEnabled;
	private boolean isIgnore;

	/**
	 * @param componentName
	 *            the componentName to set
	 */
	public void setComponentName(String componentName)
	{
		this.componentName = componentName;
	}

	/**
	 * @return the componentName
	 */
	public String getComponentName()
	{
		return componentName;
	}

	/**
	 * @param action
	 *            the action to add
	 */
	public void addAction(String action)
	{
		this.actions.add(action);
	}

	/**
	 * @return the actions
	 */
	public ArrayList<String> getActions()
	{
		// Returns the live list, so changes made by the caller change this component's actions.
		return actions;
	}

	/**
	 * @param defaultEnabled
	 *            the defaultEnabled to set
	 */
	public void setDefaultEnabled(boolean defaultEnabled)
	{
		this.defaultEnabled = defaultEnabled;
	}

	/**
	 * @return the defaultEnabled
	 */
	public boolean isDefaultEnabled()
	{
		return defaultEnabled;
	}

	/**
	 * @param currentEnabledState
	 *            the currentEnabledState to set
	 */
	public void setCurrentEnabledState(int currentEnabledState)
	{
		this.currentEnabledState = currentEnabledState;
	}

	public boolean isIgnore()
	{
		return isIgnore;
	}

	public void setIgnore(boolean isIgnore)
	{
		this.isIgnore = isIgnore;
	}

	/**
	 * DEFAULT (0) gives the manifest's defaultEnabled; otherwise the component counts as enabled
	 * only for states below DISABLED: ENABLED (1) gives true, while DISABLED (2) and every higher
	 * disabled state give false.
	 */
	public boolean isCurrentlyEnabled()
	{
		if (currentEnabledState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
			return defaultEnabled;
		return currentEnabledState < PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}

}
