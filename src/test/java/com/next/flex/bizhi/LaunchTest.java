/*
 * Drives LoadingActivity under Robolectric through a first launch (guide) and a later launch
 * (splash), with AppServer running and the app's shared static lists reset before each test. The
 * first test seeds a MediaStore provider with camera rows and builds the activity under a fixed
 * screen configuration. It then checks, in order, the stored screen metrics, the shortcut
 * broadcast, the bundled images copied to the SD card, the filtered camera list, the guide pager
 * and dots, the preloaded wallpapers and the source list, and the tap that enters MainActivity.
 * The second test launches twice and brackets the 3 s splash delay. waitFor is shared with
 * LockTest.
 */
package com.next.flex.bizhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.next.flex.bizhi.activity.LoadingActivity;
import com.next.flex.bizhi.activity.MainActivity;
import com.next.flex.bizhi.activity.ShakeActivity;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.pngviewpage.PngView;
import com.next.flex.bizhi.utils.Constants;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The first launch (guide) and later launches (splash) of LoadingActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * Prefix of every picture URL the tests expect; the expected lists append a number and ".png"
	 * to it.
	 */
	static final String IMG = "http://img.wallpaper.example/pic/";
	/**
	 * shadowOf(app) records the broadcasts sent and the activities started, which the assertions
	 * read back.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Started before any activity is built, because the loading activity's background requests
		// must get answers for the expected lists below to appear.
		AppServer.start();
		// These static fields can keep values from an earlier test in the same run, so each one is
		// reset to the state of a fresh install.
		AppApplication.cameralist.clear();
		Constants.imagessourcelist = new ArrayList<NewPic>();
		// Five slots, one per preloaded wallpaper; the first test waits until every slot holds a
		// scaled bitmap.
		Constants.pngview = new PngView[5];
		// Both tests rely on this starting value: laterLaunchShowsSplashThenMain expects it still
		// true after one launch and false only after the second.
		Constants.isGuide = true;
	}

	/** Idles the main looper (real background threads answer meanwhile) until ok holds; at most ~10 s. */
	static void waitFor(BooleanSupplier ok) throws InterruptedException {
		// The condition is checked before each round, so a condition that already holds costs no
		// waiting; moving the looper clock runs posted callbacks, and the real sleep lets worker
		// threads make progress.
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// Checked once more after the loop so that running out of rounds fails with "timed out"
		// instead of letting the caller go on.
		assertTrue("timed out", ok.getAsBoolean());
	}

	/**
	 * Maps pictures to their src strings, keeping order, so list assertions compare readable paths
	 * and URLs.
	 */
	static List<String> srcs(List<NewPic> list) {
		List<String> l = new ArrayList<String>();
		for (NewPic p : list) {
			l.add(p.getSrc());
		}
		return l;
	}

	/**
	 * A dot must show dot_pre only at the selected index and dot everywhere else; the shadow
	 * drawable reports the resource id it was created from.
	 */
	private void assertDot(ViewGroup dots, int selected) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
			assertEquals(i == selected ? R.drawable.dot_pre : R.drawable.dot, res);
		}
	}

	/**
	 * The qualifiers fix the screen: xhdpi is density 2.0 and 320 dpi, so 360dp by 640dp becomes
	 * 720 by 1280 pixels, which the metric assertions expect.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void firstLaunchShowsGuideAndPreparesApp() throws Exception {
		// The camera photos MediaStore holds: two in a Camera bucket, one elsewhere, one without a path.
		StartApp.Photos.rows.clear();
		// Rows are ordered by id. Only rows 1 and 4 should survive: row 2 is in another bucket,
		// and row 3 has an empty path. Row 4's lower-case "camera" is kept, so the bucket match
		// ignores case.
		StartApp.Photos.rows.add(new Object[] {1, "/sdcard/DCIM/Camera/b.jpg", 20, "Camera"});
		StartApp.Photos.rows.add(new Object[] {2, "/sdcard/Pictures/Screenshots/s.png", 15, "Screenshots"});
		StartApp.Photos.rows.add(new Object[] {3, "", 12, "Camera"});
		StartApp.Photos.rows.add(new Object[] {4, "/sdcard/DCIM/camera/a.jpg", 10, "camera"});
		// Registers the rows under the "media" authority, so the activity's MediaStore query
		// reaches them.
		Robolectric.setupContentProvider(StartApp.Photos.class, "media");
		// setup() runs create, start and resume, so everything checked below happens during that
		// single call, apart from the background loads that waitFor awaits.
		LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// screen metrics stored
		assertEquals(720, AppApplication.width);
		// 640dp times density 2.0 gives 1280 pixels.
		assertEquals(1280, AppApplication.height);
		assertEquals(2.0f, AppApplication.density, 0f);
		assertEquals(320, AppApplication.densityDpi);
		// the desktop shortcut of the one-key change
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		// The shortcut broadcast is expected to be the first one the launch sends.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(ShakeActivity.class.getName(),
				((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
		// bundled images copied to the SD card
		String[] images = a.getAssets().list("image");
		// An empty asset list would make the loop below pass without checking anything, so at
		// least one image is required.
		assertTrue(images.length > 0);
		for (String name : images) {
			// Each bundled image must exist under bizhi/image on the SD card with a non-zero
			// length.
			assertTrue(name, new File(AppApplication.SD_PATH + "/bizhi/image/" + name).length() > 0);
		}
		// camera photos: only those with a path in a Camera bucket, in the order MediaStore gives
		assertEquals(Arrays.asList("/sdcard/DCIM/Camera/b.jpg", "/sdcard/DCIM/camera/a.jpg"), srcs(AppApplication.cameralist));
		// guide: six pages, the dots follow the page
		ViewPager vp = (ViewPager) a.findViewById(R.id.viewpager);
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.ll);
		// Six guide pages; the dot row starts on page 0, and setCurrentItem(3) must move the
		// selected dot to index 3.
		assertEquals(6, vp.getAdapter().getCount());
		assertDot(dots, 0);
		vp.setCurrentItem(3);
		assertDot(dots, 3);
		// the 5 newest wallpapers preloaded, scaled to the screen height; the source's wallpapers loaded
		waitFor(() -> {
			for (PngView v : Constants.pngview) {
				// mBitDestTop is read by reflection; a null value means that PngView has not
				// finished scaling its picture yet.
				if (v == null || ReflectionHelpers.getField(v, "mBitDestTop") == null) {
					return false;
				}
			}
			// The source list fills on its own background path, so the wait covers it as well.
			return Constants.imagessourcelist.size() > 0;
		});
		// Seven wallpapers, newest first, from 1800 down to 1794; the five PngView slots hold the
		// first five.
		assertEquals(Arrays.asList(IMG + "1800.png", IMG + "1799.png", IMG + "1798.png", IMG + "1797.png", IMG + "1796.png",
				IMG + "1795.png", IMG + "1794.png"), srcs(Constants.imageslist));
		for (PngView v : Constants.pngview) {
			Bitmap b = ReflectionHelpers.getField(v, "mBitDestTop");
			assertEquals(1280, b.getHeight());
			// A 240 by 400 picture scaled to the 1280-pixel height keeps its aspect ratio: 1280 *
			// 240 / 400 = 768 pixels wide.
			assertEquals(1280 * 240 / 400, b.getWidth());
		}
		// source "1" (no preference saved): the first page of category 1 and its sub-categories 11, 12
		assertEquals(200, Constants.imagessourcelist.size());
		assertEquals(Arrays.asList(IMG + "1794.png", IMG + "1793.png", IMG + "1786.png", IMG + "1785.png"),
				srcs(Constants.imagessourcelist.subList(0, 4)));
		// a tap on the last page enters the app
		assertNull(shadowOf(app).getNextStartedActivity());
		vp.setCurrentItem(5);
		// Only the laid-out pages exist as children, and the click goes to whichever of them has a
		// listener; after the tap the started activity must be MainActivity.
		for (int i = 0; i < vp.getChildCount(); i++) {
			if (vp.getChildAt(i).hasOnClickListeners()) {
				vp.getChildAt(i).performClick();
			}
		}
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The guide finishes itself so that Back from MainActivity does not return to it.
		assertTrue(a.isFinishing());
	}

	/** The first launch marks the guide as shown: the next launch shows the splash for 3 s, then MainActivity. */
	@Test
	public void laterLaunchShowsSplashThenMain() throws Exception {
		// One camera row is enough; what matters is that two launches still list it only once.
		StartApp.Photos.rows.clear();
		StartApp.Photos.rows.add(new Object[] {1, "/sdcard/DCIM/Camera/b.jpg", 20, "Camera"});
		Robolectric.setupContentProvider(StartApp.Photos.class, "media");
		Robolectric.buildActivity(LoadingActivity.class).setup();
		// After the first launch the flag is still true; only the second launch sees it false and
		// takes the splash path.
		assertTrue(Constants.isGuide);
		LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertFalse(Constants.isGuide);
		// each launch scans the camera photos anew, so none is listed twice
		assertEquals(Arrays.asList("/sdcard/DCIM/Camera/b.jpg"), srcs(AppApplication.cameralist));
		// A splash launch inflates no guide pager.
		assertNull(a.findViewById(R.id.viewpager));
		// Still one broadcast across both launches, so the shortcut is sent on the first launch
		// only.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		// At 2.9 s nothing has started yet; after another 0.2 s (3.1 s in all) MainActivity has
		// started and the splash is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
