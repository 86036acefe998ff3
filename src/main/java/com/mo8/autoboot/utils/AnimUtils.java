/*
 * Builds view animations: a loading sweep that replays until a shared static flag stops it, and a
 * list entrance controller that fades and slides each child in. The stop flag is static, so
 * setLoadAnimaStop affects every view started through startLoadAnima.
 */
package com.mo8.autoboot.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

/**
 * @ClassName: AnimUtils
 * @Description: 提供ListView入场动画,加载Loading动画等动画设置.
 */
public class AnimUtils
{
	private static boolean animaStop;

	public static void startLoadAnima(final View view)
	{
		// Moves 800 pixels right over 2 seconds. Each end restarts the same animation on the view
		// unless the flag is set, so the loop stops only after the current pass.
		TranslateAnimation animation = new TranslateAnimation(0, 800f, 0, 0);
		animation.setDuration(2000);
		view.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The flag is never reset here; once it is true, later calls play one pass only
				// until setLoadAnimaStop(false).
				if (!animaStop)
				{
					view.startAnimation(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
	}

	public static void setLoadAnimaStop(boolean animaStop)
	{
		AnimUtils.animaStop = animaStop;
	}

	/**
	 * @return LayoutAnimationController
	 * @Title: getListAnim
	 * @Description: 设置ListView入场动画
	 */
	public static LayoutAnimationController getListAnim()
	{
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		// Starts one full own width to the right (x factor 1.0) and ends in place; y stays 0.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		// A delay of 0.5 staggers children by half the 200 ms duration, so child n starts at about
		// n*100 ms.
		return new LayoutAnimationController(set, 0.5f);
	}
}
