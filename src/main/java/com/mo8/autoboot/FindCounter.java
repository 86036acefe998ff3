/*
 * Methods for passing two kinds of counts to a UI, reading them back, and setting a displayed app
 * total.
 */
package com.mo8.autoboot;

/**
 * @说明 UI界面接口类
 */
public interface FindCounter {

	public abstract void onFindAutoboot(int count);

	public abstract void onFindFoidAutoboot(int count);

	public abstract int getAutobootCount();

	public abstract int getFoidAutoCount();

	public abstract void setTvAppTotal(int count);

}
