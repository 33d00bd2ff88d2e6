/*
 * Tests the settings screens (lock, source, auto change, other and the main settings tab) and the
 * adapters behind their category grids. For each, it checks what is stored in the default
 * SharedPreferences, which service, activity or broadcast intents are sent, and what ends up in
 * the static Constants lists and the FinalDb store. Activities are opened through open, which
 * records every ActivityController so closeAll can destroy it after the test; ServiceTest shares
 * open, closeAll, pic and offline. Downloads are awaited with waitFor rather than by idling the
 * looper, because the picture and catalog fetches do not run on the main thread.
 */
package com.next.flex.bizhi;

import static com.next.flex.bizhi.LaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.next.flex.bizhi.activity.MainActivity;
import com.next.flex.bizhi.activity.ShakeActivity;
import com.next.flex.bizhi.activity.setting.About;
import com.next.flex.bizhi.activity.setting.AutoChange;
import com.next.flex.bizhi.activity.setting.Lock;
import com.next.flex.bizhi.activity.setting.LockAdapter;
import com.next.flex.bizhi.activity.setting.MyAdapter;
import com.next.flex.bizhi.activity.setting.Other;
import com.next.flex.bizhi.activity.setting.Source;
import com.next.flex.bizhi.data.Catalog;
import com.next.flex.bizhi.data.LockNewPic;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.service.BizhiService;
import com.next.flex.bizhi.service.Getbizhidata;
import com.next.flex.bizhi.utils.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		AppServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Both static lists are replaced, so pictures loaded in earlier tests cannot meet this
		// test's size checks.
		Constants.imageslocklist = new ArrayList<NewPic>();
		Constants.imagessourcelist = new ArrayList<NewPic>();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/** The lock switch stores "lock" and starts BizhiService with the lock action; a picked category loads its pictures. */
	@Test
	public void lockSettings() throws Exception {
		final Lock lock = open(Lock.class, null);
		final GridView grid = (GridView) lock.findViewById(R.id.catalog_gv);
		// The grid is filled only once the catalog reply has been handled, so the test waits for
		// its seven rows before clicking.
		waitFor(() -> grid.getChildCount() == 7);
		lock.findViewById(R.id.lock_switch).performClick();
		assertEquals(false, prefs.getBoolean("lock", true));
		assertEquals("已开启", text(lock, R.id.lock_switch_text));
		assertEquals(View.VISIBLE, lock.findViewById(R.id.source).getVisibility());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BizhiService.class.getName(), started.getComponent().getClassName());
		assertEquals("com.android.lock.start.unlock", started.getAction());

		// Picking row 3 stores key "3" and loads 200 pictures both into imageslocklist and into
		// FinalDb rows with key "3".
		row(grid, 3).performClick();
		assertEquals("3", prefs.getString("lock_key", ""));
		assertEquals(View.VISIBLE, lock.findViewById(R.id.imagehand).getVisibility());
		waitFor(() -> Constants.imageslocklist.size() == 200);
		assertEquals("3", Constants.imageslocklist.get(0).getKey());
		assertEquals(200, FinalDb.create(app).findAllByWhere(LockNewPic.class, " key=\"3\"").size());
		// loaded again, the key's stored pictures are not stored twice
		Constants.imageslocklist = new ArrayList<NewPic>();
		// Loading key "3" a second time must leave 200 rows, not 400, so loadDataLock does not
		// insert pictures already stored under that key.
		new Getbizhidata().loadDataLock(app, "3", "");
		waitFor(() -> Constants.imageslocklist.size() == 200);
		assertEquals(200, FinalDb.create(app).findAllByWhere(LockNewPic.class, " key=\"3\"").size());

		// A second click turns the switch back and sends the stop-lock action.
		lock.findViewById(R.id.lock_switch).performClick();
		assertEquals(true, prefs.getBoolean("lock", false));
		assertEquals("com.android.lock.stop.unlock", shadowOf(app).getNextStartedService().getAction());
	}

	/** The AutoChange dialog's choice is stored and shown, the service's timer then sets the wallpaper; lock-change switch. */
	@Test
	public void autoChange() throws Exception {
		AutoChange auto = open(AutoChange.class, null);
		// button2 is the one-minute choice, and making any choice must close the dialog.
		Dialog dialog = choose(auto, R.id.button2);
		assertEquals("一分钟", text(auto, R.id.change_time_tv));
		assertEquals("一分钟", prefs.getString("auton_time", ""));
		assertFalse(dialog.isShowing());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("action.auto.change.wallpaper", started.getAction());
		// The service's timer needs a picture in the source list to set as the wallpaper.
		Constants.imagessourcelist.add(pic("http://img.wallpaper.example/pic/7.png"));
		ServiceController<BizhiService> service = Robolectric.buildService(BizhiService.class, started).create().startCommand(0, 1);
		// the picture is fetched off the main thread (a phone refuses network work there)
		final ProxySelector proxies = ProxySelector.getDefault();
		final List<String> onMain = new ArrayList<String>();
		// Every URL connection asks the default ProxySelector for a proxy. Wrapping it therefore
		// records any URI opened on the main looper's thread, while the real choice is still
		// handed to the saved selector.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) {
					onMain.add(uri.toString());
				}
				return proxies.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				proxies.connectFailed(uri, sa, e);
			}
		});
		final ShadowWallpaperManager wallpaper = shadowOf(WallpaperManager.getInstance(app));
		try {
			waitFor(() -> wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		} finally {
			// Restored in finally, so a failed wait does not leave the wrapper in place for later
			// tests.
			ProxySelector.setDefault(proxies);
		}
		// An empty list means no download was opened on the main thread.
		assertEquals(new ArrayList<String>(), onMain);
		assertEquals(240, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
		// destroyed, the service cancels its timer
		Timer timer = getField(service.get(), "timer");
		// Timer.schedule throws IllegalStateException once a timer is cancelled, which is how the
		// test proves destroy cancelled the service's timer.
		service.destroy();
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));

		// The lock-change row stores auton_lock as false and shows the label the test expects.
		auto.findViewById(R.id.lock_change_ll).performClick();
		assertFalse(prefs.getBoolean("auton_lock", true));
		assertEquals("开启", text(auto, R.id.lock_change_tv));
	}

	/** The Source screen's picked category is stored and its wallpapers loaded; the wifi-only switch is stored. */
	@Test
	public void source() throws Exception {
		Source source = open(Source.class, null);
		final GridView grid = (GridView) source.findViewById(R.id.catalog_gv);
		waitFor(() -> grid.getChildCount() == 7);
		row(grid, 2).performClick();
		assertEquals("2", prefs.getString("source_key", ""));
		assertEquals(BizhiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		waitFor(() -> Constants.imagessourcelist.size() == 200);
		assertEquals("http://img.wallpaper.example/pic/1795.png", Constants.imagessourcelist.get(0).getSrc());

		source.findViewById(R.id.web_wifi_only).performClick();
		assertFalse(prefs.getBoolean("source", true));
		assertEquals("已开启", text(source, R.id.web_wifi_only_tv));
	}

	/** Lock and Source: a catalog reply that is empty or not JSON leaves the grid empty. */
	@Test
	public void brokenCatalogReply() throws Exception {
		// A one-element array lets the handler lambda read a body that the loop below changes.
		final String[] reply = { "" };
		final AtomicInteger served = new AtomicInteger();
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", ex -> {
			byte[] body = reply[0].getBytes("UTF-8");
			// For HttpServer, a length of -1 means no response body, while 0 would mean chunked,
			// so the empty reply uses -1 and any other reply sends its exact length.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
			// Counted after close, so a rise in served means the reply has been fully sent.
			served.incrementAndGet();
		});
		broken.start();
		// Setting http.proxyPort to this server's port sends the app's proxied HTTP requests here
		// instead of the usual server.
		System.setProperty("http.proxyPort", String.valueOf(broken.getAddress().getPort()));
		try {
			for (String body : new String[] { "", "<html>busy</html>" }) {
				reply[0] = body;
				for (Class<? extends Activity> type : new Class[] { Source.class, Lock.class }) {
					int before = served.get();
					Activity screen = open(type, null);
					// Waits for the request, allows 300 ms for the reply to be handled off the
					// main thread, then idles the main looper, so any posted adapter update runs
					// before the grid is checked.
					waitFor(() -> served.get() > before);
					Thread.sleep(300);
					shadowOf(Looper.getMainLooper()).idle();
					assertNull(((GridView) screen.findViewById(R.id.catalog_gv)).getAdapter());
				}
			}
		} finally {
			broken.stop(0);
			// Stops the broken server, then calls AppServer.start again so later tests run against
			// it, as setUp does.
			AppServer.start();
		}
	}

	/** Other: clearing empties the image caches with a toast; About shows the manifest's version. */
	@Test
	public void other() throws Exception {
		Other other = open(Other.class, null);
		ImageLoader loader = ImageLoader.getInstance();
		String uri = "http://img.wallpaper.example/pic/1.png";
		// Puts an entry into both caches, a disk file under uri and a bitmap under uri + "_2x2",
		// and the clear action must remove both.
		loader.getDiskCache().save(uri, new ByteArrayInputStream(new byte[] { 1 }), null);
		loader.getMemoryCache().put(uri + "_2x2", Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565));
		byText(other, R.string.menu_clear_cache).performClick();
		assertEquals("清除成功!", ShadowToast.getTextOfLatestToast());
		assertFalse(loader.getDiskCache().get(uri).exists());
		assertNull(loader.getMemoryCache().get(uri + "_2x2"));

		byText(other, R.string.menu_about).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		// About is opened with the intent the menu item produced, so it runs as the app started
		// it.
		About about = open(About.class, next);
		assertEquals("当前版本：1.0", text(about, R.id.versionname));
	}

	/** The one-key change item sends the desktop-shortcut broadcast whose intent opens ShakeActivity. */
	@Test
	public void oneKeyChange() throws Exception {
		settingsTab().findViewById(R.id.menu_change_paper_one_key).performClick();
		// getBroadcastIntents keeps every broadcast sent, so the last one is the shortcut request.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("一键换壁纸", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = (Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ShakeActivity.class.getName(), open.getComponent().getClassName());
	}

	/** The feedback item opens the feedback page. */
	@Test
	public void feedback() throws Exception {
		settingsTab().findViewById(R.id.menu_feedback).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("http://wallpaper-feedback.example/feed.php", next.getDataString());
	}

	/** MyDialog's choice → stored label → BizhiService's interval in minutes; "关闭" stops the timer. */
	@Test
	public void intervalRule() throws Exception {
		AutoChange auto = open(AutoChange.class, null);
		// buttons and labels pair by index. minutes covers only the first four, because the close
		// label sets no interval.
		int[] buttons = { R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button1 };
		String[] labels = { "一分钟", "十分钟", "半小时", "一小时", "关闭" };
		int[] minutes = { 1, 10, 30, 60 };
		BizhiService service = null;
		for (int i = 0; i < buttons.length; i++) {
			choose(auto, buttons[i]);
			assertEquals(labels[i], prefs.getString("auton_time", ""));
			Intent started = shadowOf(app).getNextStartedService();
			if (service == null) {
				// One service instance receives every start command, so each check shows how a
				// later choice changes the state the previous one left.
				service = Robolectric.buildService(BizhiService.class, started).create().get();
			}
			service.onStartCommand(started, 0, i + 1);
			if (i < 4) {
				assertEquals(labels[i], minutes[i], (int) getField(service, "minutes"));
			}
			// For example, i = 2 is button4 with the half-hour label, which must give 30 minutes
			// and a timer; i = 4 is button1 with the close label, which must leave the timer null.
			assertEquals(labels[i], i < 4, getField(service, "timer") != null);
		}
	}

	/** LockAdapter and MyAdapter: the stored key's row is checked, one choice at a time, unchecking it falls back to row 1. */
	@Test
	public void adapterChoiceRule() throws Exception {
		Activity activity = open(Activity.class, null);
		// keys the server does not know, so the loads a choice starts leave the shared lists alone
		List<Catalog> list = new ArrayList<Catalog>();
		for (int i = 0; i < 4; i++) {
			Catalog c = new Catalog();
			// Keys run from 90 to 93, so row 3's key is "93".
			c.setKey(String.valueOf(i + 90));
			c.setName("c" + i);
			list.add(c);
		}
		String[] keys = { "lock_key", "source_key" };
		for (String key : keys) {
			// With the stored value "2,5", the test expects row 2 alone to be checked.
			prefs.edit().putString(key, "2,5").commit();
			BaseAdapter adapter = key.equals("lock_key") ? new LockAdapter(list, activity, new ImageView(activity)) : new MyAdapter(list, activity);
			CheckBox[] rows = new CheckBox[4];
			for (int i = 0; i < 4; i++) {
				rows[i] = (CheckBox) adapter.getView(i, null, null).findViewById(R.id.checkbox);
			}
			assertChecked(key, rows, 2);
			// Checking row 3 moves the single check to it and stores its key "93". Unchecking it
			// puts the check back on row 1 and stores "1".
			rows[3].performClick();
			assertChecked(key, rows, 3);
			assertEquals(key, "93", prefs.getString(key, ""));
			rows[3].performClick();
			assertChecked(key, rows, 1);
			assertEquals(key, "1", prefs.getString(key, ""));
			// a list longer than the screen: row 1's checked box comes back for row 3; row 0 and 2 were never shown
			adapter = key.equals("lock_key") ? new LockAdapter(list, activity, new ImageView(activity)) : new MyAdapter(list, activity);
			// Passing row 1's view as convertView is how a list reuses rows. Row 1 was bound
			// checked, since "1" is stored, but as row 3 it must show c3 and be unchecked.
			CheckBox recycled = (CheckBox) adapter.getView(3, adapter.getView(1, null, null), null).findViewById(R.id.checkbox);
			assertEquals(key, "c3", recycled.getText().toString());
			assertFalse(key, recycled.isChecked());
			recycled.performClick();
			assertTrue(key, recycled.isChecked());
			assertEquals(key, "93", prefs.getString(key, ""));
		}
		// a null list is taken as an empty one
		assertEquals(0, new LockAdapter(null, activity, new ImageView(activity)).getCount());
	}

	/**
	 * Marks both wifi and mobile as disconnected in the shadow ConnectivityManager, so
	 * connectivity checks see no network.
	 */
	static void offline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	/**
	 * Passes only when exactly the row at index checked is ticked and every other row is not.
	 */
	private static void assertChecked(String key, CheckBox[] rows, int checked) {
		for (int i = 0; i < rows.length; i++) {
			assertEquals(key + " row " + i, i == checked, rows[i].isChecked());
		}
	}

	/**
	 * Opens MainActivity, switches to the settings tab, and waits until its menu is inflated
	 * before returning.
	 */
	private Activity settingsTab() throws Exception {
		final MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.setting).performClick();
		waitFor(() -> main.findViewById(R.id.menu_feedback) != null);
		return main;
	}

	/**
	 * Opens the interval dialog from its row, then clicks the given button in the most recent
	 * dialog.
	 */
	private static Dialog choose(AutoChange auto, int button) {
		auto.findViewById(R.id.change_time_ll).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		return dialog;
	}

	/**
	 * Every picture made here has key "1", whatever its URL.
	 */
	static NewPic pic(String src) {
		NewPic pic = new NewPic();
		pic.setSrc(src);
		pic.setKey("1");
		return pic;
	}

	/**
	 * Returns the first view in the window whose text matches the string resource; it throws
	 * IndexOutOfBoundsException when none matches.
	 */
	private static View byText(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/**
	 * The position is a child index, so it works only for rows the grid has laid out.
	 */
	private static CheckBox row(GridView grid, int position) {
		return (CheckBox) grid.getChildAt(position).findViewById(R.id.checkbox);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Static, so ServiceTest's open calls land here too; closeAll must run after every test or the
	 * controllers pile up.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Starts the activity as the system would; closeAll destroys it after the test, so its threads find no window. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup runs the activity through create, start and resume, as the system would, before it
		// is returned.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/**
	 * Pauses, stops and destroys each controller in turn, then clears the list so no controller is
	 * destroyed twice.
	 */
	static void closeAll() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		opened.clear();
	}
}
