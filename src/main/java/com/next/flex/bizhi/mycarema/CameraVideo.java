package com.next.flex.bizhi.mycarema;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.pngviewpage.ImageSlide;
import com.next.flex.bizhi.pngviewpage.MyImageView;
import com.next.flex.bizhi.pngviewpage.PullToRefreshView;
import com.next.flex.bizhi.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;

public class CameraVideo extends Activity implements PullToRefreshView.OnRefreshListener {
	PullToRefreshView mPullToRefreshView;
	private MyViewPagerAdapter pageAdapter;
	/**
	 * Pictures from the "listobj" extra; an index into this list is also the pager position and
	 * the mListViews index.
	 */
	private List<NewPic> list;
	private ViewPager vPager;
	private ImageView iv_back;
	/**
	 * Start page from the "index" extra; download later overwrites it with the page that was
	 * current when it was tapped.
	 */
	private int iIndexSelect;
	private LayoutInflater layoutInflater;
	private PopupWindow mPopupWindow;
	/**
	 * Slideshow interval in seconds: reset to 3 each time the dialog opens and set to seek-bar
	 * progress plus 3.
	 */
	private int time;

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private LinearLayout hand_tip;

	private GestureDetector gestureDetector;

	private ViewGroup mToolsViewContainer;
	/**
	 * Minimum gaps in milliseconds between handled sensor events: 20 in crop mode, so at most
	 * about 50 pan steps a second, and 2000 in fit mode.
	 */
	protected final long CHANGE_MOVE_TIMEOUT = 20;
	protected final long CHANGE_INSIDE_TIMEOUT = 2000;

	protected final int SENSOR_CHANGE_WIDTH = 10;
	protected final int DEFAULT_START_XVALUE = 10;
	private LogUtil log = new LogUtil();

	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Current display mode, shared by the sensor throttle, the tap handlers, newly loaded pages
	 * and the slideshow "scale" extra; it starts as CENTER_CROP.
	 */
	protected ScaleType mImageScaleType = ImageView.ScaleType.CENTER_CROP;

	private DisplayImageOptions webOptions;

	FinalDb finalDb;
	/**
	 * Scratch JPEG used by both shareImage and setLockBizhi; each save deletes and rewrites it.
	 */
	private File tmpfile = new File(AppApplication.SD_PATH + "/bizhi/temp.jpg");;

	/**
	 * One entry per picture, null while the pager holds no view for that position; getCount reads
	 * its size, so it must be filled before the adapter is set.
	 */
	private List<View> mListViews = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Database that download and setBizhi use to store a picture after it has been handled.
		finalDb = FinalDb.create(this);

		setContentView(R.layout.camera_preview);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_view_main);
		mPullToRefreshView.setOnRefreshListener(this);
		iIndexSelect = getIntent().getIntExtra("index", 0);
		// The extra must be a non-null list, or the loop below throws on size().
		list = (ArrayList<NewPic>) getIntent().getSerializableExtra("listobj");
		for (int i = 0; i < list.size(); i++) {
			String url = list.get(i).getSrc();
			if (!url.contains("file")) {
				list.get(i).setSrc("file://" + url);
			}
			// Placeholder so that mListViews has exactly list.size() entries before the adapter
			// first counts pages.
			mListViews.add(i, null);
		}
		// Order matters: InitView's touch listener uses gestureDetector, and InitHand reads
		// bShowHand and preferences set by getHandPrefer.
		InitGesture();
		getHandPrefer();
		InitHand();
		InitView();
	}

	/**
	 * Time of the last handled sensor event; starting at 0 lets the first reading through.
	 */
	protected long lastUpdateTime = 0;
	/**
	 * The "greenhand" preference defaults to true, so the tip shows on the first launch.
	 */
	boolean bShowHand = false;

	@SuppressLint("CommitPrefEdits")
	private void getHandPrefer() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		bShowHand = preferences.getBoolean("greenhand", true);
	}

	private SensorManager sm;

	private Sensor mSensor;
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			long currentUpdateTime = System.currentTimeMillis();
			long timeInterval = currentUpdateTime - lastUpdateTime;
			if (timeInterval < CHANGE_MOVE_TIMEOUT
					&& mImageScaleType == ImageView.ScaleType.CENTER_CROP)
				return; // 距上次处理不足20ms，就返回；
			if (timeInterval < CHANGE_INSIDE_TIMEOUT
					&& mImageScaleType == ImageView.ScaleType.CENTER_INSIDE)
				return;

			// Updated only for readings that pass the throttle, so dropped readings do not push
			// back the next handled one; in fit mode, a reading 1500 ms after the last handled one
			// is dropped.
			lastUpdateTime = currentUpdateTime;
			// DEFAULT_START_XVALUE / 10 is integer division and gives 1. So an x reading from 1 to
			// 10 pans right and one from -10 to -1 pans left. Readings between -1 and 1 are a dead
			// zone, and readings beyond ±10 are ignored.
			if (event.values[0] <= SENSOR_CHANGE_WIDTH
					&& event.values[0] >= DEFAULT_START_XVALUE / 10) {
				OnDirectionRight();
			} else if (event.values[0] <= -DEFAULT_START_XVALUE / 10
					&& event.values[0] >= -SENSOR_CHANGE_WIDTH)
				OnDirectionLeft();
		}
	};

	@Override
	protected void onPause() {
		// sm is assigned in onResume, so this relies on onResume having run first, as the activity
		// lifecycle ensures.
		sm.unregisterListener(sensorEventListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Registers again on every resume, pairing with the unregister in onPause.
		initSensorListener(this);
		super.onResume();
	}

	@Override
	public void onRefresh() {
		// A pull gesture closes the viewer; the exit animation is set right after finish so it
		// applies to this close.
		finish();
		overridePendingTransition(0, R.anim.video_close);
	}

	private void InitHand() {
		hand_tip = (LinearLayout) findViewById(R.id.hand_tip);
		// The tip shows once: the flag is written as false on that first display, so later
		// launches hide it at once.
		if (bShowHand) {
			editor = preferences.edit();
			editor.putBoolean("greenhand", false);
			editor.commit();
			hand_tip.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					hand_tip.setVisibility(View.GONE);
				}
			});

		} else {
			hand_tip.setVisibility(View.GONE);
		}
	}

	private void InitView() {

		mToolsViewContainer = (ViewGroup) findViewById(R.id.bizhi_todo_container);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		vPager = (ViewPager) findViewById(R.id.vPager);
		pageAdapter = new MyViewPagerAdapter();
		vPager.setAdapter(pageAdapter);
		// Opens on the page chosen by the caller.
		vPager.setCurrentItem(iIndexSelect);

		// Images are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per
		// pixel instead of 4 for ARGB_8888, with placeholders while loading and on failure.
		webOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheOnDisc(true)
				.showImageOnLoading(R.drawable.loading_anim)
				.showImageOnFail(R.drawable.image_failed)
				.cacheOnDisc(true).displayer(new SimpleBitmapDisplayer())
				.build();
		imageLoader.init(ImageLoaderConfiguration
				.createDefault(getApplicationContext()));

		vPager.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Feeds taps to the gesture detector but returns false, so the ViewPager still
				// gets the event and can swipe.
				gestureDetector.onTouchEvent(arg1);
				return false;
			}
		});

		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	public boolean saveBitmap(File file, Bitmap bitmap) {
		log.i("保存图片");
		// An existing file is deleted and rewritten as JPEG at quality 100. Errors are only
		// printed; the result tells the caller whether the file was written.
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					return false;
				}
				out.flush();
			} finally {
				// Closing in finally also releases the stream when compress fails and the method
				// returns false.
				out.close();
			}
			log.i("已经保存");
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void download(View v) {
		// The completion callback stores newPic, the picture shown at the tap, and names the file
		// after it.
		iIndexSelect = vPager.getCurrentItem();
		final NewPic newPic = list.get(iIndexSelect);
		String imageUrl = GetImageURL(iIndexSelect);
		// A throwaway ImageView serves as the load target; the bitmap itself comes back through
		// the listener.
		ImageView ivView = new ImageView(this);
		imageLoader.displayImage(imageUrl, ivView, webOptions,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String arg0, View arg1) {

					}

					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {
						Toast.makeText(CameraVideo.this, "下载失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onLoadingComplete(String arg0, View arg1,
							Bitmap arg2) {
						File file = new File(AppApplication.SD_PATH
								+ "/bizhi/" + newPic.getKey() + ".jpg");
						if (!saveBitmap(file, arg2)) {
							Toast.makeText(CameraVideo.this, "下载失败",
									Toast.LENGTH_SHORT).show();
							return;
						}
						// Marks the record with type 1 before storing it, where setBizhi uses 2.
						newPic.setType(1);
						finalDb.save(newPic);
						Toast.makeText(CameraVideo.this, "下载成功",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
					}
				});
	}

	public void shareImage(View view) {

		// Creates the bizhi folder that download and tmpfile also write into.
		String path = AppApplication.SD_PATH + "/bizhi/";
		if (!new File(path).isDirectory()) {
			new File(path).mkdirs();
		}
		String imageUrl = GetImageURL(vPager.getCurrentItem());

		ImageView ivView = new ImageView(this);
		imageLoader.displayImage(imageUrl, ivView, webOptions,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String arg0, View arg1) {

					}

					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {

					}

					@Override
					public void onLoadingComplete(String arg0, View arg1,
							Bitmap arg2) {

						// Sharing starts only once the temp file has been written; load failures
						// pass without a message.
						if (saveBitmap(tmpfile, arg2)) {
							onClickShare();
						}
					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {

					}
				});
	}

	private void onClickShare() {
		// Share parameters point the SDK at the temp file and name this app.
		Bundle params = new Bundle();
		params.putString("imageLocalUrl", tmpfile.getPath());
		params.putString("appName", getApplicationName());
		params.putInt("req_type", 5);
		AppApplication.mTencent.shareToQQ(this, params, new BaseUiListener());

	}

	/**
	 * Only a completed share gives feedback; errors and cancels are ignored, and doComplete is
	 * never called here.
	 */
	private class BaseUiListener implements IUiListener {
		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onComplete(Object response) {
			Toast.makeText(getApplicationContext(), "分享成功",
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Reads the label of this app's own package for the share parameters.
	 */
	public String getApplicationName() {
		PackageManager pm = null;
		ApplicationInfo ai = null;
		try {
			pm = getApplicationContext().getPackageManager();
			ai = pm.getApplicationInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String applicationName = (String) pm.getApplicationLabel(ai);
		return applicationName;
	}

	public void setBizhi(View v) {
		try {
			// Captured as final so the callback marks the picture that was current at the tap,
			// even if the user swipes before the load ends.
			final int ind = vPager.getCurrentItem();
			String imageUrl = GetImageURL(ind);
			ImageView ivView = new ImageView(this);
			imageLoader.displayImage(imageUrl, ivView, webOptions,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							Toast.makeText(CameraVideo.this, "设置失败",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
							WallpaperManager wallpaperManager = WallpaperManager
									.getInstance(CameraVideo.this);
							try {
								wallpaperManager.setBitmap(arg2);
							} catch (IOException e) {
								e.printStackTrace();
								Toast.makeText(CameraVideo.this, "设置失败",
										Toast.LENGTH_SHORT).show();
								return;
							}
							// Marks the record with type 2 and stores it after the wallpaper call
							// succeeds.
							list.get(ind).setType(2);
							finalDb.save(list.get(ind));
							Toast.makeText(CameraVideo.this, "设置成功",
									Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
						}

					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only opens the interval dialog; the slideshow starts from the dialog's start button.
	 */
	public void PlaySlider(View view) {
		showTimeDialog();
	}

	/**
	 * Writes the current image to tmpfile, then lets the user pick an app through a chooser over
	 * an ATTACH_DATA intent.
	 */
	public void setLockBizhi(View v) {

		try {
			String imageUrl = GetImageURL(vPager.getCurrentItem());
			ImageView ivView = new ImageView(this);
			imageLoader.displayImage(imageUrl, ivView, webOptions,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							Toast.makeText(CameraVideo.this, "设置失败",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
							if (!saveBitmap(tmpfile, arg2)) {
								Toast.makeText(CameraVideo.this, "设置失败",
										Toast.LENGTH_SHORT).show();
								return;
							}
							Intent intent = createSetAsIntent(
									Uri.fromFile(tmpfile), "image/jpeg");
							intent.addFlags(0);
							startActivity(Intent.createChooser(intent,
									"请选择"));

						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
						}

					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 设置壁纸代码 uri 图片的地址 mimeType 图片类型
	 * */

	@SuppressLint("DefaultLocale")
	public Intent createSetAsIntent(Uri uri, String mimeType) {
		if (uri.getScheme().equals("file")) {
			// For a file URI with an extension, the passed mimeType is replaced by the lookup, e.g.
			// temp.jpg gives "jpg" and image/jpeg. An extension the map does not know gives null.
			// Non-file URIs keep the caller's type.
			int i = uri.getPath().lastIndexOf('.');
			if (i != -1)
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						uri.getPath().substring(i + 1).toLowerCase());
		}
		// ATTACH_DATA asks another app to use the data; the type is sent both as the intent type
		// and as a "mimeType" extra.
		Intent intent = new Intent("android.intent.action.ATTACH_DATA");
		intent.setDataAndType(uri, mimeType);
		intent.putExtra("mimeType", mimeType);
		return intent;
	}

	/**
	 * 设置弹出控件
	 * */
	@SuppressLint("InflateParams")
	private void showTimeDialog() {
		layoutInflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		/** 取得popupwindow的view **/
		View popupView = layoutInflater.inflate(R.layout.slideshow, null);
		/** 创建一个PopuWidow对象 **/
		mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		/** 使其可触摸 **/
		mPopupWindow.setTouchable(true);
		/** 使其能接收按键事件 **/
		popupView.setFocusableInTouchMode(true);

		// Set to 3 before showing, which is the value the seek bar gives at progress 0; progress 7
		// gives 7 + 3 = 10 seconds.
		time = 3;
		mPopupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

		final TextView slideshow_sec = (TextView) popupView
				.findViewById(R.id.slideshow_sec);
		SeekBar seekBar = (SeekBar) popupView.findViewById(R.id.slideshow_seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean arg2) {
				CameraVideo.this.time = progress + 3;
				slideshow_sec.setText(CameraVideo.this.time + "秒");// 实时更新控件
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}
		});
		popupView.findViewById(R.id.slideshow_start).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						Intent intent = new Intent(CameraVideo.this,
								ImageSlide.class);
						// Passes the display mode as 0 for crop or 1 for fit, with the current
						// page and the interval, to ImageSlide.
						int nScale = 0;
						if (mImageScaleType == ImageView.ScaleType.CENTER_INSIDE)
							nScale = 1;
						intent.putExtra("scale", nScale);
						intent.putExtra("index", CameraVideo.this.vPager.getCurrentItem());
						intent.putExtra("time", CameraVideo.this.time);
						startActivity(intent);
					}
				});
		popupView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back, without repeat, closes the popup; returning true for every key means the
				// popup consumes all key events while it has focus.
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getRepeatCount() == 0)) {
					mPopupWindow.dismiss();
				}
				return true;
			}
		});
	}

	public void back_click(View v) {
		finish();
	}

	private void InitGesture() {
		// Single taps are reported only once they cannot become a double tap, so a double tap does
		// not also toggle the tools.
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						SingleClicked();
						return true;
					}

					public boolean onDoubleTap(MotionEvent e) {

						DoubleClicked();
						return super.onDoubleTap(e);
					}

					@Override
					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);
					};
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// A fling does not turn pages; it only warns at the ends, e.g. a rightward
						// fling (e1.x < e2.x) on page 0 shows the first-image toast.
						if (e1.getX() < e2.getX()) {
							if (vPager.getCurrentItem() == 0) {
								Toast.makeText(getApplicationContext(), "亲，已经是第一张了哦",
										Toast.LENGTH_SHORT).show();
							}
						} else if (e2.getX() < e1.getX()) {
							if (vPager.getCurrentItem() == list.size() - 1) {
								Toast.makeText(getApplicationContext(),
										"亲，已经是最后一张了哦", Toast.LENGTH_SHORT)
										.show();
							}
						}
						return false;
					}
				});
	}

	private void ShowBackTool() {
		iv_back.setVisibility(View.VISIBLE);
	}

	private void HideBackTool() {
		iv_back.setVisibility(View.INVISIBLE);
	}

	/**
	 * Both modes toggle the tools; in fit mode the back button is shown again afterwards, so
	 * HideTools does not leave it hidden there.
	 */
	private void SingleClicked() {
		if (mImageScaleType == ImageView.ScaleType.CENTER_CROP) {
			if (mToolsViewContainer.getVisibility() != View.VISIBLE) {
				ShowTools(true);
			} else {
				HideTools(true);
			}
		} else {
			if (mToolsViewContainer.getVisibility() != View.VISIBLE) {
				ShowTools(true);
			} else {
				HideTools(true);
			}
			ShowBackTool();
		}
	}

	/**
	 * Does nothing when the tools are already visible; otherwise it shows them together with the
	 * back button.
	 */
	private void ShowTools(boolean anima) {
		if (mToolsViewContainer.getVisibility() != View.VISIBLE) {
			mToolsViewContainer.clearAnimation();
			mToolsViewContainer.setVisibility(View.VISIBLE);
			if (anima) {
				Animation operatingAnim = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.lock_tool_show);
				LinearInterpolator lin = new LinearInterpolator();
				operatingAnim.setInterpolator(lin);
				mToolsViewContainer.startAnimation(operatingAnim);
			}
			iv_back.setVisibility(View.VISIBLE);
		}
	}

	private void HideTools(boolean anima) {
		// Clearing first stops a running show animation before the hide runs.
		mToolsViewContainer.clearAnimation();
		if (mToolsViewContainer.getVisibility() != View.INVISIBLE) {
			mToolsViewContainer.setVisibility(View.INVISIBLE);
			if (anima) {

				Animation operatingAnim = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.lock_tool_hide);
				LinearInterpolator lin = new LinearInterpolator();
				operatingAnim.setInterpolator(lin);

				mToolsViewContainer.startAnimation(operatingAnim);
			}
			iv_back.setVisibility(View.INVISIBLE);
		}
	}

	public String GetImageURL(int position) {
		return list.get(position).getSrc();
	}

	private void initSensorListener(Context context) {
		sm = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// Accelerometer readings at the game rate; values[0] drives the pan logic in the listener.
		mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// 注册监听函数，采样频率为游戏级
		sm.registerListener(sensorEventListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void DoubleClicked() {

		// Crop to fit hides the tools with animation and keeps the back button; fit to crop hides
		// both at once.
		if (mImageScaleType == ImageView.ScaleType.CENTER_CROP) {
			mImageScaleType = ImageView.ScaleType.CENTER_INSIDE;
			HideTools(true);
			ShowBackTool();
		} else {
			mImageScaleType = ImageView.ScaleType.CENTER_CROP;
			HideTools(false);
			HideBackTool();
		}
		ChangeScaleType(mImageScaleType);
	}


	protected void OnDirectionLeft() {
		log.i("OnDirectionLeft");
		// Null when the current page has no live view, in which case the sensor step is skipped.
		MyImageView v = (MyImageView) mListViews
				.get(vPager.getCurrentItem());

		if (v != null) {
			// When AddTranslateX returns true and this is not the first page, the pager steps back
			// one page.
			if (v.AddTranslateX() && vPager.getCurrentItem() != 0
					) {
				vPager.setCurrentItem(vPager.getCurrentItem() - 1);
			}
		}
	}

	protected void OnDirectionRight() {
		MyImageView v = (MyImageView) mListViews
				.get(vPager.getCurrentItem());

		if (v != null) {
			// The mirror of OnDirectionLeft: it steps forward unless the current page is the last
			// picture.
			if (v.DecTranslateX() && vPager.getCurrentItem() != list.size() - 1) {
				vPager.setCurrentItem(vPager.getCurrentItem() + 1);
			}
		}
	}

	private void ChangeScaleType(ScaleType scaleType) {

		// Only live pages are updated; pages created later take the mode in their load callback.
		for (View iv : mListViews) {
			ImageView v = (ImageView) iv;
			if (v != null)
				v.setScaleType(scaleType);
		}
	}

	/**
	 * Each page object is its view, so isViewFromObject compares by equality, and the count
	 * follows mListViews.
	 */
	class MyViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
			// Removing by index and then inserting null keeps the list size and every other index
			// unchanged.
			mListViews.remove(position);
			mListViews.add(position, null);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			MyImageView iv = new MyImageView(CameraVideo.this);
			// Shown CENTER_INSIDE while the placeholder is displayed; the current mode is set only
			// when loading succeeds, so a failed page stays CENTER_INSIDE.
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			iv.setLayoutParams(layoutParams);

			String imageUrl = GetImageURL(position);

			imageLoader.displayImage(imageUrl, iv, webOptions,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							((ImageView) view).setScaleType(mImageScaleType);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});
			container.addView(iv, 0);

			// Replaces the placeholder at this position so that the sensor and scale code can find
			// the live view.
			mListViews.remove(position);
			mListViews.add(position, iv);
			return iv;

		}

	}
}
