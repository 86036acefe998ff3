package com.mo8.autoboot.utils;

import com.mo8.autoboot.model.AppInfo;

import java.util.ArrayList;

/**
 * Keeps a list of observers that subclasses walk in their notifyAdded, notifyChanged and
 * notifyRemoved implementations. Registration and removal lock the list, reject null, refuse a
 * second add of an equal observer and refuse removal of one not present. The type parameter named
 * AppObserver hides the AppObserver interface, so any element type is accepted.
 */
public abstract class AppObservable<AppObserver>
{
	protected final ArrayList<AppObserver> observerList = new ArrayList<AppObserver>();

	public void registerObserver(AppObserver observer)
	{
		if (observer == null)
		{
			throw new IllegalArgumentException("Observer is null.");
		}

		synchronized (observerList)
		{
			// Equality is decided by equals, through contains here and indexOf below.
			if (observerList.contains(observer))
			{
				throw new IllegalStateException("Observer " + observer + " is already registered.");
			}

			observerList.add(observer);
		}
	}

	public void unregisterObserver(AppObserver observer)
	{
		if (observer == null)
		{
			throw new IllegalArgumentException("The observer is null.");
		}

		synchronized (observerList)
		{
			int index = observerList.indexOf(observer);
			if (index == -1)
			{
				throw new IllegalStateException("Observer " + observer + " was not registered.");
			}

			// Removes by index, so only the first equal entry goes.
			observerList.remove(index);
		}
	}

	public void unregisterAll()
	{
		synchronized (observerList)
		{
			observerList.clear();
		}
	}

	public abstract void notifyAdded(AppInfo appInfo);

	public abstract void notifyChanged(AppInfo appInfo);

	public abstract void notifyRemoved(AppInfo appInfo);
}
