/*
 * Defines a queued step with a delay, background work and a follow-up action; autoPoll returning
 * true lets the runner drop it after use.
 */
package com.mo8.autoboot.utils;

import java.util.LinkedList;

public abstract class DelayAction {
	public LinkedList<DelayAction> backgroundQueue;
	public boolean autoPoll() {
		return true;
	}
	abstract public int getDelayTime();

	public void preAction() {
	}

	abstract public void doBackground();

	abstract public void doAction();
}
