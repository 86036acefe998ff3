/*
 * Turns the first two children of this LinearLayout, once inflated, into a pull-down top menu and
 * the content below it using MenuDrawer. The menu uses the top_panel_height size and starts open;
 * when the drawer opens, the content height becomes the space left under the menu, and when it
 * closes the content goes back to full height. The drawer and the touch-bezel size are static, so
 * closeTopMenu acts on the last inflated instance, and the bezel is computed from the screen
 * height in the attribute-taking constructors.
 */
package com.mo8.autoboot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mo8.autoboot.R;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class PushLinearLayout extends LinearLayout {
	
	public PushLinearLayout(Context context) {
		// This constructor does not set touchBezelSize, so it keeps the value from an earlier
		// instance or 0.
		super(context);
	}
	private static MenuDrawer menuDrawer;
	private static int touchBezelSize;
	public PushLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
		int height = window.getDefaultDisplay().getHeight();
		// Bezel of two-thirds of the display height, e.g. a height of 1920 px gives 1280 px.
		touchBezelSize=(int)(height/1.5f);
		
	}
	public PushLinearLayout(Context context, AttributeSet attrs, int defSytle) {
		super(context, attrs);
		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
		int height = window.getDefaultDisplay().getHeight();
		touchBezelSize=(int)(height/1.5f);
	}
	
	
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Layout order matters: child 0 becomes the menu and child 1 the content, so at least two
		// children are needed.
		final View topView = getChildAt(0);
		final View contentView = getChildAt(1);
		final int menuHeight= getResources().getDimensionPixelSize(R.dimen.top_panel_height);
		 menuDrawer = MenuDrawer.attach(this,Position.TOP);
		menuDrawer.setTouchMode(1);
		menuDrawer.setDropShadowEnabled(false);
		menuDrawer.setMenuSize(menuHeight);
		// The drawer begins in the open state with the menu visible.
		menuDrawer.openMenu();
		menuDrawer.setMenuView(topView);
		menuDrawer.setContentView(contentView);
		
		menuDrawer.setTouchBezelSize(touchBezelSize);
		
		menuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
			
			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				if(newState == MenuDrawer.STATE_CLOSED){
					ViewGroup.LayoutParams params = contentView.getLayoutParams();
					params.height=ViewGroup.LayoutParams.MATCH_PARENT;
					contentView.setLayoutParams(params);
				}else if(newState == MenuDrawer.STATE_OPEN){
					// Example: a drawer measured 1000 px high with a 200 px menu leaves the
					// content 800 px high.
					int h = menuDrawer.getMeasuredHeight(); 
					ViewGroup.LayoutParams params = contentView.getLayoutParams();
					params.height = h - menuHeight;
					contentView.setLayoutParams(params);
				}
			}
			
			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {
				
			}
		});
	}
	/**
	 * Has no effect before any instance has been inflated.
	 */
	public static void closeTopMenu(){
		if(menuDrawer!=null){
			menuDrawer.closeMenu();
		}
	}
}
