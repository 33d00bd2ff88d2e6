package com.next.flex.bizhi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in Robolectric as a phone's `am start` would. It starts the manifest's
 * launcher activity, or the one named by -Dstart.activity, keeps the main looper running, follows
 * each activity and service the app starts, and prints each screen's activity and visible texts.
 * -Dstart.actions (comma separated: wait:N, tap:ID-OR-TEXT, item:N, swipe:PAGE, back) acts as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private String lastScreen = "", lastToast = null;

	@Test
	public void start() throws Exception {
		System.out.println("wallpaper server on 127.0.0.1:" + AppServer.start());
		// Frames come only as the clock runs, so endless animations (the lock screen's arrow) don't hold the looper.
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		String name = System.getProperty("start.activity", "");
		Intent intent;
		if (name.isEmpty()) {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		} else {
			intent = new Intent(Intent.ACTION_MAIN);
			for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				if (info.name.equals(name) || info.name.endsWith("." + name)) {
					intent.setClassName(app, info.name);
				}
			}
		}
		open(intent);
		run(6);
		for (String action : System.getProperty("start.actions", "").split(",")) {
			act(action.trim());
		}
	}

	private void act(String action) throws Exception {
		if (action.isEmpty()) {
			return;
		}
		System.out.println("> " + action);
		String arg = action.substring(action.indexOf(':') + 1);
		Activity top = top();
		if (action.startsWith("wait:")) {
			run(Integer.parseInt(arg));
			return;
		} else if (action.equals("back")) {
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (action.startsWith("item:")) {
			AdapterView<?> list = find(top.getWindow().getDecorView(), AdapterView.class, null);
			if (list == null) {
				System.out.println("no list shown");
				return;
			}
			int position = Integer.parseInt(arg);
			View cell = list.getChildAt(position - list.getFirstVisiblePosition());
			View clickable = clickable(cell);
			if (clickable != null) {
				clickable.performClick();
			} else {
				list.performItemClick(cell, position, position);
			}
		} else if (action.startsWith("swipe:")) {
			find(top.getWindow().getDecorView(), android.support.v4.view.ViewPager.class, null).setCurrentItem(Integer.parseInt(arg), false);
		} else if (action.startsWith("tap:")) {
			View view = find(top.getWindow().getDecorView(), View.class, arg);
			if (view == null) {
				System.out.println("no view shown with that id or text");
				return;
			}
			// A finger's touch at the view's centre, as a user taps.
			int[] at = new int[2];
			view.getLocationInWindow(at);
			float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
			long now = android.os.SystemClock.uptimeMillis();
			top.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
			top.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		}
		run(3);
	}

	/** The first shown view of the type whose id name or text is the given name (any, if null). */
	@SuppressWarnings("unchecked")
	private <T> T find(View view, Class<T> type, String name) {
		if (shown(view) && type.isInstance(view) && (name == null || name.equals(idName(view))
				|| view instanceof TextView && name.equals(((TextView) view).getText().toString()))) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private boolean shown(View view) {
		return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
	}

	private View clickable(View view) {
		if (view.hasOnClickListeners()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = clickable(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String idName(View view) {
		try {
			return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private void run(int seconds) throws Exception {
		for (int tick = 0; tick < seconds * 10; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				String cls = next.getComponent().getClassName();
				if (!services.containsKey(cls)) {
					System.out.println("service started: " + cls);
					services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), next).create().get());
				}
				services.get(cls).onStartCommand(next, 0, 1);
			}
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				open(next);
			}
			print();
		}
	}

	private void open(Intent intent) throws Exception {
		if (intent.getComponent() == null) {
			System.out.println("intent sent: " + intent);
			return;
		}
		if (top() != null) {
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
	}

	private Activity top() {
		while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).restart().resume();
			}
		}
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void print() {
		Activity top = top();
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("toast: " + toast);
			lastToast = toast;
		}
		StringBuilder screen = new StringBuilder(top == null ? "(no activity: the app has exited)" : "screen " + top.getClass().getName() + "\n");
		if (top != null) {
			// Draws a frame, as a phone would, so that scrolling views such as the pagers move on.
			top.getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
			texts(top.getWindow().getDecorView(), screen);
		}
		if (!screen.toString().equals(lastScreen)) {
			lastScreen = screen.toString();
			System.out.println(lastScreen);
		}
	}

	private void texts(View view, StringBuilder out) {
		if (!shown(view)) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(idName(view) == null ? "" : idName(view) + ": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			out.append("  ").append(idName(view)).append(": ").append(((AdapterView<?>) view).getAdapter().getCount()).append(" items\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
