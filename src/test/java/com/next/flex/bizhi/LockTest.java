/*
 * Tests the lock screen LockTwo. BizhiService is started with a lock action and fills
 * Constants.imageslocklist, and a screen-off broadcast then starts LockTwo. Once open, LockTwo
 * must show its pictures, clock and date, reveal its tools on a tap, run the plug and share tools,
 * and unlock on a long enough pull of the curtain. A second test walks the rule that picks
 * LockTwo's pictures: the online list, then the stored rows of the lock key when offline, then the
 * bundled images. The Choreographer is paused so animation frames come only as the test moves the
 * clock, and tearDown closes every activity opened through SettingsTest.open.
 */
package com.next.flex.bizhi;

import static com.next.flex.bizhi.SettingsTest.open;
import static com.next.flex.bizhi.SettingsTest.pic;
import static com.next.flex.bizhi.LaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.next.flex.bizhi.activity.setting.Lock;
import com.next.flex.bizhi.data.LockNewPic;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.lock.LockTwo;
import com.next.flex.bizhi.service.BizhiService;
import com.next.flex.bizhi.utils.Constants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Each test opens activities through SettingsTest.open and relies on tearDown's closeAll to close
 * them before the next test.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The service and LockTwo fetch their lists from AppServer; both 200-entry assertions
		// depend on its answers.
		AppServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// A fresh empty list, so the wait for 200 entries counts only what this test's service
		// loads.
		Constants.imageslocklist = new ArrayList<NewPic>();
		// LockTwo's arrow animation never ends: frames come only as the clock moves
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void tearDown() {
		SettingsTest.closeAll();
	}

	/** With the lock on, the screen going off starts LockTwo: pictures, clock, date, tools, curtain. */
	@Test
	public void lockScreen() throws Exception {
		// The preference is written before the service starts, so the service reads this value at
		// creation.
		prefs.edit().putBoolean("lock", false).commit();
		Intent start = new Intent(app, BizhiService.class).setAction("com.android.lock.start.unlock");
		// create() and then startCommand with flags 0 and start id 1 hand the intent's action to
		// the service.
		Robolectric.buildService(BizhiService.class, start).create().startCommand(0, 1);
		// The list is loaded on a worker thread, so the test waits for it before sending the
		// screen-off broadcast.
		waitFor(() -> Constants.imageslocklist.size() == 200);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The receiver runs on the main looper, so the looper is idled before the started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LockTwo.class.getName(), started.getComponent().getClassName());

		final LockTwo lock = open(LockTwo.class, started);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewPager pager = (ViewPager) lock.findViewById(R.id.viewPager);
		assertEquals(200, pager.getAdapter().getCount());
		// The first picture shown is 1794, the first entry of the lock list.
		assertEquals("http://img.wallpaper.example/pic/1794.png", lock.GetImageURL(pager.getCurrentItem()));
		String time = ((TextView) lock.findViewById(R.id.curd_time)).getText().toString();
		long now = System.currentTimeMillis();
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		// The clock text can be read just before a minute turns, so either the current minute or
		// the previous one is accepted.
		assertTrue(time, time.equals(hm.format(new Date(now))) || time.equals(hm.format(new Date(now - 60000))));
		// Full date with weekday in the China locale's format.
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日 EEEE", Locale.CHINA).format(new Date(now)),
				((TextView) lock.findViewById(R.id.curd_date)).getText().toString());

		// A down and an up at the same point form a tap; the 500 ms idle lets the tap's handling
		// finish before the tools are checked.
		touch(pager, MotionEvent.ACTION_DOWN, 100);
		touch(pager, MotionEvent.ACTION_UP, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View tools = lock.findViewById(R.id.bizhi_todo_container);
		assertEquals(View.VISIBLE, tools.getVisibility());
		click(lock, R.string.lock_plug);
		assertEquals(Lock.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Deleting the file first means a non-empty temp.jpg proves this share wrote it.
		final File shared = new File(AppApplication.SD_PATH + "/bizhi/temp.jpg");
		shared.delete();
		click(lock, R.string.pngvideo_share);
		waitFor(() -> shared.length() > 0);

		// the curtain follows a pull down, as the arrow shows: a short one springs back, a long one unlocks
		View curtain = lock.findViewById(R.id.slider_layout);
		int h = curtain.getHeight();
		// A quarter-height pull springs back to scroll 0 and leaves LockTwo open; a half-height
		// pull finishes it.
		pull(curtain, h / 4);
		assertEquals(0, curtain.getScrollY());
		assertFalse(lock.isFinishing());
		pull(curtain, h / 2);
		assertTrue(lock.isFinishing());
		// destroyed, it stops its clock
		Thread clock = getField(lock, "timeThread");
		SettingsTest.closeAll();
		clock.join(3000);
		assertFalse(clock.isAlive());
	}

	/** LockTwo's pictures: the online list, else (offline) the stored rows of the lock key, else the bundled images; online with no list it fetches the key. */
	@Test
	public void pictureSourceRule() throws Exception {
		// Three online pictures, with locksrc naming the third, so LockTwo opens 3 pages at index
		// 2.
		for (int i = 1; i <= 3; i++) {
			Constants.imageslocklist.add(pic("http://img.wallpaper.example/pic/" + i + ".png"));
		}
		prefs.edit().putString("locksrc", "http://img.wallpaper.example/pic/3.png").commit();
		LockTwo lock = openLock();
		assertPictures(lock, 3, 2, "http://img.wallpaper.example/pic/3.png");

		// No online list and lock key "2": LockTwo fetches that key itself and opens at index 0 on
		// 1795.
		Constants.imageslocklist = new ArrayList<NewPic>();
		// clear() also drops locksrc, so the chosen index falls back to 0.
		prefs.edit().clear().putString("lock_key", "2").commit();
		final LockTwo fetched = openLock();
		waitFor(() -> pager(fetched).getAdapter().getCount() == 200);
		assertPictures(fetched, 200, 0, "http://img.wallpaper.example/pic/1795.png");

		// Offline from here on, so the next two cases cannot fetch anything.
		SettingsTest.offline(app);
		prefs.edit().clear().putString("lock_key", "4").commit();
		FinalDb db = FinalDb.create(app);
		// Two stored rows for key "4", which LockTwo must read back in order, starting with 41.
		for (int i = 1; i <= 2; i++) {
			LockNewPic row = new LockNewPic();
			row.setKey("4");
			row.setSrc("http://img.wallpaper.example/pic/" + (40 + i) + ".png");
			db.save(row);
		}
		assertPictures(openLock(), 2, 0, "http://img.wallpaper.example/pic/41.png");

		// Key "6" has no stored rows, so the three bundled images are used, starting with
		// bizhi1.jpg.
		prefs.edit().clear().putString("lock_key", "6").commit();
		assertPictures(openLock(), 3, 0, "assets://image/bizhi1.jpg");
	}

	private static LockTwo openLock() {
		// A null intent opens LockTwo as the service's launch does, with nothing in its extras.
		return open(LockTwo.class, null);
	}

	private static ViewPager pager(LockTwo lock) {
		return (ViewPager) lock.findViewById(R.id.viewPager);
	}

	private static void assertPictures(LockTwo lock, int count, int current, String src) {
		assertEquals(count, pager(lock).getAdapter().getCount());
		assertEquals(current, pager(lock).getCurrentItem());
		assertEquals(src, lock.GetImageURL(current));
	}

	private static void click(LockTwo lock, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches only the tools container by its visible label; get(0) throws if no view carries
		// that text.
		lock.findViewById(R.id.bizhi_todo_container).findViewsWithText(found, lock.getString(text), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** A finger's pull down by dy from the curtain's top part; the content follows it until the finger lifts. */
	private static void pull(View curtain, int dy) {
		// The finger goes down a tenth of the height below the top, inside the curtain's top part.
		int y = curtain.getHeight() / 10;
		touch(curtain, MotionEvent.ACTION_DOWN, y);
		// Two moves, halfway and then the full distance; the content must follow with a scroll of
		// -dy, the negative sign meaning it moved down.
		touch(curtain, MotionEvent.ACTION_MOVE, y + dy / 2);
		touch(curtain, MotionEvent.ACTION_MOVE, y + dy);
		assertEquals(-dy, curtain.getScrollY());
		touch(curtain, MotionEvent.ACTION_UP, y + dy);
		// Idling after the finger lifts lets the spring-back or the unlock run before the caller
		// checks it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void touch(View view, int action, int y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, x is fixed at 100 and the meta state is 0; recycle
		// returns the event to the pool after dispatch.
		MotionEvent e = MotionEvent.obtain(t, t, action, 100, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
