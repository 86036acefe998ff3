/*
 * Draws a ProgressBar as a ring or a filled pie, or, when a rotate drawable is set, as that image
 * spinning without end. Colours, sizes, style and angles come from RoundProgressBar XML
 * attributes, with defaults. setProgress clamps the value and starts a background thread that
 * steps the underlying progress toward it by 5 units every 50 ms and requests redraws; a newer
 * call stops the thread already running. onDraw reads the base class progress on every frame, so
 * the arc shows the animated value rather than the target.
 */
package com.mo8.autoboot.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.mo8.autoboot.R;

public class RoundProgressBar extends ProgressBar {

	private int roundColor;
	private int roundProgressColor;
	private int textColor;
	private float textSize;
	private float roundWidth;
	private boolean showProgressText;
	private int arcStyle;//arc 弧,弧线
	/**
	 * Degrees as taken by Canvas.drawArc, where 0 is the three o'clock position and angles grow
	 * clockwise; the progress arc covers a share of sweepAngle.
	 */
	private int startAngle = 0,sweepAngle = 360;
	/**
	 * Built on the first draw and kept after that.
	 */
	private RectF oval = null;
	private AnimationThread animationThread;
	/**
	 * Values for arcStyle; any other value draws no arc.
	 */
	public final static int STROKE =0, FILL  = 1;
	/**
	 * Rotation in degrees of the spinning drawable, advanced by 8 each frame.
	 */
	private float rotateArc = 0;
	// 用于完整的一张图片持续转动，不需要指定角度
	private Drawable rotateDrawable = null;
	
	/**
	 * Last accepted target, so a repeated call with the same value starts no new animation.
	 */
	private volatile int last = 0;
	
	private Paint paint;
	
	

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.paint = new Paint();
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,R.styleable.RoundProgressBar);

		rotateDrawable = mTypedArray.getDrawable(R.styleable.RoundProgressBar_rotateDrawable);
		roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.WHITE);
		roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.BLACK);
		// Defaults are raw pixels: 50 for the text and 5 for the ring width.
		textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 50);
		roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		showProgressText = mTypedArray.getBoolean(R.styleable.RoundProgressBar_showProgressText, false);
		arcStyle = mTypedArray.getInt(R.styleable.RoundProgressBar_arcStyle, STROKE);
		startAngle = mTypedArray.getInt(R.styleable.RoundProgressBar_startAngle, 0);
		sweepAngle = mTypedArray.getInt(R.styleable.RoundProgressBar_sweepAngle, 360);

		mTypedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (rotateDrawable != null) {
			drawRotate(canvas);
			return;
		}

		// 进度条范围 和 坐标定位
		int centre = getMeasuredWidth() / 2; // 获取圆心的x坐标
		if(oval==null){
			// The radius is pulled in by half the stroke so the stroke stays inside the view, e.g.
			// width 200 and roundWidth 10 give centre 100, radius 95 and an oval from 5 to 195.
			int radius = (int) (centre - roundWidth / 2); // 圆环的半径
			oval = new RectF(centre - radius, centre - radius, centre + radius,
					centre + radius); // 用于定义的圆弧的形状和大小的界限
		}

		int max = super.getMax();
		int progress = super.getProgress();

		// 1. 背景弧的绘制
		paint.setColor(roundColor);
		paint.setAntiAlias(true); // 消除锯齿
		switch (arcStyle) {
		case FILL: // 实心，没有边
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(oval, startAngle, sweepAngle, true, paint);
			// FILL skips the progress wedge at 0, while STROKE draws a zero-length arc instead.
			if (progress != 0) {// 2. 进度弧的绘制
				paint.setColor(roundProgressColor);
				// Integer math with multiplication first, e.g. sweepAngle 360, progress 25 and max
				// 100 give 90 degrees; max has to be non-zero here.
				canvas.drawArc(oval, startAngle, sweepAngle * progress / max,
						true, paint);
			}
			break;
		case STROKE: // 空心
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
			canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
			// 2. 进度弧的绘制
			paint.setColor(roundProgressColor);
			canvas.drawArc(oval, startAngle, sweepAngle * progress/max, false, paint);
			break;
		}

		if (showProgressText) {// 3. 中间显示的过程数字
			paint.setStyle(Paint.Style.FILL); // 设置画笔为填充
			paint.setColor(textColor); // 设置文本颜色
			paint.setTextSize(textSize); // 设置文本大小
			paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置Typeface对象
			// Truncated to a whole percent, e.g. 37 of 150 gives 24%.
			int percent = (int) (((float) progress / (float) max) * 100); // 中间的进度百分比
			float textWidth = paint.measureText(percent + "%"); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间
			// The baseline moves down by half the text size so the digits sit roughly at the
			// vertical centre.
			canvas.drawText(percent + "%", centre - textWidth / 2, centre
					+ textSize / 2, paint);
		}

	}
	private void drawRotate(Canvas canvas) {
		// Wraps the angle so it stays between 0 and 360.
		if (rotateArc >= 360) {
			rotateArc = 0;
		}
		int width = getMeasuredWidth();
		int center = width / 2;
		canvas.rotate(rotateArc, center, center);
		rotateDrawable.setBounds(0, 0, width, width);
		rotateDrawable.draw(canvas);
		rotateArc += 8;
		// Invalidating from inside onDraw asks for another frame right away, so the spin lasts as
		// long as the view keeps being drawn.
		invalidate();
	}

	@Override
	public synchronized void setProgress(int progress) {
		// Clamped to the range 0 to max, e.g. with max 100, -3 becomes 0 and 140 becomes 100.
		if (progress < 0) {
			progress = 0;
		}
		int max = super.getMax();
		if (progress > max) {
			progress = max;
		}
		if (progress != last) {
			last = progress;
			// The old thread is told to stop so two animations do not write progress at once.
			if (animationThread != null)
				animationThread.setStop(true);
			animationThread = new AnimationThread(progress);
			animationThread.start();
		}

	}

	public int getRoundColor() {
		return roundColor;
	}

	public void setRoundColor(int roundColor) {
		this.roundColor = roundColor;
	}

	public int getRoundProgressColor() {
		return roundProgressColor;
	}

	public void setRoundProgressColor(int roundProgressColor) {
		this.roundProgressColor = roundProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

	public boolean isShowProgressText() {
		return showProgressText;
	}

	public void setShowProgressText(boolean showProgressText) {
		this.showProgressText = showProgressText;
	}

	public int getArcStyle() {
		return arcStyle;
	}

	public void setArcStyle(int arcStyle) {
		this.arcStyle = arcStyle;
	}

	public int getStartAngle() {
		return startAngle;
	}

	public void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
	}

	public int getSweepAngle() {
		return sweepAngle;
	}

	public void setSweepAngle(int sweepAngle) {
		this.sweepAngle = sweepAngle;
	}

	public Drawable getRotateDrawable() {
		return rotateDrawable;
	}

	public void setRotateDrawable(Drawable rotateDrawable) {
		this.rotateDrawable = rotateDrawable;
		invalidate();
	}
	
	private class AnimationThread extends Thread{
		private boolean stop = false;
		/**
		 * Taken when the thread is created, which is the progress currently shown and may be
		 * partway through an earlier animation.
		 */
		private final int from = RoundProgressBar.super.getProgress();
		private final int to;
		public AnimationThread(int to) {
			this.to = to;
		}
		@Override
		public void run() {
			// Example from 0 to 23: the loop sets 5, 10 and 15, stops at 20 because 23 minus 20 is
			// not above 5, and the final set jumps to 23; a change of 5 or less sets nothing in
			// the loop.
			int step = to>from?5:-5;
			for (int i = from + step; !stop && Math.abs(to-i)> 5; i += step) {
				// Calls the base setter so that the override does not start another thread.
				RoundProgressBar.super.setProgress(i);
				// postInvalidate is used because this runs off the UI thread.
				postInvalidate();
				try {
					if(!stop)Thread.sleep(50);
				} catch (Throwable e) {
				}
			}
			// A stopped thread skips the final set, and the newer thread goes on from the value
			// this one reached.
			if(!stop){
				RoundProgressBar.super.setProgress(to);
				postInvalidate();
			}
		}
		public void setStop(boolean stop) {
			this.stop = stop;
		}
	}
	


}
