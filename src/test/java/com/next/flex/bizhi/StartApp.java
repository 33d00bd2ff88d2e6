/*
 * Drives the app under Robolectric with the choreographer paused, so app time moves only as run
 * and idle advance the main looper's clock. start fills the photo provider's rows, opens the first
 * activity and hands each action to act. act finds views by id name or text across the front
 * activity's windows, and turns taps and drags into touch events through touch and send. run sets
 * the pace: in 100 ms ticks it advances the looper, starts each service the app asked for, opens
 * each activity it started and prints whatever changed. The activity stack is a list of
 * controllers whose last entry is in front; open pushes onto it and top pops finished entries, so
 * every read of the front activity goes through top.
 */
package com.next.flex.bizhi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in Robolectric as a phone's `am start` would. It starts the manifest's
 * launcher activity, or the one named by -Dstart.activity, keeps the main looper running, follows
 * each activity and service the app starts, and prints each screen's activity and visible texts.
 * -Dstart.actions (comma separated: wait:N, tap:ID-OR-TEXT, tap (the screen's centre), doubletap,
 * drag:[ID-OR-TEXT:]DX:DY (dp), item:N, swipe:PAGE, back, shake, broadcast:ACTION, launch, shortcut)
 * acts as a user or the phone would. -Dstart.photos=DIR gives the phone camera photos: the pictures
 * in DIR. The screen is a common phone's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of the opened activities, oldest first. An entry stays on the list, stopped,
	 * under a newer one until top finds that newer one finishing.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * One instance per service class, created the first time the class is started; later starts of
	 * the same class reuse it.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	/**
	 * The last screen text and toast printed, kept so that print writes only changes.
	 */
	private String lastScreen = "", lastToast = null;
	/**
	 * Compared by reference, so any new bitmap object counts as a new wallpaper.
	 */
	private Bitmap lastWallpaper = null;
	/**
	 * The sign flips on each shake: starting from 30, readings go -30, 30, -30 and so on, on all
	 * three axes.
	 */
	private static float shakeTo = 30;

	@Test
	public void start() throws Exception {
		System.out.println("wallpaper server on 127.0.0.1:" + AppServer.start());
		// Frames come only as the clock runs, so endless animations (the lock screen's arrow) don't hold the looper.
		ShadowChoreographer.setPaused(true);
		// photos is null when DIR is not a readable directory, and then no photo provider is set
		// up at all.
		File[] photos = new File(System.getProperty("start.photos", "")).listFiles((dir, file) -> file.matches("(?i).*\\.(jpe?g|png|gif|bmp|webp)"));
		if (photos != null) {
			// Newest first, so id 1 is the latest photo: three files modified at t3 > t2 > t1 get
			// ids 1, 2 and 3 in that order.
			Arrays.sort(photos, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			for (int i = 0; i < photos.length; i++) {
				// Date added is in seconds, from lastModified's milliseconds; the four values must
				// stay in the column order the app's query asks Photos for.
				Photos.rows.add(new Object[] { i + 1, photos[i].getAbsolutePath(), photos[i].lastModified() / 1000, "Camera" });
			}
			Robolectric.setupContentProvider(Photos.class, "media");
		}
		String name = System.getProperty("start.activity", "");
		Intent intent;
		if (name.isEmpty()) {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		} else {
			intent = new Intent(Intent.ACTION_MAIN);
			// The last activity whose full name equals the given name or ends with a dot plus it
			// wins, so MainActivity matches a.b.MainActivity. If none matches, the intent has no
			// component and open only prints it.
			for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				if (info.name.equals(name) || info.name.endsWith("." + name)) {
					intent.setClassName(app, info.name);
				}
			}
		}
		open(intent);
		// Six seconds of ticks let the first screen settle and print before any action runs.
		run(6);
		// With the property unset, the split gives one empty action, which act skips.
		for (String action : System.getProperty("start.actions", "").split(",")) {
			act(action.trim());
		}
	}

	/** The phone shaken: a phone moves back and forth, so each reading is the opposite of the last. */
	static void shake(Application app) {
		shakeTo = -shakeTo;
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { shakeTo, shakeTo, shakeTo }).build());
	}

	/** The phone's MediaStore, a stand-in: answers the app's image query (id, path, date added, bucket) with its rows. */
	public static class Photos extends ContentProvider {
		/**
		 * Filled by start before the provider is set up; static because Robolectric makes the
		 * Photos instance itself.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Every row, newest first, whatever the uri, selection, args or order ask.
		 * MatrixCursor.addRow throws IllegalArgumentException unless a row has as many values as
		 * the projection has columns, so the query must name exactly four columns, in id, path,
		 * date, bucket order.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: insert gives no uri, and delete and update report 0 rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Performs one action on the front activity, then runs one second so its effects print. wait
	 * skips that extra second, and an action that finds nothing to act on prints why and returns
	 * at once.
	 */
	private void act(String action) throws Exception {
		if (action.isEmpty()) {
			return;
		}
		System.out.println("> " + action);
		// Everything after the first colon, or the whole action when it has none: tap:OK gives OK,
		// drag:title:0:-200 gives title:0:-200.
		String arg = action.substring(action.indexOf(':') + 1);
		// Null once every activity has finished; launch is the action for that state.
		Activity top = top();
		if (action.startsWith("wait:")) {
			run(Integer.parseInt(arg));
			return;
		} else if (action.equals("back")) {
			// A press and then a release, as a hardware key sends them; the activity's back
			// handling runs on the release.
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (action.startsWith("item:")) {
			AdapterView<?> list = find(top, AdapterView.class, null);
			int item = Integer.parseInt(arg);
			if (list == null || item >= list.getCount()) {
				System.out.println(list == null ? "no list shown" : "the list has no entry " + item);
				return;
			}
			// Entries before the first child or after the last visible one have no view to touch
			// until the list scrolls to them.
			if (item < first(list) || item > list.getLastVisiblePosition()) {
				// as a user would: drags by half the list's height until the entry shows
				for (int i = 0; i < 1000 && (item < first(list) || item > list.getLastVisiblePosition()); i++) {
					// A positive dy drags down, which brings earlier entries into view. The cap of
					// 1000 rounds ends the loop if the list stops moving. For a list 1200 px high,
					// each drag is 600 px, made in 12 moves.
					touch(top, list, 0, (item < first(list) ? 1 : -1) * list.getHeight() / 2f);
				}
				System.out.println("scrolled the list to entry " + item);
				run(1);
			}
			// The child index counts from the first child: with first 4 and item 6, child 2 is
			// touched.
			touch(top, list.getChildAt(item - first(list)), 0, 0);
		} else if (action.equals("launch")) {
			if (top != null) {
				System.out.println("the app is already in front");
				return;
			}
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		} else if (action.equals("shortcut")) {
			Intent shortcut = null;
			// The last install-shortcut broadcast the app sent wins; its EXTRA_SHORTCUT_INTENT is
			// what the home screen icon would open.
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
					shortcut = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				}
			}
			if (shortcut == null) {
				System.out.println("the app asked for no shortcut");
				return;
			}
			open(shortcut);
		} else if (action.startsWith("broadcast:")) {
			app.sendBroadcast(new Intent(arg));
		} else if (action.equals("shake")) {
			shake(app);
		} else if (action.startsWith("swipe:")) {
			// With smoothScroll false, the pager jumps straight to the page, given as a zero-based
			// index.
			find(top, ViewPager.class, null).setCurrentItem(Integer.parseInt(arg), false);
		} else if (action.equals("doubletap")) {
			// Each tap takes 120 ms of looper time, 60 ms before the lift and 60 ms after it, so
			// the second finger goes down 160 ms after the first lifts. That is within
			// ViewConfiguration's 300 ms double-tap timeout.
			touch(top, top.getWindow().getDecorView(), 0, 0);
			idle(100);
			touch(top, top.getWindow().getDecorView(), 0, 0);
		} else if (action.startsWith("tap") || action.startsWith("drag:")) {
			// tap[:ID-OR-TEXT] or drag:[ID-OR-TEXT:]DX:DY, whose last two parts are the way
			boolean drag = action.startsWith("drag:");
			// For drag:title:0:-200, arg is title:0:-200, so dy is 7 and dx is 5, giving name
			// title, DX 0 and DY -200. For drag:0:-200, dx is -1, so name is null and the whole
			// window is dragged.
			int dy = drag ? arg.lastIndexOf(':') : -1, dx = drag ? arg.lastIndexOf(':', dy - 1) : -1;
			String name = drag ? (dx < 0 ? null : arg.substring(0, dx)) : (action.equals("tap") ? null : arg);
			View view = name == null ? top.getWindow().getDecorView() : find(top, View.class, name);
			if (view == null) {
				System.out.println("no view shown with that id or text");
				return;
			}
			// Converts dp to pixels. On this xxhdpi screen the density is 3, so drag:0:-200 moves
			// the finger 600 px up.
			float density = app.getResources().getDisplayMetrics().density;
			touch(top, view, drag ? Float.parseFloat(arg.substring(dx + 1, dy)) * density : 0,
					drag ? Float.parseFloat(arg.substring(dy + 1)) * density : 0);
		}
		// One second of ticks lets the action's effects run and print.
		run(1);
	}

	/** The position of the list's first child (the grid's getFirstVisiblePosition leaves its headers out). */
	private static int first(AdapterView<?> list) {
		// With last visible position 11 and 8 children, the first child is entry 4.
		return list.getLastVisiblePosition() - list.getChildCount() + 1;
	}

	/** The top activity's windows, its own and its dialogs' and pop-ups', topmost last. */
	private List<View> windows(Activity top) {
		List<View> windows = new ArrayList<View>();
		// WindowManagerGlobal keeps each added root view in its private mViews list in the order
		// the windows were added, so the topmost is last. Windows of activities below the front
		// one are filtered out here.
		for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
			Context context = root.getContext();
			// A dialog's or pop-up's context often wraps the activity, for example in a theme
			// wrapper. Unwrapping until the activity, or a context that wraps nothing, shows whose
			// window this is.
			while (context != top && context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			// The decor view check keeps the activity's own window even when its context does not
			// unwrap to the activity.
			if (context == top || root == top.getWindow().getDecorView()) {
				windows.add(root);
			}
		}
		return windows;
	}

	/** The first shown view, in the topmost window that has one, of the type whose id name or text is the given name (any, if null). */
	private <T> T find(Activity top, Class<T> type, String name) {
		List<View> windows = windows(top);
		// Topmost window first, so a dialog's view is found before a view with the same name
		// behind the dialog.
		for (int i = windows.size() - 1; i >= 0; i--) {
			T found = find(windows.get(i), type, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T> T find(View view, Class<T> type, String name) {
		// Depth first, a view before its children. A name matches the id's entry name or the whole
		// text exactly, so tap:OK finds a button reading OK but not one reading OK!.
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
		// isShown needs the view and every ancestor to be visible. getGlobalVisibleRect is false
		// when no part of the view lies on screen, which rules out list rows scrolled away.
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	/**
	 * A finger on the centre of the view's shown part: a tap, or (dx, dy not both 0) a drag by that many
	 * pixels, moving a few pixels every 10 ms, that stops before the finger lifts.
	 */
	private void touch(Activity top, View view, float dx, float dy) {
		Rect shown = new Rect();
		// The rect is in the coordinates of the window's root view, which send relies on. Its
		// centre is the centre of the visible part, so a half-hidden view is touched where it
		// shows.
		view.getGlobalVisibleRect(shown);
		float x = shown.exactCenterX(), y = shown.exactCenterY();
		// One move per 50 px of the longer axis: a drag of (0, -600) makes 12 moves of 50 px each,
		// 10 ms apart, and a tap makes none.
		int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 50);
		// Every event of the gesture carries this down time, which is how the view system ties the
		// events into one gesture.
		long down = SystemClock.uptimeMillis();
		send(top, view, down, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= steps; i++) {
			idle(10);
			send(top, view, down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
		}
		// a drag rests before the finger lifts, so that it does not fling
		idle(steps > 0 ? 150 : 60);
		send(top, view, down, MotionEvent.ACTION_UP, x + dx, y + dy);
		// Lets the click or tap handling that follows a lift run before the next action.
		idle(60);
	}

	/** One touch event, now, to the window that shows the view: the activity's own, or a dialog's or pop-up's. */
	private static void send(Activity top, View view, long down, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		// A touch on the activity's own window goes through the activity, so its dispatch and
		// onUserInteraction run. A dialog's or pop-up's root gets the event directly, in its own
		// window coordinates.
		if (view.getRootView() == top.getWindow().getDecorView()) {
			top.dispatchTouchEvent(event);
		} else {
			view.getRootView().dispatchTouchEvent(event);
		}
	}

	private static void idle(long millis) {
		// Advances only the main looper's clock and runs what falls due, with no real sleep,
		// unlike run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String idName(View view) {
		try {
			// An id of 0 or below has no name. An id that is not a resource, such as one generated
			// at runtime, makes getResourceEntryName throw Resources.NotFoundException, so it also
			// gives null.
			return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private void run(int seconds) throws Exception {
		// Ten 100 ms ticks per second, so run(6) is 60 ticks.
		for (int tick = 0; tick < seconds * 10; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Real time, so other threads, such as network requests, can post their results to the
			// main looper before the next tick.
			Thread.sleep(100);
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				String cls = next.getComponent().getClassName();
				if (!services.containsKey(cls)) {
					System.out.println("service started: " + cls);
					// The service is created once per class, so its onCreate runs only on the
					// first start of that class.
					services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), next).create().get());
				}
				// Every start reaches onStartCommand, always with flags 0 and start id 1.
				services.get(cls).onStartCommand(next, 0, 1);
			}
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				// Each activity opened stops the one before it, so if several start in one tick,
				// the last is in front.
				open(next);
			}
			print();
		}
	}

	private void open(Intent intent) throws Exception {
		// An intent without a component, such as an implicit view or share, starts nothing here
		// and is only printed.
		if (intent.getComponent() == null) {
			System.out.println("intent sent: " + intent);
			return;
		}
		if (top() != null) {
			// The front activity is paused and stopped but kept on the stack, so that top can
			// restart it when the new one finishes.
			stack.get(stack.size() - 1).pause().stop();
		}
		// setup takes the new activity through create, start and resume until it is visible, with
		// this intent as its getIntent.
		stack.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
	}

	private Activity top() {
		// Pops every finishing activity from the front down, destroying each one and restarting
		// and resuming the activity beneath.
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
		// ShadowToast gives only the latest toast's text, so the same text shown twice in a row
		// prints once.
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("toast: " + toast);
			lastToast = toast;
		}
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		if (wallpaper != lastWallpaper) {
			System.out.println("wallpaper set: " + wallpaper.getWidth() + "x" + wallpaper.getHeight());
			lastWallpaper = wallpaper;
		}
		StringBuilder screen = new StringBuilder(top == null ? "(no activity: the app has exited)" : "screen " + top.getClass().getName() + "\n");
		if (top != null) {
			// Draws a frame, as a phone would, so that scrolling views such as the pagers move on.
			for (View window : windows(top)) {
				// A 1x1 bitmap is enough: the draw pass runs computeScroll and onDraw, which step
				// scroll animations forward, and nothing needs to be seen.
				window.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
				texts(window, screen);
			}
		}
		// Ticks come ten times a second, so the screen prints only when its text differs from the
		// last one printed.
		if (!screen.toString().equals(lastScreen)) {
			lastScreen = screen.toString();
			System.out.println(lastScreen);
		}
	}

	private void texts(View view, StringBuilder out) {
		// A hidden view's whole subtree is skipped.
		if (!shown(view)) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// One line per non-empty text, prefixed by its id name when it has one; a checked box
			// or switch gets [checked].
			out.append("  ").append(idName(view) == null ? "" : idName(view) + ": ").append(((TextView) view).getText())
					.append(view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " [checked]\n" : "\n");
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			// An adapter view adds its item count, which includes rows scrolled away. The texts of
			// its visible rows follow as its children.
			out.append("  ").append(idName(view)).append(": ").append(((AdapterView<?>) view).getAdapter().getCount()).append(" items\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
