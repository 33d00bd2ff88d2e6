/*
 * Drives the real activities under Robolectric against the local wallpaper server. setUp routes
 * HTTP there and installs a ResponseCache that logs every requested URL, holds back replies whose
 * URL matches held, and can answer the banner request with the banners field. Tests start
 * activities through start so tearDown can destroy them, wait for network work with
 * LaunchTest.waitFor, and read the results from grids, started intents, toasts and the FinalDb
 * database. The counts depend on the server's fixed data, such as pages of 200 wallpapers and six
 * categories.
 */
package com.next.flex.bizhi;

import static com.next.flex.bizhi.LaunchTest.IMG;
import static com.next.flex.bizhi.LaunchTest.srcs;
import static com.next.flex.bizhi.LaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.next.flex.bizhi.activity.CatalogDetail;
import com.next.flex.bizhi.activity.LoadingActivity;
import com.next.flex.bizhi.activity.MainActivity;
import com.next.flex.bizhi.activity.SubCatalogActivity;
import com.next.flex.bizhi.data.Catalog;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.pngviewpage.PngVideo;
import com.next.flex.bizhi.service.BizhiService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.InetAddress;
import java.net.ResponseCache;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs, the hot and catalog tabs, CatalogDetail and SubCatalogActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * The base address that the expected banner baseurl values start with.
	 */
	static final String API = "http://wallpaper-api.example/action/";
	private final Application app = RuntimeEnvironment.getApplication();
	/** The URLs the app asks for (seen by a response cache that answers only the banners' request, with banners if set). */
	private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Every controller made by start or a test, so tearDown can pause, stop and destroy them in
	 * turn.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	/** The banners' reply the app gets instead of the server's, if set. */
	private volatile String banners;
	/** The reply to the URLs that match this waits while it is set. */
	private volatile String held;

	@Before
	public void setUp() {
		AppServer.start();
		// HttpURLConnection asks the default ResponseCache before each request and goes to the
		// network when it returns null, so this sees every URL and can replace a reply.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				asked.add(uri.toString());
				// Parks the requesting thread 10 ms at a time until held is cleared or no longer
				// matches this URL.
				while (held != null && uri.toString().matches(held)) {
					LockSupport.parkNanos(10000000);
				}
				// Only the banner request, whose URL contains operationCategory, can be answered
				// here, and only while banners is set.
				String reply = uri.toString().contains("operationCategory") ? banners : null;
				return reply == null ? null : new CacheResponse() {
					public Map<String, List<String>> getHeaders() {
						// The null key carries the status line, which HttpURLConnection reads as a
						// 200 reply.
						return Collections.singletonMap(null, Arrays.asList("HTTP/1.1 200 OK"));
					}

					public InputStream getBody() {
						return new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8));
					}
				};
			}

			public CacheRequest put(URI uri, URLConnection conn) {
				return null;
			}
		});
	}

	@After
	public void tearDown() {
		// Cleared first so that a request still parked on held is let go.
		held = null;
		// Later tests' requests then go to the network again.
		ResponseCache.setDefault(null);
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
	}

	/**
	 * Adds key and name extras, runs the activity through its start lifecycle with setup and
	 * records the controller for tearDown.
	 */
	private <T extends android.app.Activity> T start(Class<T> cls, String key, String name) {
		Intent intent = new Intent(app, cls).putExtra("key", key).putExtra("name", name);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		return c.get();
	}

	/** The grid of a FragmentPagerAdapter page, once it holds count entries. */
	private StaggeredGridView page(FragmentActivity a, int i, int count) throws Exception {
		// FragmentPagerAdapter tags its fragments android:switcher: plus the pager id and the
		// position, which is how page i is found.
		String tag = "android:switcher:" + R.id.content_frame + ":" + i;
		StaggeredGridView grid = (StaggeredGridView) a.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list);
		// The grid exists at once but fills only after the server's reply, hence the wait on both
		// adapter and count.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		return grid;
	}

	/** Taps the picture of the grid's entry at position and returns the activity it starts. */
	private Intent tap(StaggeredGridView grid, int position) {
		// Builds a fresh cell for the position and clicks its picture, which runs the adapter's
		// own listener whether or not the grid shows that position.
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.item_iv).performClick();
		// Robolectric records every startActivity on the application; this takes the next recorded
		// one, or null if the tap started nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	private static String name(StaggeredGridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.item_tv)).getText().toString();
	}

	private void assertOpens(Class<?> cls, String key, String name, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		assertEquals(key, intent.getStringExtra("key"));
		assertEquals(name, intent.getStringExtra("name"));
	}

	/** The preview opens on the grid's whole list (of size entries) at the tapped entry's place, which shows src. */
	@SuppressWarnings("unchecked")
	private void assertPreview(int size, int index, String src, Intent intent) {
		assertEquals(PngVideo.class.getName(), intent.getComponent().getClassName());
		List<String> list = srcs((List<NewPic>) intent.getSerializableExtra("listobj"));
		assertEquals(size, list.size());
		// The list holds the grid's wallpapers in order, so index names the tapped one; a header
		// cell shifts it, as grid position 4 becoming index 3.
		assertEquals(index, intent.getIntExtra("index", -1));
		assertEquals(src, list.get(index));
	}

	/** Scrolls the grid to its end as a user would, waits for the request of the next page and for the grid to hold count entries. */
	private void scrollToEnd(StaggeredGridView grid, String nextPage, int count) throws Exception {
		// Two waits: first that the request went out, then that its entries were added.
		toEnd(grid);
		waitFor(() -> asked(nextPage));
		waitFor(() -> grid.getAdapter().getCount() == count);
	}

	/** As scrollToEnd, and the user drags a little back there while that page is on its way: the page is added once, to count entries. */
	private void scrollToEndTwice(StaggeredGridView grid, String nextPage, int count) throws Exception {
		// held parks the next page's reply, so the drag below happens while that request is still
		// open, the case that must not add the page twice.
		held = nextPage;
		toEnd(grid);
		waitFor(() -> asked(nextPage));
		// From y 100 to 160 the finger moves down, scrolling back a little from the end.
		drag(grid, 100, 160);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The reply is released only after the drag has been handled.
		held = null;
		// >= rather than ==, so a doubled page still ends the wait and the assertion below catches
		// it.
		waitFor(() -> grid.getAdapter().getCount() >= count);
		// Gives a second reply, if any, time to arrive and be posted before the count is checked.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, grid.getAdapter().getCount());
	}

	/** Drags the grid up until its last entry shows. */
	private static void toEnd(StaggeredGridView grid) {
		// Each drag moves the finger from y 400 to 0; the 200 limit ends the loop if the grid
		// never reaches its last entry.
		for (int i = 0; i < 200 && grid.getLastVisiblePosition() < grid.getCount() - 1; i++) {
			drag(grid, 400, 0);
			// Idling the main looper runs the grid's scrolling and any posted work between drags.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	/** A finger's drag over the grid from y0 to y. */
	private static void drag(StaggeredGridView grid, float y0, float y) {
		long t = SystemClock.uptimeMillis();
		// All three events share one down time, as a real gesture does; the move comes 50 ms after
		// the down and the up 1000 ms after it.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, y, 0));
	}

	private boolean asked(String regex) {
		// Iterating a synchronized list needs its lock, since the cache adds URLs from the request
		// threads.
		synchronized (asked) {
			for (String url : asked) {
				if (url.matches(regex)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The x the tab bar slides to. */
	private static float barX(View bar) {
		// The bar is moved by an animation, not by its position, so its x is read from the
		// animation's final transform.
		Animation an = bar.getAnimation();
		// The sizes only matter for relative values; time 10000 from start 0 lies past the end of
		// a shorter slide, so the matrix holds the final offset.
		an.initialize(1, 1, 1, 1);
		an.setStartTime(0);
		Transformation t = new Transformation();
		an.getTransformation(10000, t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		return v[Matrix.MTRANS_X];
	}

	private static void back(MainActivity a) {
		// A complete press, down then up.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void mainTabsServiceAndBackTwice() throws Exception {
		MainActivity a = start(MainActivity.class, null, null);
		// The first service MainActivity starts is BizhiService.
		assertEquals(BizhiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ViewPager pager = (ViewPager) a.findViewById(R.id.content_frame);
		View bar = a.findViewById(R.id.image1);
		// The bar is one third of the screen wide and slides to that third times the page: a 480
		// px screen gives 160 px, and the setting tab, page 2, puts it at 320.
		int third = a.getResources().getDisplayMetrics().widthPixels / 3;
		assertEquals(third, bar.getLayoutParams().width);
		int[] tabs = {R.id.catalog, R.id.setting, R.id.hot};
		int[] pages = {1, 2, 0};
		for (int i = 0; i < tabs.length; i++) {
			a.findViewById(tabs[i]).performClick();
			assertEquals(pages[i], pager.getCurrentItem());
			// Delta 0: the offset must be exact.
			assertEquals(third * pages[i], barX(bar), 0f);
		}
		// one back shows the hint; another after more than 2 s shows it again; one within 2 s of it exits
		back(a);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Thread.sleep(2100); // MainActivity times the presses with System.currentTimeMillis
		back(a);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// 1 s after the last hint is within the 2 s window, so this press exits.
		Thread.sleep(1000);
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void hotTabShowsBannersAndNewestWallpapers() throws Exception {
		MainActivity a = start(MainActivity.class, null, null);
		// the banner header over the first page of the newest wallpapers
		StaggeredGridView grid = page(a, 0, 201);
		ViewPager banner = (ViewPager) grid.getAdapter().getView(0, null, grid).findViewById(R.id.vp);
		// Two child views mean the pager has built a page for each banner the server sent.
		waitFor(() -> banner.getChildCount() == 2);
		Map<String, String> opened = new HashMap<String, String>();
		for (int i = 0; i < 2; i++) {
			// Each banner's click is recorded by name, so the check does not depend on page order.
			banner.getChildAt(i).performClick();
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(CatalogDetail.class.getName(), intent.getComponent().getClassName());
			opened.put(intent.getStringExtra("name"), intent.getStringExtra("key"));
		}
		Map<String, String> banners = new HashMap<String, String>();
		banners.put("动物精选", API + "?act=bz.wallpaper.category.get&category=2");
		banners.put("城市精选", API + "?act=bz.wallpaper.category.get&category=4");
		assertEquals(banners, opened);
		// the banner turns by itself
		int shown = banner.getCurrentItem();
		// Nothing in the test turns the pager, so a change shows the automatic turn.
		waitFor(() -> banner.getCurrentItem() != shown);
		// the banner's CatalogDetail shows that category's wallpapers
		CatalogDetail detail = start(CatalogDetail.class, banners.get("城市精选"), "城市精选");
		StaggeredGridView cityGrid = (StaggeredGridView) detail.findViewById(R.id.list);
		waitFor(() -> cityGrid.getAdapter() != null && cityGrid.getAdapter().getCount() == 200);
		// CatalogDetail's grid has no header: position 2 is index 2.
		assertPreview(200, 2, IMG + "1782.png", tap(cityGrid, 2));
		// a wallpaper opens the preview on the whole list at its place
		assertPreview(200, 3, IMG + "1797.png", tap(grid, 4));
		// the end of the grid asks for the next page, which the grid adds
		scrollToEnd(grid, ".*newest\\.get.*&page=1&pagesize=200&maxwidth=360", 401);
		// Grid position 201 is list index 200, the first wallpaper of the second page, shifted by
		// the header.
		assertPreview(400, 200, IMG + "1600.png", tap(grid, 201));
		// 601 is the header plus three pages of 200, so the third page must be added exactly once.
		scrollToEndTwice(grid, ".*newest\\.get.*&page=2&.*", 601);
	}

	@Test
	public void hotTabShowsEveryBannerTheServerSends() throws Exception {
		String[] keys = {"2", "4", "6"};
		// three banners: the pager shows each, with a dot each
		banners = "{\"status\":\"0\",\"catalog\":[";
		// Each baseurl is just its key, so the key extra of the opened screen names its banner.
		for (String key : keys) {
			banners += "{\"name\":\"" + key + "\",\"thumb\":\"http://img.wallpaper.example/banner/1.png\",\"baseurl\":\"" + key + "\"},";
		}
		// Turns the trailing comma into the closing brackets, making the JSON valid.
		banners = banners.replaceAll(",$", "]}");
		MainActivity a = start(MainActivity.class, null, null);
		StaggeredGridView grid = page(a, 0, 201);
		ViewPager banner = (ViewPager) grid.getAdapter().getView(0, null, grid).findViewById(R.id.vp);
		waitFor(() -> banner.getAdapter() != null);
		assertEquals(3, banner.getAdapter().getCount());
		// Jumping to the last page without animation makes the pager hold it and its neighbour, so
		// the third banner must be among the children.
		banner.setCurrentItem(2, false);
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < banner.getChildCount(); i++) {
			banner.getChildAt(i).performClick();
			opened.add(shadowOf(app).getNextStartedActivity().getStringExtra("key"));
		}
		// The message lists the opened keys if 6 is missing.
		assertTrue(opened.toString(), opened.contains("6"));
	}

	@Test
	public void catalogTabListsSavesAndOpensCategories() throws Exception {
		// Built directly so that the controller is at hand for the pause and resume below.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(c);
		c.get().findViewById(R.id.catalog).performClick();
		StaggeredGridView grid = page(c.get(), 1, 6);
		assertEquals("风景", name(grid, 0));
		assertEquals("简约", name(grid, 5));
		// each category is stored once, also when the tab loads again
		Object first = grid.getAdapter();
		// Pausing and resuming loads the tab again with a new adapter, so each category would be
		// stored a second time if the save did not check.
		c.pause().resume();
		waitFor(() -> grid.getAdapter() != first);
		List<String> keys = new ArrayList<String>();
		// 1=1 matches every row.
		for (Catalog cat : FinalDb.create(app).findAllByWhere(Catalog.class, "1=1")) {
			keys.add(cat.getKey() + cat.getName());
		}
		assertEquals(Arrays.asList("1风景", "2动物", "3动漫", "4城市", "5植物", "6简约"), keys);
		// with sub-categories: SubCatalogActivity, without: CatalogDetail
		assertOpens(SubCatalogActivity.class, "1", "风景", tap(grid, 0));
		assertOpens(CatalogDetail.class, "2", "动物", tap(grid, 1));
	}

	@Test
	public void catalogDetailShowsCategoryPagesAndPreviews() throws Exception {
		CatalogDetail a = start(CatalogDetail.class, "2", "动物");
		assertEquals("动物", ((TextView) a.findViewById(R.id.catalog_title)).getText().toString());
		StaggeredGridView grid = (StaggeredGridView) a.findViewById(R.id.list);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 200);
		assertPreview(200, 1, IMG + "1787.png", tap(grid, 1));
		// The next page's request must ask for page 1 and carry category 2.
		String nextPage = ".*category\\.get.*&page=1&pagesize=200&maxwidth=360&category=2";
		// 225 is the first 200 plus the 25 wallpapers of category 2's second page.
		scrollToEndTwice(grid, nextPage, 225);
		// Index 224, the last one, comes from that short second page.
		assertPreview(225, 224, IMG + "3.png", tap(grid, 224));
		// back on the screen, the first page shows again and its end asks for the page after it
		started.get(0).pause().resume();
		waitFor(() -> grid.getAdapter().getCount() == 200);
		// Cleared so that the wait below sees only the new request, not the one made before.
		asked.clear();
		scrollToEnd(grid, nextPage, 225);
	}

	@Test
	public void subCatalogShowsHotAndSubCategories() throws Exception {
		SubCatalogActivity a = start(SubCatalogActivity.class, "1", "风景");
		assertEquals("风景", ((TextView) a.findViewById(R.id.catalog_title)).getText().toString());
		// the hot tab: category 1 with its sub-categories 11 and 12, a page at a time
		StaggeredGridView hot = page(a, 0, 200);
		assertPreview(200, 1, IMG + "1793.png", tap(hot, 1));
		// Category 1's hot list runs over pages of 200, 200 and 50, giving 400 and then 450.
		scrollToEnd(hot, ".*category\\.get.*&category=1&page=1&pagesize=200.*", 400);
		assertPreview(400, 200, IMG + "994.png", tap(hot, 200));
		scrollToEndTwice(hot, ".*category\\.get.*&category=1&page=2&.*", 450);
		// The sub-category tab switches the pager to page 1.
		a.findViewById(R.id.subcatalog).performClick();
		assertEquals(1, ((ViewPager) a.findViewById(R.id.content_frame)).getCurrentItem());
		StaggeredGridView subs = page(a, 1, 2);
		assertEquals("山川", name(subs, 0));
		assertOpens(CatalogDetail.class, "12", "海洋", tap(subs, 1));
	}

	/** A reply with status "1" and a failed request show the code's toasts. */
	@Test
	public void serverFaultsShowToasts() throws Exception {
		// Category 99 draws the reply with status "1".
		start(CatalogDetail.class, "99", "?");
		waitFor(() -> "加载图片失败".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		// the proxy port of a closed socket on 127.0.0.1: every request fails
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		try {
			Robolectric.buildActivity(LoadingActivity.class).setup();
			waitFor(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restores the proxy port for later tests even if the wait fails; the running server
			// is reused.
			AppServer.start();
		}
	}
}
