package net.simonvt.menudrawer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stand-in for menudrawer's MenuDrawer (net.simonvt.menudrawer), which the served 3.0.6 lacks in
 * the attach(ViewGroup, Position) form. A small working drawer for Position.TOP: the menu view sits
 * above the content and pushes it down by the open part of its height; a vertical drag that starts
 * inside the touch bezel opens or closes it, and the listener hears STATE_OPEN / STATE_CLOSED.
 */
public class MenuDrawer extends ViewGroup {

	public static final int STATE_CLOSED = 0;
	public static final int STATE_OPEN = 8;

	public interface OnDrawerStateChangeListener {
		void onDrawerStateChange(int oldState, int newState);

		void onDrawerSlide(float openRatio, int offsetPixels);
	}

	private View menuView;
	private View contentView;
	private int menuSize;
	/** How far the menu is pulled out, 0 (closed) to menuSize (open). */
	private int offset;
	private int state = STATE_CLOSED;
	private int touchBezelSize;
	private OnDrawerStateChangeListener listener;

	private final int touchSlop;
	private float downY;
	private int downOffset;
	private boolean dragging;

	/**
	 * Adds a new drawer to parent, filling it. The views handed to setMenuView / setContentView are
	 * moved into the drawer.
	 */
	public static MenuDrawer attach(ViewGroup parent, Position position) {
		MenuDrawer drawer = new MenuDrawer(parent.getContext());
		parent.addView(drawer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return drawer;
	}

	private MenuDrawer(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuView(View view) {
		menuView = adopt(menuView, view);
	}

	public void setContentView(View view) {
		contentView = adopt(contentView, view);
	}

	private View adopt(View old, View view) {
		if (old != null) {
			removeView(old);
		}
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		addView(view);
		return view;
	}

	public void setMenuSize(int size) {
		menuSize = size;
	}

	/** The app asks for dragging from the bezel (1), the only mode this drawer has. */
	public void setTouchMode(int mode) {
	}

	public void setTouchBezelSize(int size) {
		touchBezelSize = size;
	}

	/** This replacement draws no shadow, so there is nothing to switch. */
	public void setDropShadowEnabled(boolean enabled) {
	}

	public void setOnDrawerStateChangeListener(OnDrawerStateChangeListener l) {
		listener = l;
	}

	public void openMenu() {
		moveTo(menuSize);
		setState(STATE_OPEN);
	}

	public void closeMenu() {
		moveTo(0);
		setState(STATE_CLOSED);
	}

	private void moveTo(int newOffset) {
		offset = Math.max(0, Math.min(menuSize, newOffset));
		if (listener != null) {
			listener.onDrawerSlide(menuSize == 0 ? 0f : (float) offset / menuSize, offset);
		}
		requestLayout();
	}

	private void setState(int newState) {
		if (newState != state) {
			int old = state;
			state = newState;
			if (listener != null) {
				listener.onDrawerStateChange(old, newState);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		if (menuView != null) {
			menuView.measure(exactWidth, MeasureSpec.makeMeasureSpec(menuSize, MeasureSpec.EXACTLY));
		}
		if (contentView != null) {
			// A fixed height is kept; otherwise the content fills what the menu leaves below it.
			int h = contentView.getLayoutParams().height;
			if (h <= 0) {
				h = Math.max(0, height - offset);
			}
			contentView.measure(exactWidth, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		if (menuView != null) {
			menuView.layout(0, offset - menuSize, width, offset);
		}
		if (contentView != null) {
			contentView.layout(0, offset, width, offset + contentView.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!track(ev) && ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveTo(downOffset + (int) (ev.getY() - downY));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (offset * 2 >= menuSize) {
				openMenu();
			} else {
				closeMenu();
			}
			break;
		}
		return true;
	}

	/**
	 * Follows a gesture and returns true once it has become a drag of the drawer.
	 */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			downOffset = offset;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			if (!dragging && Math.abs(dy) > touchSlop && downY - downOffset < touchBezelSize) {
				// Down opens a menu that is not fully out, unless the content under the finger
				// can still scroll up itself; up closes a menu that is out.
				boolean open = dy > 0 && offset < menuSize
						&& !canScrollUp(contentView, ev.getX(), downY - offset);
				boolean close = dy < 0 && offset > 0;
				dragging = open || close;
			}
			break;
		}
		return dragging;
	}

	private static boolean canScrollUp(View v, float x, float y) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v.canScrollVertically(-1)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
						&& y < child.getBottom()
						&& canScrollUp(child, x - child.getLeft() + child.getScrollX(),
								y - child.getTop() + child.getScrollY())) {
					return true;
				}
			}
		}
		return false;
	}
}
