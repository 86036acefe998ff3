/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * puts views into the @ViewInject fields of an activity or a holder, and makes the methods
 * annotated with view/annotation/event the views' listeners. Ids the layout does not hold are
 * skipped.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

	/** Sets the @ContentView layout, then injects the activity's views and listeners. */
	public static void inject(Activity activity) {
		activity.setContentView(activity.getClass().getAnnotation(ContentView.class).value());
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(final Object holder, View root) {
		for (Field field : holder.getClass().getDeclaredFields()) {
			ViewInject viewInject = field.getAnnotation(ViewInject.class);
			View view = viewInject == null ? null : root.findViewById(viewInject.value());
			if (view != null) {
				try {
					field.setAccessible(true);
					field.set(holder, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		for (final Method m : holder.getClass().getDeclaredMethods()) {
			m.setAccessible(true);
			OnClick onClick = m.getAnnotation(OnClick.class);
			if (onClick != null) {
				for (View view : views(root, onClick.value())) {
					view.setOnClickListener(v -> call(holder, m, v));
				}
			}
			OnItemLongClick onItemLongClick = m.getAnnotation(OnItemLongClick.class);
			if (onItemLongClick != null) {
				for (View view : views(root, onItemLongClick.value())) {
					((AdapterView<?>) view).setOnItemLongClickListener(
							(parent, v, position, id) -> Boolean.TRUE.equals(call(holder, m, parent, v, position, id)));
				}
			}
			OnFocusChange onFocusChange = m.getAnnotation(OnFocusChange.class);
			if (onFocusChange != null) {
				for (View view : views(root, onFocusChange.value())) {
					view.setOnFocusChangeListener((v, hasFocus) -> call(holder, m, v, hasFocus));
				}
			}
			OnCompoundButtonCheckedChange onChecked = m.getAnnotation(OnCompoundButtonCheckedChange.class);
			if (onChecked != null) {
				for (View view : views(root, onChecked.value())) {
					((CompoundButton) view).setOnCheckedChangeListener((button, isChecked) -> call(holder, m, button, isChecked));
				}
			}
		}
	}

	private static List<View> views(View root, int[] ids) {
		List<View> views = new ArrayList<View>();
		for (int id : ids) {
			View view = root.findViewById(id);
			if (view != null) {
				views.add(view);
			}
		}
		return views;
	}

	/** Calls the annotated method with the listener's arguments; its failures are thrown on, wrapped. */
	private static Object call(Object holder, Method m, Object... args) {
		try {
			return m.invoke(holder, args);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
