/*
 * Tests the wallpaper preview PngVideo and the slideshow ImageSlide on three pictures with keys
 * 40, 39 and 38, in that order. The preview tests open PngVideo through open() and drive it with
 * taps, swipes, the tools row and pull-downs, then check files, stored rows, the wallpaper, toasts
 * and started intents. The slideshow tests set Constants.imageslist to the same list and move the
 * paused clock with idle() to time the picture changes. Two clocks run here: tick() runs what is
 * due without moving the looper clock while the image loader's real threads work, and idle() moves
 * that clock. tick, tap, waitForPages and removePictureFolder are also used by MyBizhiTest.
 */
package com.next.flex.bizhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.TextView;

import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.pngviewpage.ImageSlide;
import com.next.flex.bizhi.pngviewpage.PngVideo;
import com.next.flex.bizhi.utils.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** The wallpaper preview (PngVideo) and its slideshow (ImageSlide), on pictures of the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	/**
	 * shadowOf(app) reports started activities and the latest popup window.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keys 40, 39 and 38 in that order, so index 2 is key 38; filled by setUp before each test.
	 */
	private final ArrayList<NewPic> list = new ArrayList<NewPic>();

	@Before
	public void setUp() {
		// The pictures' URLs are answered by AppServer, so it must be running before any page
		// loads.
		AppServer.start();
		// The first launch makes the app's folder on the SD card.
		new File(AppApplication.SD_PATH + "/bizhi").mkdirs();
		for (int n = 40; n > 37; n--) {
			NewPic pic = new NewPic();
			pic.setKey("" + n);
			pic.setSrc("http://img.wallpaper.example/pic/" + n + ".png");
			list.add(pic);
		}
	}

	@Test
	public void previewSwipesDownloadsAndSetsWallpaper() throws Exception {
		// Opened at 0 and swiped to index 2 (key 38); the tools stay hidden until a single tap.
		PngVideo a = open(0);
		swipe(a, 2);
		View tools = a.findViewById(R.id.bizhi_todo_container);
		assertEquals(View.INVISIBLE, tools.getVisibility());
		tap(a, 1);
		assertEquals(View.VISIBLE, tools.getVisibility());

		// Tool 0 downloads: it writes bizhi/38.jpg and stores a type 1 row, while no type 2 row
		// exists yet.
		tool(a, 0).performClick();
		waitToast("下载成功");
		assertTrue(new File(AppApplication.SD_PATH + "/bizhi/38.jpg").length() > 0);
		assertEquals("[38]", keys(1));
		assertEquals("[]", keys(2));

		// Tool 2 sets the wallpaper; the bitmap set must be one the loader cached for picture 2,
		// and a type 2 row is stored.
		tool(a, 2).performClick();
		waitToast("设置成功");
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertTrue(cached(2).contains(wallpaper));
		assertEquals("[38]", keys(2));
	}

	@Test
	public void previewSetsLockWallpaperSharesAndPullsDownToClose() throws Exception {
		PngVideo a = open(1);
		// Tool 3 sets the picture as lock wallpaper. Writing the picture takes real time, so the
		// loop ticks until an intent starts.
		tool(a, 3).performClick();
		Intent chooser = null;
		for (int i = 0; chooser == null; i++) {
			tick(i);
			chooser = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ATTACH_DATA intent for temp.jpg with type image/jpeg, and the file
		// must be non-empty.
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		File temp = new File(AppApplication.SD_PATH + "/bizhi/temp.jpg");
		assertEquals(temp.getPath(), attach.getData().getPath());
		assertEquals("image/jpeg", attach.getType());
		assertTrue(temp.length() > 0);

		temp.delete();
		tool(a, 1).performClick();
		// The share stand-in completes only with the picture written to temp.jpg.
		waitToast("分享成功");

		// All events share down time t, with 20 ms between them; the finger moves from y 20 to
		// 300, but the preview must stay open until the finger lifts.
		long t = SystemClock.uptimeMillis();
		touch(a, t, t, MotionEvent.ACTION_DOWN, 20);
		touch(a, t, t + 20, MotionEvent.ACTION_MOVE, 40);
		touch(a, t, t + 40, MotionEvent.ACTION_MOVE, 300);
		assertFalse(a.isFinishing());
		touch(a, t, t + 60, MotionEvent.ACTION_UP, 300);
		assertTrue(a.isFinishing());
		// The close runs video_close as its exit transition.
		assertEquals(R.anim.video_close, shadowOf(a).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void slideshowPlaysListAtChosenSecondsAndTapEndsIt() throws Exception {
		// The clock moves only as the test lets it (not with the pictures' animations).
		ShadowChoreographer.setPaused(true);
		// The grids set the list the preview shows, which the slideshow plays.
		Constants.imageslist = list;
		// scale 0 (crop), start at index 1 (key 39), 5 seconds per picture.
		Intent intent = new Intent(app, ImageSlide.class).putExtra("scale", 0).putExtra("index", 1).putExtra("time", 5);
		ImageSlide s = Robolectric.buildActivity(ImageSlide.class, intent).setup().get();
		// The content's first child holds two ImageViews: the back one at index 0 and the front
		// one at index 1.
		ViewGroup frame = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		ImageView back = (ImageView) frame.getChildAt(0), front = (ImageView) frame.getChildAt(1);
		for (int i = 0; !shows(front, 1); i++) {
			tick(i);
		}
		Bitmap first = ((BitmapDrawable) front.getDrawable()).getBitmap();
		// scale 0: cropped, as the preview showed it
		assertEquals(ScaleType.CENTER_CROP, front.getScaleType());
		// At 4.9 s the back view is still empty; by 5.1 s the first bitmap has moved to it, so the
		// 5 s period is honored.
		idle(4900);
		assertNull(back.getDrawable());
		idle(200);
		assertSame(first, ((BitmapDrawable) back.getDrawable()).getBitmap());
		// The front view then loads picture 2, the last one in the list.
		for (int i = 0; !shows(front, 2); i++) {
			tick(i);
		}
		// The last picture stays.
		idle(6000);
		assertSame(first, ((BitmapDrawable) back.getDrawable()).getBitmap());
		assertTrue(shows(front, 2));
		tap(s, 1);
		assertTrue(s.isFinishing());
	}

	@Test
	public void slideshowTappedBeforeNextPictureStops() throws Exception {
		ShadowChoreographer.setPaused(true);
		Constants.imageslist = list;
		// No extras, so the slideshow starts at picture 0 with its default timing.
		ImageSlide s = Robolectric.buildActivity(ImageSlide.class, new Intent(app, ImageSlide.class)).setup().get();
		ViewGroup frame = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; !shows((ImageView) frame.getChildAt(1), 0); i++) {
			tick(i);
		}
		tap(s, 1);
		assertTrue(s.isFinishing());
		// past the 3 s of the next picture: it neither moves the shown one back nor loads
		idle(4000);
		// The back view is still empty, so the bitmap was never moved after the tap.
		assertNull(((ImageView) frame.getChildAt(0)).getDrawable());
	}

	/** With no folder to write to, download and set-as-lock report the failure and record nothing. */
	@Test
	public void failedWritesShowFailure() throws Exception {
		PngVideo a = open(0);
		// The folder is removed after the pages loaded, so only the writes fail.
		removePictureFolder();
		tool(a, 0).performClick();
		waitToast("下载失败");
		// A failed download stores no type 1 row, and a failed set-as-lock starts no chooser.
		assertEquals("[]", keys(1));
		tool(a, 3).performClick();
		waitToast("设置失败");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void doubleTapTogglesFitAndCrop() throws Exception {
		PngVideo a = open(0);
		View tools = a.findViewById(R.id.bizhi_todo_container), back = a.findViewById(R.id.iv_back);
		// A single tap shows the back button; a double tap switches to CENTER_INSIDE, hides the
		// tools and keeps the back button.
		tap(a, 1);
		assertEquals(View.VISIBLE, back.getVisibility());
		tap(a, 2);
		assertScale(a, ScaleType.CENTER_INSIDE);
		assertEquals(View.INVISIBLE, tools.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		// Showing the whole picture, a tap toggles the tools and the back button stays.
		tap(a, 1);
		assertEquals(View.VISIBLE, tools.getVisibility());
		tap(a, 1);
		assertEquals(View.INVISIBLE, tools.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		// In fit mode the slideshow gets scale 1, and after the next double tap back to crop it
		// gets 0.
		assertEquals(1, slideshow(a).getIntExtra("scale", -1));
		tap(a, 2);
		assertScale(a, ScaleType.CENTER_CROP);
		assertEquals(View.INVISIBLE, back.getVisibility());
		assertEquals(0, slideshow(a).getIntExtra("scale", -1));
	}

	@Test
	public void slideshowTakesChosenSecondsFromCurrentPicture() throws Exception {
		// After a swipe to 1, starting the slideshow unchanged sends index 1 and the default of 3
		// seconds.
		PngVideo a = open(0);
		swipe(a, 1);
		Intent intent = slideshow(a);
		assertEquals(ImageSlide.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("time", 0));
		assertEquals(1, intent.getIntExtra("index", -1));

		tool(a, 4).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		TextView seconds = (TextView) popup.findViewById(R.id.slideshow_sec);
		((SeekBar) popup.findViewById(R.id.slideshow_seekbar)).setProgress(7);
		assertEquals("10秒", seconds.getText().toString());
		((SeekBar) popup.findViewById(R.id.slideshow_seekbar)).setProgress(2);
		assertEquals("5秒", seconds.getText().toString());
		// Start closes the popup and sends the chosen 5 seconds.
		popup.findViewById(R.id.slideshow_start).performClick();
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		assertEquals(5, shadowOf(app).getNextStartedActivity().getIntExtra("time", 0));
	}

	@Test
	public void handTipsShowOnceAtFirstAndFourthSwipe() throws Exception {
		PngVideo a = open(0);
		ViewPager pager = (ViewPager) a.findViewById(R.id.vPager);
		ImageView tip = (ImageView) a.findViewById(R.id.hand_tip);
		// The first page change shows cilcktip after 1.1 s; tapping it hides it and stores
		// greenhand1 as false.
		pager.setCurrentItem(1);
		idle(1100);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals(R.drawable.cilcktip, shadowOf(tip.getDrawable()).getCreatedFromResId());
		tip.performClick();
		assertEquals(View.GONE, tip.getVisibility());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("greenhand1", true));
		// Changes two, three and four (2, 1, 2); the fourth shows the doubleclick tip.
		pager.setCurrentItem(2);
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		idle(1100);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals(R.drawable.doubleclick, shadowOf(tip.getDrawable()).getCreatedFromResId());

		// Seen once, the first tip no longer shows.
		PngVideo b = open(0);
		((ViewPager) b.findViewById(R.id.vPager)).setCurrentItem(1);
		idle(1100);
		assertEquals(View.GONE, b.findViewById(R.id.hand_tip).getVisibility());
	}

	/** Removes the app's folder on the SD card, with what it holds. */
	static void removePictureFolder() throws Exception {
		File dir = new File(AppApplication.SD_PATH + "/bizhi");
		// Making the folder first means Files.walk always has a root to walk; reverse order
		// deletes children before their parents.
		dir.mkdirs();
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		assertFalse(dir.exists());
	}

	/** Opens the preview as the wallpaper grids do. */
	private PngVideo open(int index) throws Exception {
		// The preview gets a copy of the list, so it never holds the test's own list object.
		Intent intent = new Intent(app, PngVideo.class).putExtra("listobj", new ArrayList<NewPic>(list)).putExtra("index", index);
		PngVideo a = Robolectric.buildActivity(PngVideo.class, intent).setup().get();
		waitForPages(a);
		return a;
	}

	/** Waits until the preview's pages show their pictures (cropped, once loaded). */
	static void waitForPages(Activity a) throws Exception {
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.vPager);
		// Every laid-out page must reach CENTER_CROP; tick fails the wait after 200 rounds.
		for (int c = 0; c < pager.getChildCount(); c++) {
			for (int i = 0; ((ImageView) pager.getChildAt(c)).getScaleType() != ScaleType.CENTER_CROP; i++) {
				tick(i);
			}
		}
	}

	/** Swipes the preview to a picture and lets the pager settle. */
	private static void swipe(Activity a, int item) {
		((ViewPager) a.findViewById(R.id.vPager)).setCurrentItem(item);
		// One second of looper time lets the pager's scroll settle.
		idle(1000);
	}

	/**
	 * By position in the tools row, as the tests use it: 0 download, 1 share, 2 set wallpaper, 3
	 * set lock wallpaper, 4 slideshow.
	 */
	private static View tool(Activity a, int i) {
		return ((ViewGroup) a.findViewById(R.id.bizhi_todo_container)).getChildAt(i);
	}

	/** Opens the slideshow dialog, starts it as it is and returns the intent it sends. */
	private Intent slideshow(PngVideo a) {
		// Taps Start in the popup without touching the seek bar, so the intent carries the
		// preview's current values.
		tool(a, 4).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.slideshow_start).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	private static void assertScale(Activity a, ScaleType type) {
		// Checks every page the pager has laid out, not only the current one.
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.vPager);
		for (int c = 0; c < pager.getChildCount(); c++) {
			assertEquals(type, ((ImageView) pager.getChildAt(c)).getScaleType());
		}
	}

	/** The keys of the stored pictures of a type, as the my-wallpaper tabs query them. */
	private String keys(int type) {
		List<String> keys = new ArrayList<String>();
		// Same where clause as the tabs' query; the keys come back as text such as "[38]".
		for (NewPic pic : FinalDb.create(app).findAllByWhere(NewPic.class, " type=\"" + type + "\"")) {
			keys.add(pic.getKey());
		}
		return keys.toString();
	}

	/** The loader's bitmaps of picture i of the list. */
	private List<Bitmap> cached(int i) {
		// The loader's memory cache can hold more than one bitmap for a URI (one per size), hence
		// a list.
		return MemoryCacheUtils.findCachedBitmapsForImageUri(list.get(i).getSrc(), ImageLoader.getInstance().getMemoryCache());
	}

	private boolean shows(ImageView view, int i) {
		Drawable d = view.getDrawable();
		// True only when the view shows a bitmap the loader cached for picture i.
		return d instanceof BitmapDrawable && cached(i).contains(((BitmapDrawable) d).getBitmap());
	}

	/** Taps the screen (above the hand tips) n times in quick succession, then lets the taps' time pass. */
	static void tap(Activity a, int n) {
		long t = SystemClock.uptimeMillis();
		// Taps start 100 ms apart and each finger lifts 50 ms after touching down; two of them
		// make a double tap.
		for (int i = 0; i < n; i++, t += 100) {
			touch(a, t, t, MotionEvent.ACTION_DOWN, 100);
			touch(a, t, t + 50, MotionEvent.ACTION_UP, 100);
		}
		// 400 ms of looper time lets a single tap's wait for a second tap pass before the caller
		// checks the result.
		idle(400);
	}

	private static void touch(Activity a, long down, long time, int action, float y) {
		// x is fixed at 160, and the meta state is 0.
		MotionEvent e = MotionEvent.obtain(down, time, action, 160, y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void idle(long ms) {
		// Moves the paused main looper clock by ms and runs everything due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void waitToast(String text) throws Exception {
		// Polls through tick, so a toast that never appears fails after 200 rounds.
		for (int i = 0; !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			tick(i);
		}
	}

	/** Runs what is due on the main looper (its clock stands still) while the loader's threads work; fails after 10 s. */
	static void tick(int i) throws InterruptedException {
		// 200 rounds of 50 ms sleep give the 10 s limit; idle() runs only what is already due, so
		// the clock-driven steps of the slideshow do not advance here.
		assertTrue("timed out", i < 200);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}
}
