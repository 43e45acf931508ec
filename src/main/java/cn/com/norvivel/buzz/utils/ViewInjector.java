/*
 * Uses reflection to bind each field declared by the Activity's own class to the view whose R.id
 * entry has the same name as the field. It runs findViewById, so it only binds views once the
 * Activity's layout is in place.
 */
package cn.com.norvivel.buzz.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import cn.com.norvivel.buzz.R;

import java.lang.reflect.Field;

/**
 * 自动对使用ＩＤ声明的成员变量进行引用绑定
 */
public class ViewInjector {
	public static final String TAG = "ViewInjector";
	
	/**
	 * 对Activity中通过ID定义的成员变量进行绑定
	 * @param activity
	 */
	public static void injectViews(Activity activity) {
		// Only fields declared by the concrete Activity class are scanned, not fields of its
		// superclasses.
		Field[] fields = activity.getClass().getDeclaredFields();
		int id;
		View view;
		for (Field field : fields) {
			// Reset on each pass so that a failed lookup skips this field instead of reusing the
			// previous field's id.
			id = -1;

			try {
				// For example, a field named titleView binds to R.id.titleView.
				Field idField = R.id.class.getField(field.getName());
				if (idField != null) {
					id = idField.getInt(null);
				}
			} catch (NoSuchFieldException e) {
				// 没有同名的ID，跳过该成员变量
			} catch (IllegalAccessException e) {
				// 无法读取ID，跳过该成员变量
			} catch (IllegalArgumentException e) {
				// 无法读取ID，跳过该成员变量
			}

			if (id < 0) {
				continue;
			}

			try {
				view = activity.findViewById(id);
				// When no view has that id, the field keeps its current value.
				if (view != null) {
					if (field.isAccessible()) {
						field.set(activity, view);
					} else {
						// Private fields must be made accessible before set; afterwards the flag
						// goes back to false.
						field.setAccessible(true);
						field.set(activity, view);
						field.setAccessible(false);
					}
				}
			} catch (IllegalAccessException e) {
				Log.e(TAG, activity.getClass().getName() + ": id field " + field.getName() + " cannot access", e);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, activity.getClass().getName() + ": id field " + field.getName() + " set value argument error", e);
			}
		}
	}
}
