package com.mo8.autoboot.utils;

import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.util.LogUtils;
import com.mo8.autoboot.utils.action.FindActionBase;
import com.mo8.autoboot.view.DialogUtils;

import java.util.LinkedList;

/**
 * Runs queued actions one at a time. A worker thread waits and does the background work, then
 * posts messages so the pre and main steps run on this handler's thread.
 */
public class DelayActionHandler extends Handler {
	private static final int MSG_PRE_ACTION = 0,MSG_DO_ACTION=1;
	private final LinkedList<DelayAction> backgroundQueue = new LinkedList<DelayAction>();
	private final LinkedList<DelayAction> actionQueue = new LinkedList<DelayAction>();
	private boolean stopped = true;

	private class DelayThread extends Thread {
		@Override
		public void run() {
			while (!stopped) {
				if (backgroundQueue.size() > 0) {
					try {
						DelayAction action = backgroundQueue.peek();
						action.backgroundQueue = backgroundQueue;
						actionQueue.addLast(action);
						// preAction is posted before the delay, so it runs while the worker
						// sleeps.
						sendEmptyMessage(MSG_PRE_ACTION);
						int delayTime = action.getDelayTime();
						if (delayTime > 0) {
							Thread.sleep(delayTime);
						}
						// Find actions also wait until no dialog is shown, checking every 50 ms.
						boolean isFindAction = (action instanceof FindActionBase);
						if (isFindAction) {
							while (DialogUtils.hasDialogShow()) {
								try {
									Thread.sleep(50);
								} catch (Throwable e) {
								}
							}
						}
						boolean doNext = false;
						// If the next action is a find action of the same class, this one gets
						// neither doBackground nor doAction. Only the last action in such a run
						// executes.
						if (backgroundQueue.size() > 1) {
							DelayAction next = backgroundQueue.get(1);
							if (next != null && (next instanceof FindActionBase)) {
								doNext = next.getClass().equals(action.getClass());
							}
						}
						if (!doNext) {
							action.doBackground();
						}
						if (action.autoPoll()) {
							backgroundQueue.poll();
						}
						if (!doNext) {
							sendEmptyMessage(MSG_DO_ACTION);
						}
						else{
							// Drops the entry added above, so a later MSG_DO_ACTION does not run a
							// skipped action.
							actionQueue.poll();
						}
					} catch (Throwable e) {
						LogUtils.e(e.getMessage(), e);
					}
				} else {
					try {
						// An empty queue is checked every 100 ms.
						Thread.sleep(100);
					} catch (Throwable e) {
					}
				}
			}
			// Once stopped, any pending actions are dropped.
			backgroundQueue.clear();
			actionQueue.clear();
		}
	}

	public synchronized void addDelayAction(DelayAction action) {
		backgroundQueue.addLast(action);
		start();
	}

	public synchronized int actionCount() {
		return backgroundQueue.size();
	}

	public synchronized DelayAction getDelayAction(int position) {
		return backgroundQueue.get(position);
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive after stop() are ignored.
		if (stopped)
			return;
		try {
			switch (msg.what) {
			case MSG_DO_ACTION:
				DelayAction currAction=actionQueue.poll();
				if (currAction != null) {
					currAction.doAction();
				}
				break;
			case MSG_PRE_ACTION:
				DelayAction action = actionQueue.peek();
				if (action != null) {
					action.preAction();
				}
				break;
			default:
				break;
			}
		} catch (Throwable e) {
		}
	}

	private DelayThread delayThread;

	public void stop() {
		stopped = true;
	}

	public void start() {
		// A new worker is started only when stopped; calling start while running does nothing.
		if (stopped) {
			// Cleared before the worker starts, else it may see stopped still set and quit at once.
			stopped = false;
			delayThread = new DelayThread();
			delayThread.start();
		}
	}
}
