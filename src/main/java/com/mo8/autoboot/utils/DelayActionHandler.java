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
	private volatile boolean stopped = true;

	private class DelayThread extends Thread {
		@Override
		public void run() {
			// A worker that a later start() replaced quits, so only one works the queue.
			while (!stopped && delayThread == this) {
				if (actionCount() > 0) {
					try {
						DelayAction action;
						// The queues are shared with the handler's thread and addDelayAction: each
						// use takes the handler's lock.
						synchronized (DelayActionHandler.this) {
							action = backgroundQueue.peek();
							action.backgroundQueue = backgroundQueue;
							actionQueue.addLast(action);
						}
						// preAction is posted before the delay, so it runs while the worker
						// sleeps.
						sendEmptyMessage(MSG_PRE_ACTION);
						int delayTime = action.getDelayTime();
						if (delayTime > 0) {
							Thread.sleep(delayTime);
						}
						// Find actions also wait until no dialog is shown, checking every 50 ms.
						if (action instanceof FindActionBase) {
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
						synchronized (DelayActionHandler.this) {
							if (backgroundQueue.size() > 1) {
								DelayAction next = backgroundQueue.get(1);
								if (next != null && (next instanceof FindActionBase)) {
									doNext = next.getClass().equals(action.getClass());
								}
							}
						}
						if (!doNext) {
							action.doBackground();
						}
						synchronized (DelayActionHandler.this) {
							if (action.autoPoll()) {
								backgroundQueue.poll();
							}
							if (!doNext) {
								sendEmptyMessage(MSG_DO_ACTION);
							}
							else{
								// Drops the entry added above, the last one, so a later MSG_DO_ACTION
								// does not run a skipped action and an earlier action's still runs.
								actionQueue.removeLast();
							}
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
			// Once stopped, any pending actions are dropped; a replaced worker leaves them to the
			// new one.
			synchronized (DelayActionHandler.this) {
				if (delayThread == this) {
					backgroundQueue.clear();
					actionQueue.clear();
				}
			}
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
	public synchronized void handleMessage(Message msg) {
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
			LogUtils.e(e.getMessage(), e);
		}
	}

	private volatile DelayThread delayThread;

	public void stop() {
		stopped = true;
	}

	public synchronized void start() {
		// A new worker is started only when stopped; calling start while running does nothing.
		if (stopped) {
			// Cleared before the worker starts, else it may see stopped still set and quit at once.
			stopped = false;
			delayThread = new DelayThread();
			delayThread.start();
		}
	}
}
