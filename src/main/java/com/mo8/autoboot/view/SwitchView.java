/*
 * A two-state slide switch drawn by hand on top of CompoundButton: it paints an off or on
 * background, a thumb and a text label, and turns a tap or a drag into a new checked state.
 * onLayout derives the thumb size, padding and the range of thumb centres. onTouchEvent turns
 * gestures into mStatus and the thumb centre mDstX, and onDraw reads both to paint. A tap also
 * starts a worker thread that steps mDstX between the two edges. setChecked keeps mStatus in step
 * with the checked state.
 */
package com.mo8.autoboot.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.mo8.autoboot.R;

/**
 * 自定义双向滑动开关
 * <p>
 * 状态： 1. 关 2. 开 3. 滚动中
 */
public class SwitchView extends CompoundButton {

	/** 关状态 */
	public static final int STATUS_OFF = 0;
	/** 开状态 */
	public static final int STATUS_ON = 1;
	/** 切换中 */
	public static final int STATUS_SCROLLING = 2;

	/**
	 * Set only from XML attributes; onDraw draws them with no null check.
	 */
	Drawable backgroundOff;
	Drawable backgroundOn;
	Drawable thumbOff;
	Drawable thumbOn;

	/**
	 * Can be STATUS_SCROLLING while isChecked still holds the previous value.
	 */
	private int mStatus = STATUS_OFF;
	private int mHeight;
	private int mWidth;
	private int mThumbHeight;
	private int mThumbWidth;
	private int middlePos;
	private int thumbLeftPos;
	private int thumbRightPos;
	private int mSrcX;// 按下点
	private int mDstX;// 移动点
	/**
	 * Replaced in onLayout by (height - thumbHeight) / 2 whenever a thumb height is known.
	 */
	private int padding = 2; // 默认2像素的留白
	private Context mContext;

	private OnCheckedChangeListener onCheckedChangeListener = null;
	private boolean mHasMoved = false;

	public SwitchView(Context context) {
		this(context, null);
		// The delegated constructor has already set this.
		mContext = context;

	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		if (attrs != null) {

			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.SwitchView);
			if (ta != null) {
				// 属性按下标读取：关背景、开背景、关滑块、开滑块、滑块宽、滑块高
				backgroundOff = ta.getDrawable(R.styleable.SwitchView_backgroundOff);
				backgroundOn = ta.getDrawable(R.styleable.SwitchView_backgroundOn);
				thumbOff = ta.getDrawable(R.styleable.SwitchView_thumbOff);
				thumbOn = ta.getDrawable(R.styleable.SwitchView_thumbOn);
				mThumbWidth = (int) ta.getDimension(R.styleable.SwitchView_thumbWidth, 0);
				mThumbHeight = (int) ta.getDimension(R.styleable.SwitchView_thumbHeight, 0);
				ta.recycle();
			}
		}

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		// With a 40 px height and no thumb attributes, width and height both become 40 - 4 = 36
		// and padding stays 2; with only a 30 px height given, width is 36 (from the old padding)
		// and padding then becomes 5.
		if (mThumbWidth == 0) {
			mThumbWidth = mHeight - 2 * padding;
		} else if (mThumbHeight != 0) {
			padding = (mHeight - mThumbHeight) / 2;
		}

		if (mThumbHeight == 0) {
			mThumbHeight = mHeight - 2 * padding;
		} else {
			padding = (mHeight - mThumbHeight) / 2;
		}

		mStatus = isChecked() ? STATUS_ON : STATUS_OFF;

		// Thumb centres are clamped to [thumbLeftPos, thumbRightPos]; for width 80, padding 2 and
		// thumb 36 that is [20, 60], with the middle at 40.
		middlePos = mWidth / 2;
		thumbLeftPos = padding + mThumbWidth / 2;
		thumbRightPos = mWidth - padding - mThumbWidth / 2;
	}

	/**
	 * 设置监听
	 */
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		// The listener is kept here rather than given to CompoundButton, so it is called only from
		// onTouchEvent.
		onCheckedChangeListener = listener;
	}

	@Override
	public void setChecked(boolean checked) {
		mStatus = checked ? STATUS_ON : STATUS_OFF;
		super.setChecked(checked);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A disabled switch still consumes every touch, so nothing reaches views beneath it.
		if (!super.isEnabled()) {
			return true;
		}

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			mSrcX = (int) event.getX();
			break;

		case MotionEvent.ACTION_MOVE:
			mDstX = (int) event.getX();// 当前移动点
			// Clamping keeps the dragged thumb fully inside the track.
			mDstX = Math.max(mDstX, thumbLeftPos);
			mDstX = Math.min(mDstX, thumbRightPos);
			if (mSrcX != mDstX) {// 移动了
				mHasMoved = true;
				mStatus = STATUS_SCROLLING;
				invalidate();
			}

			break;
		case MotionEvent.ACTION_CANCEL:
			// A gesture the parent took over (a list scrolling) is no click: the switch stays as
			// it was.
			mHasMoved = false;
			setChecked(isChecked());
			break;
		case MotionEvent.ACTION_UP:

			if (!mHasMoved) {// 如果没有移动，说明单击事件
				
				// Flips 0 to 1 and 1 to 0.
				mStatus = Math.abs(mStatus - 1); 
				
				AnimationTransRunnable setStatusRunnable = null;
				if (mStatus == STATUS_ON)
					setStatusRunnable = new AnimationTransRunnable(
							thumbLeftPos, thumbRightPos);
				else
					setStatusRunnable = new AnimationTransRunnable(
							thumbRightPos, thumbLeftPos);
				// Moves mDstX off the UI thread; the runnable uses postInvalidate for that reason.
				new Thread(setStatusRunnable).start();
			} else {
				// A release exactly on the middle counts as off, matching the <= test in onDraw.
				if (mDstX > middlePos) {
					mStatus = STATUS_ON;
				} else
					mStatus = STATUS_OFF;

				invalidate();
				// Only a drag, or a cancel, clears this flag for the next gesture.
				mHasMoved = false;
			}
			boolean statusOn = mStatus == STATUS_ON;
			// setChecked runs before the callback so the listener sees the new isChecked; no
			// callback fires when the state is unchanged.
			if (isChecked() != statusOn) {
				setChecked(statusOn);
				if (onCheckedChangeListener != null)
					onCheckedChangeListener.onCheckedChanged(this, statusOn);
			}

			break;
		default:
			break;
		}

		// Returning true keeps the MOVE and UP events of this gesture coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Resources res = mContext.getResources();
		float fontSize = res.getDimension(R.dimen.swith_font);// 得到设置的字体大小
		// The label sits on the half away from the thumb; for width 80, height 40, font 20 and
		// padding 2, the off label is drawn at x = 60 - 10 - 2 = 48, y = 20 + 10 - 2 = 28.
		if (mStatus == STATUS_OFF) {
			// 背景
			backgroundOff.setBounds(0, 0, mWidth, mHeight);
			backgroundOff.draw(canvas);

			// 滑动的圆
			thumbOff.setBounds(padding, padding, padding + mThumbWidth, mHeight
					- padding);
			thumbOff.draw(canvas);

			Paint paint = new Paint();
			paint.setColor(res.getColor(R.color.view_hui));
			paint.setTextSize(res.getDimension(R.dimen.swith_font));
			canvas.drawText("关", (mWidth * 3) / 4 - fontSize / 2 - padding, mHeight
					/ 2 + fontSize / 2 - padding, paint);

		} else if (mStatus == STATUS_ON) {
			// 背景
			backgroundOn.setBounds(0, 0, mWidth, mHeight);
			backgroundOn.draw(canvas);
			// 滑动的圆
			thumbOn.setBounds(mWidth - padding - mThumbWidth, padding, mWidth
					- padding, mHeight - padding);
			thumbOn.draw(canvas);

			Paint paint = new Paint();

			paint.setColor(res.getColor(R.color.view_color_white));
			paint.setTextSize(res.getDimension(R.dimen.swith_font));
			canvas.drawText("开", (mWidth * 1) / 4 - fontSize / 2 - padding, mHeight
					/ 2 + fontSize / 2 - padding, paint);

		} else {

			// While scrolling, the off or on images are chosen by which half the thumb centre is
			// in.
			boolean isOff = mDstX <= middlePos;

			if (isOff) {
				// 背景
				backgroundOff.setBounds(0, 0, mWidth, mHeight);
				backgroundOff.draw(canvas);

				// 滑动的圆
				thumbOff.setBounds(mDstX - mThumbWidth / 2, padding, mDstX
						+ mThumbWidth / 2, mHeight - padding);
				thumbOff.draw(canvas);

				Paint paint = new Paint();
				paint.setColor(res.getColor(R.color.view_hui));
				paint.setTextSize(res.getDimension(R.dimen.swith_font));
				canvas.drawText("关", (mWidth * 3) / 4 - fontSize / 2 - padding, mHeight
						/ 2 + fontSize / 2 - padding, paint);

			} else {
				// 背景
				backgroundOn.setBounds(0, 0, mWidth, mHeight);
				backgroundOn.draw(canvas);

				// 滑动的圆
				thumbOn.setBounds(mDstX - mThumbWidth / 2, padding, mDstX
						+ mThumbWidth / 2, mHeight - padding);
				thumbOn.draw(canvas);

				Paint paint = new Paint();
				paint.setColor(res.getColor(R.color.view_color_white));
				paint.setTextSize(res.getDimension(R.dimen.swith_font));
				canvas.drawText("开", (mWidth * 1) / 4 - fontSize / 2 - padding, mHeight
						/ 2 + fontSize / 2 - padding, paint);

			}
		}

	}

	private class AnimationTransRunnable implements Runnable {
		private final int fromX;
		private final int toX;

		public AnimationTransRunnable(int fromX, int toX) {
			this.fromX = fromX;
			this.toX = toX;
		}

		@Override
		public void run() {
			final int pixelsPerFrame = 5;
			int orientationX = toX > fromX ? pixelsPerFrame : -pixelsPerFrame;
			int currentX = fromX + orientationX;
			// From 20 to 60 the loop sets 25, 30 … 50, then stops, because 55 is within 5 px of
			// 60, and snaps to 60.
			while (Math.abs(currentX - toX) > pixelsPerFrame) {
				mDstX = currentX;
				postInvalidate();
				currentX += orientationX;

				try {
					Thread.sleep(10);
				} catch (Throwable e) {
					continue;
				}
			}
			mDstX = toX;
			postInvalidate();
		}
	}

}
