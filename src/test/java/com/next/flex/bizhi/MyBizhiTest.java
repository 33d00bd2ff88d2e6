/*
 * Tests two screens reached from the settings tab. MyBizhi shows stored pictures by type: tab 0
 * lists type 1 (what downloads store) and tab 1 lists type 2 (what setting a wallpaper stores).
 * Each tab's first tap must open PngVideo with exactly the grid's pictures, and the same pictures
 * in Constants.imageslist. MyCamera lists AppApplication.cameralist and opens CameraVideo at the
 * tapped index. There the tests check the tap tip, setting a wallpaper, and a download that fails
 * when the app folder is gone, reusing PreviewTest's tick, waitForPages and removePictureFolder.
 */
package com.next.flex.bizhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.next.flex.bizhi.activity.setting.MyBizhi;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.mycarema.CameraVideo;
import com.next.flex.bizhi.mycarema.MyCamera;
import com.next.flex.bizhi.pngviewpage.PngVideo;
import com.next.flex.bizhi.utils.Constants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My wallpapers (downloaded and history tabs) and the photo album, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class MyBizhiTest {
	/**
	 * shadowOf(app) reports the activities the taps start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void myBizhiShowsDownloadedAndHistoryTabs() throws Exception {
		FinalDb db = FinalDb.create(app);
		// One type 1 row (key 5) and two type 2 rows (keys 6 and 7), so each tab's expected keys
		// tell the types apart.
		store(db, "5", 1);
		store(db, "6", 2);
		store(db, "7", 2);
		FragmentActivity a = Robolectric.buildActivity(MyBizhi.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.content_frame);
		assertEquals("[5]", keysShown(a, 0));
		// catalog switches the pager to tab 1, and hot switches it back to tab 0.
		a.findViewById(R.id.catalog).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("[6, 7]", keysShown(a, 1));
		a.findViewById(R.id.hot).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void photoAlbumPreviewsCameraPhotos() throws Exception {
		// What LoadingActivity's scan of the camera folder finds.
		AppApplication.cameralist.clear();
		// Real PNG files of different sizes, so the wallpaper's size alone shows which photo was
		// set: 90 by 50 means IMG_2.
		AppApplication.cameralist.add(photo("IMG_1.png", 60, 80));
		AppApplication.cameralist.add(photo("IMG_2.png", 90, 50));
		MyCamera m = Robolectric.buildActivity(MyCamera.class).setup().get();
		GridView grid = (GridView) m.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// Clicking position 1 must start CameraVideo with index 1.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CameraVideo.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("index", -1));
		// Its slideshow plays the album.
		assertSame(AppApplication.cameralist, Constants.imageslist);

		// CameraVideo is built from the same intent, so it opens at index 1 on IMG_2.
		CameraVideo c = Robolectric.buildActivity(CameraVideo.class, intent).setup().get();
		PreviewTest.waitForPages(c);
		// the tap tip shows on the first preview, a tap hides it, and the next preview has none
		View tip = c.findViewById(R.id.hand_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		tip.performClick();
		assertEquals(View.GONE, tip.getVisibility());
		// A second CameraVideo built now shows no tip, because the first tip was already tapped
		// away.
		assertEquals(View.GONE, Robolectric.buildActivity(CameraVideo.class, intent).setup().get().findViewById(R.id.hand_tip).getVisibility());
		((ViewGroup) c.findViewById(R.id.bizhi_todo_container)).getChildAt(2).performClick();
		for (int i = 0; !"设置成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
			PreviewTest.tick(i);
		}
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(90, wallpaper.getWidth());
		assertEquals(50, wallpaper.getHeight());
		// Setting the wallpaper stores exactly one type 2 row, whose src is the photo's path.
		List<NewPic> set = FinalDb.create(app).findAllByWhere(NewPic.class, " type=\"2\"");
		assertEquals(1, set.size());
		assertTrue(set.get(0).getSrc().endsWith("/DCIM/Camera/IMG_2.png"));
		// with no folder to write to, the download reports the failure and records nothing
		PreviewTest.removePictureFolder();
		((ViewGroup) c.findViewById(R.id.bizhi_todo_container)).getChildAt(0).performClick();
		for (int i = 0; !"下载失败".equals(ShadowToast.getTextOfLatestToast()); i++) {
			PreviewTest.tick(i);
		}
		assertEquals(0, FinalDb.create(app).findAllByWhere(NewPic.class, " type=\"1\"").size());
	}

	/**
	 * The key is reused in the URL, so each row's src is unique.
	 */
	private static void store(FinalDb db, String key, int type) {
		NewPic pic = new NewPic();
		pic.setKey(key);
		pic.setSrc("http://img.wallpaper.example/pic/" + key + ".png");
		pic.setType(type);
		db.save(pic);
	}

	/** Taps the first picture of a tab and returns the keys of the pictures the preview it opens shows. */
	@SuppressWarnings("unchecked")
	private String keysShown(FragmentActivity a, int tab) {
		// FragmentPagerAdapter tags each tab's fragment "android:switcher:" plus the pager id plus
		// the position, which lets the tab's grid be found.
		AdapterView<?> grid = (AdapterView<?>) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.content_frame + ":" + tab).getView().findViewById(R.id.list);
		// A view built fresh for position 0 carries the item's click listener, so clicking it
		// opens the preview.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_iv).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PngVideo.class.getName(), intent.getComponent().getClassName());
		List<String> keys = new ArrayList<String>();
		for (NewPic pic : (List<NewPic>) intent.getSerializableExtra("listobj")) {
			keys.add(pic.getKey());
		}
		// The intent's list must hold as many pictures as the grid shows.
		assertEquals(keys.size(), grid.getAdapter().getCount());
		// The preview's slideshow plays Constants.imageslist at the preview's index: the same pictures.
		List<String> played = new ArrayList<String>();
		for (NewPic pic : Constants.imageslist) {
			played.add(pic.getKey());
		}
		// Same keys in the same order, so the slideshow plays exactly what the preview shows.
		assertEquals(keys, played);
		return keys.toString();
	}

	/** A picture in the camera folder, as the scan lists it. */
	private static NewPic photo(String name, int w, int h) throws Exception {
		// The file lives under DCIM/Camera on the SD card; ImageIO writes a real PNG of w by h
		// black pixels, so the app can decode it. Only src is set.
		File file = new File(AppApplication.SD_PATH + "/DCIM/Camera/" + name);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
		NewPic pic = new NewPic();
		pic.setSrc(file.getPath());
		return pic;
	}
}
