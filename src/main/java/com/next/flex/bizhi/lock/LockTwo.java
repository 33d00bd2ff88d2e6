/*
 * Runs a lock screen that shows wallpaper pictures in a ViewPager under a clock and date, and
 * finishes when an unlock message or broadcast arrives. The picture list comes from one of four
 * places: the static Constants.imageslocklist when it is non-empty, a background network fetch
 * (MyThread), cached LockNewPic rows in FinalDb, or the bundled assets "image" folder. Two
 * parallel lists are shared state: list holds the picture entries, and mListViews holds one view
 * slot per entry that stays null until the pager builds that page. onCreate must call
 * getHandPrefer before initImageList, and initImageList before initView, because each step reads
 * fields the one before it set. The accelerometer nudges the current image and turns pages; single
 * taps switch the scale type and show or hide the tool bar.
 */
package com.next.flex.bizhi.lock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.activity.setting.Lock;
import com.next.flex.bizhi.data.LockNewPic;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.pngviewpage.MyImageView;
import com.next.flex.bizhi.utils.Constants;
import com.next.flex.bizhi.utils.net.HttpRequestTest;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LockTwo extends Activity {
	private ViewPager vPager;
	private MyViewPagerAdapter pageAdapter;
	private GestureDetector gestureDetector;
	private LinearLayout mToolsViewContainer;
	boolean bShowHand1 = false;
	boolean bShowHand2 = false;
	FinalDb finalDb;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	/**
	 * Picture entries indexed by pager position. The field may be swapped for the shared
	 * Constants.imageslocklist or for a list built by MyThread, so do not cache a reference to it.
	 */
	private List<NewPic> list = new ArrayList<NewPic>();
	/**
	 * Counts page selections since start; the second hint appears only when this is exactly 3.
	 */
	private int pageChanges = 0;
	private DisplayImageOptions webOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Handler handler = new Handler();
	/**
	 * Current scale for loaded pages, switched by single taps. It also picks the sensor throttle
	 * interval in onSensorChanged.
	 */
	protected ImageView.ScaleType mImageScaleType = ScaleType.CENTER_CROP;
	/**
	 * One slot per picture, kept the same size as list; the adapter's page count is this size.
	 */
	private List<View> mListViews;
	protected long lastUpdateTime = 0;
	/**
	 * Minimum gaps between processed sensor events: 20 ms in CENTER_CROP mode and 2000 ms in
	 * CENTER_INSIDE mode.
	 */
	protected final long CHANGE_MOVE_TIMEOUT = 20;
	protected final long CHANGE_INSIDE_TIMEOUT = 2000;
	protected final int SENSOR_CHANGE_WIDTH = 10;
	/**
	 * Accelerometer x readings with a magnitude from 1 up to this bound turn into direction steps.
	 */
	protected final int DEFAULT_START_XVALUE = 10;
	private BroadcastReceiver mCustomReceiver;
	/**
	 * Share image is written here by saveBitmap and then read by onClickShare.
	 */
	private File tmpfile = new File(AppApplication.SD_PATH + "/bizhi/temp.jpg");
	/**
	 * Starting page, first taken from the intent's "index" extra; any loader that finds locksrc in
	 * its list overrides it.
	 */
	private int iIndexSelect;
	private LinearLayout layoutCurtain;
	private CurtainView sliderLayout;
	private ImageView ivTipHand;
	private String time;
	private String date;
	TextView curd_date;
	TextView curd_time;
	private ImageView ivDownArrow;
	/**
	 * Source and key of the last selected picture, read in getHandPrefer and written by savePre;
	 * kstr is the key actually used for loading.
	 */
	private  String locksrc;
    private String lockkey;
    private String kstr;
	private TimeThread timeThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_two);
		finalDb = FinalDb.create(this);
		mListViews = new ArrayList<View>();
		getDeviceInfo();
		mToolsViewContainer = (LinearLayout) findViewById(R.id.bizhi_todo_container);
		vPager = (ViewPager) findViewById(R.id.viewPager);
		ivDownArrow = (ImageView)findViewById(R.id.imageView);
		curd_date = (TextView) findViewById(R.id.curd_date);
		curd_time = (TextView) findViewById(R.id.curd_time);
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
		curd_time.setTypeface(typeFace);
		// Called before initView so that time and date are set when initView copies them into the
		// views.
		getCurDate();
		iIndexSelect = getIntent().getIntExtra("index", 0);
		// Must come before initImageList, which reads lockkey, locksrc and preferences, and before
		// savePre, which uses the editor created here.
		getHandPrefer();
		initImageList();

		// Guarded because savePre indexes list. On the network path list is still empty here, so
		// nothing is saved until a page is selected.
		if ((list != null) && (list.size() > 0))

			savePre(iIndexSelect);

		 initView();
		 // Started after initView so that curd_time exists when the first message 2 arrives.
		 timeThread = new TimeThread();
		 timeThread.start();
	
	}
	
	/**
	 * Every second this recomputes time and date off the UI thread, then sends message 2. Only the
	 * time is pushed to the view; the date is set once in initView. It ends when onDestroy
	 * interrupts it.
	 */
	class TimeThread extends Thread {
		public void run() {
			while (true) {
				try {
					Thread.sleep(1000);
					getCurDate();
					Message msg = mHandler.obtainMessage();
					msg.what = 2;
					mHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
	
	/**
	 * Main-thread handler. Message 1 closes the activity (sliderLayout receives this handler in
	 * initView), and message 2 copies the latest time into the view.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				System.gc();
				LockTwo.this.finish();
				break;
			case 2:
				curd_time.setText(time);
				break;
			}
		}
	};
	@SuppressLint("CommitPrefEdits")
	private void getHandPrefer() {
		// The editor kept here is reused by savePre and commits each time it is called.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		bShowHand1 = preferences.getBoolean("lockgreenhand1", true);
		bShowHand2 = preferences.getBoolean("lockgreenhand2", true);
		locksrc = preferences.getString("locksrc", null);
		lockkey = preferences.getString("lockkey", null);

	}

	/**
	 * Fills list and gives mListViews a matching null slot for every picture. When the static list
	 * is empty, the choice is network fetch if online, else cached rows for kstr, else bundled
	 * assets.
	 */
	private void initImageList() {
		AssetManager assetManager = getAssets();
		if (Constants.imageslocklist.size() == 0) {
		
			
			if (lockkey == null) {
				// Falls back to the "lock_key" preference, defaulting to "1", when no key was
				// saved by savePre.
				kstr = preferences.getString("lock_key", "1");
				// Only the first key of a comma list is kept. "3,5" becomes "3", and "12,5"
				// becomes "12".
				if (kstr.contains(",")) {
					kstr = kstr.substring(0, kstr.indexOf(","));
				}

			} else {
				kstr = lockkey;
			}

			if (!CheckNetState()) {
				
				// escapeSql doubles any quote so that the key stays inside the quoted where
				// clause.
				List<LockNewPic> userList = finalDb.findAllByWhere(
						LockNewPic.class, " key=\"" + escapeSql(kstr) + "\"");

				// Uses the cache only when rows exist and the first row's key is not "-1". Trace:
				// after an assets picture is saved by savePre, lockkey is "-1", the query finds
				// "-1" rows, and this test sends the load back to the assets folder.
				if (userList.size() != 0
						&& (userList == null || userList.size() <= 0 || !"-1".equals(userList.get(0).getKey()))) {

					for (int i = 0; i < userList.size(); i++) {
						LockNewPic lockpic = userList
								.get(i);
						String src = lockpic.getSrc();
						NewPic pic = new NewPic();
						pic.setSrc(src);
						pic.setKey(kstr);
						list.add(pic);
						if (locksrc != null	&& src.equals(locksrc)) {
							iIndexSelect = i;
						}

					}
				} else {
					try {
						// 无网络且没有缓存记录时，使用assets预置图片
						String[] files = assetManager.list("image");
						for (int i = 0; i < files.length; i++) {
							NewPic pic = new NewPic();
							pic.setSrc("assets://image/" + files[i]);
							// "-1" marks bundled pictures, and savePre stores that key with them.
							pic.setKey("-1");
							pic.setLocalname(files[i]);

							list.add(pic);

							if (locksrc != null	&& pic.getSrc().equals(locksrc)) {
								iIndexSelect = i;
							}

						}
					} catch (Exception e) {
					}

				}
			} else {
				// The fetch runs off the UI thread; until it posts its result, list and mListViews
				// are empty.
				MyThread thread = new MyThread(kstr, locksrc);
				new Thread(thread).start();
			}

		} else {

			String key= "";
			if ((Constants.imageslocklist != null)
					&& (Constants.imageslocklist.size() > 0)) {
				// The static list's first entry decides which cached rows are counted below.
				key = Constants.imageslocklist.get(0).getKey();
			}

			List<LockNewPic> userList = finalDb.findAllByWhere(
					LockNewPic.class, " key=\"" + escapeSql(key) + "\"");

			list.clear();
			if ((userList != null) && (userList.size() > 0)) {
				if (CheckNetState()) {
					list = Constants.imageslocklist;
				} else {
					// Offline with cached rows, only as many static entries as there are rows are
					// copied. With 8 rows, entries 0 to 7 are taken.
					for (int i = 0; i < userList.size(); i++) {
						list.add(Constants.imageslocklist.get(i));
					}
				}
			} else {
				list = Constants.imageslocklist;
			}

			
			for (int i = 0; i < list.size(); i++) {
				NewPic pic = list.get(i);

				String src = pic.getSrc();
				if (locksrc != null && src.equals(locksrc)) {
					iIndexSelect = i;
				}

			}
		}
		// One null slot per picture keeps getCount equal to list.size() until the adapter fills
		// the slots.
		for (int i = 0; i < list.size(); i++) {
			mListViews.add(i, null);
		}
	}

	private void initView() {

		ivTipHand = (ImageView) findViewById(R.id.imagehand);
		// The first hint shows until the tip is tapped once, which clears lockgreenhand1.
		if (bShowHand1) {
			ivTipHand.setVisibility(View.VISIBLE);
		} else {
			ivTipHand.setVisibility(View.GONE);

		}
		ivTipHand.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				ivTipHand.setVisibility(View.GONE);
				// The tip view serves both hints. When pageChanges is 3 the second hint is being
				// shown, so lockgreenhand2 is cleared; otherwise lockgreenhand1 is.
				if (pageChanges == 3) {
					editor = preferences.edit();
					editor.putBoolean("lockgreenhand2", false);
					editor.commit();

				} else {
					editor = preferences.edit();
					editor.putBoolean("lockgreenhand1", false);
					editor.commit();
				}

			}
		});

 		
 		layoutCurtain = (LinearLayout) findViewById(R.id.img_curtddain_ad);
 	    // Alpha 100 out of 255 makes the curtain background partly transparent.
 	    layoutCurtain.getBackground().setAlpha(100);
 	    
 	     curd_date.setText(date);
 	     curd_time.setText(time);
		 InitGesture();
		 pageAdapter = new MyViewPagerAdapter();
		 vPager.setAdapter(pageAdapter);
		vPager.setCurrentItem(iIndexSelect); 
		 // Caches in memory and on disk, decodes in RGB_565 (two bytes per pixel), and shows the
		 // loading and failure drawables while loading or after a failed load.
		 webOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.cacheOnDisc(true)
			.bitmapConfig(Config.RGB_565)
			.cacheOnDisc(true)
			.showImageOnLoading(R.drawable.loading_anim)
			.showImageOnFail(R.drawable.image_failed)
			.cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
	
											
 // Feeds every touch to the gesture detector and returns false, so the ViewPager still receives
 // the event and can swipe.
 vPager.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		vPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				
				// Each selected page is persisted, so the next launch restores it through locksrc
				// and lockkey.
				savePre(arg0);
				

				// pageChanges counts page changes. On the third change, and one second later, the
				// same hint image comes back with the tap tip if lockgreenhand2 is still set.
				pageChanges++;
				// The check reads pageChanges when the delayed task runs, not when it is posted.
				// If a third change is followed by a fourth within the second, the task sees 4 and
				// shows nothing.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (bShowHand2) {
							if (pageChanges == 3) {
								ivTipHand.setVisibility(View.VISIBLE);
								ivTipHand.setImageResource(R.drawable.cilcktip);
							}
						}

					}
				}, 1000);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		
		    // The worker thread only posts to mHandler, so the animation is built and started on
		    // the main thread.
		    ivDownArrow.measure(50, 50);
		    new Thread(new Runnable(){  
		        @Override  
		        public void run() { 
		        mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						 // Moves the arrow vertically from 20% to 50% of the parent's height over
						 // 2 s, and reverses on each repeat so that it bobs up and down.
						 TranslateAnimation ta1 = new TranslateAnimation(
				                 Animation.RELATIVE_TO_PARENT, 0f,
				                 Animation.RELATIVE_TO_PARENT, 0f,
				                 Animation.RELATIVE_TO_PARENT, 0.2f,
				                 Animation.RELATIVE_TO_PARENT, 0.5f
				                 );
				            	ta1.setDuration(2000);
				                ta1.setStartTime(0);
				                ta1.setRepeatCount(Integer.MAX_VALUE);
				                ta1.setRepeatMode(Animation.REVERSE);
				             ivDownArrow.startAnimation(ta1);
					}
				});            
		          
		        }  
		    }).start();
		    sliderLayout = (CurtainView)findViewById(R.id.slider_layout);
 		   	// CurtainView gets the handler and activity; a message 1 sent through it finishes this
 		   	// screen.
 		   	sliderLayout.setMainHandler(mHandler);
 			sliderLayout.setActivity(LockTwo.this);
	}

	 /**
	  * Saves the picture at a position as the current lock picture in preferences. A picture with
	  * a non-null key is also stored as a LockNewPic row, unless a row with the same src already
	  * exists. The position must be valid for list.
	  */
	 private void savePre(int arg0) {
			
			
			 String src  =GetImageURL(arg0);
			 String key = GetImageKey(arg0);
			 editor.putString("locksrc", src);
			 editor.putString("lockkey", key);
				editor.commit();
				if(key != null){
				LockNewPic lockpic = new LockNewPic();
				lockpic.setKey(key);
				lockpic.setSrc(src);
				
				List<LockNewPic> userList = finalDb
						.findAllByWhere(LockNewPic.class, " src=\"" + escapeSql(src)
								+ "\"");

				if ((userList == null) || (userList.size() == 0)) {
					finalDb.save(lockpic);
				}
				}
								
			}

	 // 转义查询条件中的双引号
	 private static String escapeSql(String value) {
		 // Example: a"b becomes a""b, and null passes through unchanged.
		 return value == null ? null : value.replace("\"", "\"\"");
	 }
	 
	 
	/**
	 * A null slot (page not built yet) is ignored. When the view's AddTranslateX returns true, the
	 * pager steps back one page unless it is on page 0.
	 */
	protected void OnDirectionLeft() {
		
		if (mListViews.size() == 0) {
			return;
		}
		MyImageView v = (MyImageView) mListViews.get(vPager.getCurrentItem());
		if (v != null) {
			if (v.AddTranslateX()) {
				if (vPager.getCurrentItem() != 0) {
					vPager.setCurrentItem(vPager.getCurrentItem() - 1);
				}
			}
		}
	}

	/**
	 * Mirror of OnDirectionLeft, using DecTranslateX and stopping at the last index, list.size() -
	 * 1.
	 */
	protected void OnDirectionRight() {
		if (mListViews.size() == 0) {
			return;
		}
		MyImageView v = (MyImageView) mListViews.get(vPager.getCurrentItem());
		if (v != null) {
			if (v.DecTranslateX()) {
				if (vPager.getCurrentItem() != list.size() - 1) {
					vPager.setCurrentItem(vPager.getCurrentItem() + 1);
				}
			}
		}
	}


	/**
	 * Passes the saved temp image path, the app label and req_type 5 to the shared Tencent
	 * instance; BaseUiListener receives the result.
	 */
	private void onClickShare() {
		Bundle params = new Bundle();
		params.putString("imageLocalUrl",
				tmpfile.getPath());
		params.putString("appName", getApplicationName());
		params.putInt("req_type",
				5);
		AppApplication.mTencent.shareToQQ(this, params, new BaseUiListener());
	}

	public String getApplicationName() {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {   
		        packageManager = getApplicationContext().getPackageManager();   
		        applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		        applicationInfo = null;
		}
		// The label comes from the package's ApplicationInfo through the PackageManager.
		String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
		    
		return applicationName;
	}

 	/**
 	 * Registers at game rate. onResume calls this and onPause unregisters, so each visible period
 	 * has exactly one registration.
 	 */
 	private void initSensorListener(Context context) {
		sm = (SensorManager) context.getSystemService(SENSOR_SERVICE); 
 	    mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
 	    sm.registerListener(sensorEventListener,  
		mSensor,  
		SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Set in onResume and used by onPause for unregistering.
	 */
	private SensorManager sm;
	private Sensor mSensor;
	private SensorEventListener sensorEventListener = new SensorEventListener() {  

		@Override  
		public void onAccuracyChanged(Sensor sensor, int accuracy) {  

		}  
		  
		@Override      
		public void onSensorChanged(SensorEvent event) {  
		 long currentUpdateTime = System.currentTimeMillis();  
		 // Throttle: in CENTER_CROP mode an event 15 ms after the last processed one is dropped,
		 // and one 25 ms after is handled. In CENTER_INSIDE mode the gap must reach 2000 ms.
		 long timeInterval = currentUpdateTime- lastUpdateTime;                
		if ((timeInterval < CHANGE_MOVE_TIMEOUT && mImageScaleType == ScaleType.CENTER_CROP)  
		|| (timeInterval < CHANGE_INSIDE_TIMEOUT && mImageScaleType == ScaleType.CENTER_INSIDE)) {  
		return;  
		}  
		lastUpdateTime = currentUpdateTime;  
		// x from 1 to 10 steps right, and x from -10 to -1 steps left. Readings between -1 and 1,
		// or beyond ±10, do nothing; for example, x = 3.5 calls OnDirectionRight.
		if (event.values[0] <= DEFAULT_START_XVALUE && event.values[0] >= 1 ) {  
		OnDirectionRight();  
		} else if (event.values[0] <= -1 && event.values[0] >= -DEFAULT_START_XVALUE) {  
		OnDirectionLeft();  
		}
		} 
		
	}; 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// HOME is consumed by returning true; all other keys get default handling.
		if (KeyEvent.KEYCODE_HOME == keyCode) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	 @Override
	 protected void onPause() {
		// Undoes exactly what onResume registered, in the same pairing.
		sm.unregisterListener(sensorEventListener);  
		UnregisterCustom();
		super.onPause();
	 }
	
	@Override
	protected void onResume() {
		initSensorListener(this);
		RegisterCustom();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Interrupting ends TimeThread's loop through its InterruptedException return.
		timeThread.interrupt();
		super.onDestroy();
	}
	
	private void InitGesture() {
 		// Single taps go to SingleClicked. Flings only show an end-of-list toast on the first or
 		// last page, and return false so the pager still handles the swipe.
 		gestureDetector = new GestureDetector(this, new SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return super.onDoubleTap(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				SingleClicked();
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

				// A rightward fling (start x less than end x) on page 0 shows the first-picture
				// toast; a leftward fling on the last page shows the last-picture toast.
				if (e1.getX() < e2.getX()) {

					if (vPager.getCurrentItem() == 0) {
						Toast.makeText(LockTwo.this.getApplicationContext(), "亲，已经是第一张了哦", Toast.LENGTH_SHORT).show();
					}

				} else if (e2.getX() < e1.getX()) {
					if (vPager.getCurrentItem() == list.size() - 1) {
						Toast.makeText(LockTwo.this.getApplicationContext(), "亲，已经是最后一张了哦", Toast.LENGTH_SHORT).show();
					}

				}
				return false;
			}
		});
	}

	public void lockmore(View v) {
		// Opens the lock settings screen; a new-task flag is added to the intent.
		Intent intent = new Intent(LockTwo.this, Lock.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}

	/**
	 * Loads the current picture into a throwaway ImageView, writes it to tmpfile, and shares it
	 * only after the write succeeds. A failed or cancelled load does nothing.
	 */
	public void lockshare(View v) {
		ImageView ivView = new ImageView(this);
		String path = AppApplication.SD_PATH + "/bizhi/";
		File dir = new File(path);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		String str = GetImageURL(vPager.getCurrentItem());
		imageLoader.displayImage(str, ivView, webOptions, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String arg0, View arg1) {
							}

							@Override
							public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

							}

							@Override
							public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
								if (saveBitmap(tmpfile, arg2)) {
									onClickShare();
								}
							
							}

							@Override
							public void onLoadingCancelled(String arg0, View arg1) {

							}
				});
	}
	
	 /**
	  * Only a completed share gives feedback, a success toast; cancel and error are ignored.
	  */
	 private class BaseUiListener implements IUiListener {
			protected void doComplete(JSONObject values) {
			}

			@Override
			public void onCancel() {
			}
			@Override
			public void onComplete(Object arg0) {
			Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();

			}
			@Override
			public void onError(UiError e) {
			}
			}
	

	 /**
	  * These getters index list directly, so an out-of-range position throws
	  * IndexOutOfBoundsException.
	  */
	 public  String GetImageName(int position) {
		 
	 		return list.get(position).getLocalname();

	 }

	 public String GetImageKey(int position) {

	     return  list.get(position).getKey();
	 }
	 
	 public  boolean saveBitmap(File file,Bitmap bm) {
		 
			// An existing file is deleted first, and the image is written as JPEG at quality 100.
			// The result tells the caller whether the file was written.
			if (file.exists()) {
				file.delete();
			}
			
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
						return false;
					}
					out.flush();
				} finally {
					// Closing in finally releases the stream even when compress fails or flush
					// throws.
					out.close();
				}
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		
	}


	/**
	 * CENTER_CROP switches to CENTER_INSIDE and shows the tools; the other way round hides them.
	 * Every built page is then rescaled, and the new mode also changes the sensor throttle.
	 */
	private void SingleClicked() {
		
		if (mImageScaleType == ScaleType.CENTER_CROP) {
			mImageScaleType = ScaleType.CENTER_INSIDE;
			ShowTools(true);
		} else {
			mImageScaleType = ScaleType.CENTER_CROP;
			HideTools(true);
		}
		ChangeScaleType(mImageScaleType);
	}

	private void ShowTools(boolean anima) {
		// Shows only from a hidden state, so repeated calls do not restart the animation.
		if (mToolsViewContainer.getVisibility() != View.VISIBLE) {
			mToolsViewContainer.clearAnimation();
			mToolsViewContainer.setVisibility(View.VISIBLE);
			if (anima) {
				Animation operatingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.lock_tool_show);
				LinearInterpolator lin = new LinearInterpolator();
				operatingAnim.setInterpolator(lin);
				mToolsViewContainer.startAnimation(operatingAnim);
			}
		}
	}

	private void HideTools(boolean anima) {
		// Uses INVISIBLE, so ShowTools' != VISIBLE test still sees the container as hidden.
		mToolsViewContainer.clearAnimation();
		if (mToolsViewContainer.getVisibility() != View.INVISIBLE) {
			mToolsViewContainer.setVisibility(View.INVISIBLE);
			if (anima) {
				Animation operatingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.lock_tool_hide);
				LinearInterpolator lin = new LinearInterpolator();
				operatingAnim.setInterpolator(lin);
				mToolsViewContainer.startAnimation(operatingAnim);
			}
		}
	}

	/**
	 * Null slots are skipped; their pages get mImageScaleType when their image finishes loading.
	 */
	private void ChangeScaleType(ScaleType scaletype) {
		Iterator<View> it = mListViews.iterator();
		while (it.hasNext()) {
			ImageView v = (ImageView) it.next();
			if (v != null) {
				v.setScaleType(scaletype);
			}
		}
	}

	public String GetImageURL(int position) {
		
		return list.get(position).getSrc();
		
	}
	
	private boolean CheckNetState(){
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifistate = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobilestate = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// True only when the Wi-Fi or the mobile network is CONNECTED; other network types are not
		// checked.
		return ((wifistate != null && wifistate.getState() == NetworkInfo.State.CONNECTED)
				|| (mobilestate != null && mobilestate.getState() == NetworkInfo.State.CONNECTED));
	}
	
	
	private void getDeviceInfo() {

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Screen size and density are stored in shared static fields on AppApplication.
		AppApplication.width = metric.widthPixels; // 屏幕宽度（像素）
		AppApplication.height = metric.heightPixels; // 屏幕高度（像素）
		AppApplication.density = metric.density; // 屏幕密度
		AppApplication.densityDpi = metric.densityDpi; // 屏幕密度dpi

	}
	
	 /**
	  * Builds zero-padded strings; 9:05 becomes "09:05". Calendar.MONTH is zero-based, hence the
	  * +1, so March (2) becomes "03". The weekday is read from a separate new Date.
	  */
	 private void getCurDate() {
			
			final Calendar c = Calendar.getInstance();
			 c.setTimeZone(TimeZone.getDefault());
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH) + 1;//获取当前月份
			String mon;
			if (mMonth < 10) {
				mon = "0" + mMonth;
			} else {
				mon = "" + mMonth;
			}

			int mDay = c.get(Calendar.DAY_OF_MONTH);
			String day;
			if (mDay < 10) {
				day = "0" + mDay;
			} else {
				day = "" + mDay;
			}
			
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			
			String hour;
			if (mHour < 10) {
				hour = "0" + mHour;
			} else {
				hour = "" + mHour;
			}
			
			int mMinute = c.get(Calendar.MINUTE);
			String minute;
			if (mMinute < 10) {
				minute = "0" + mMinute;
			} else {
				minute = "" + mMinute;
			}
			
			
			time = hour + ":" + minute;
			date = "" + mYear +  "年" + mon + "月" + day + "日" +" "+getWeekOfDate(new Date());

	}

	public static String getWeekOfDate(Date dt) {
		String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);

		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives an array index
		// from 0 to 6. A Wednesday is 4, so it maps to index 3.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		
		if (w < 0) {
			w = 0;
		}

		return weekDays[w];
	}
	private void UnregisterCustom(){
		if(mCustomReceiver != null){
			unregisterReceiver(mCustomReceiver);
			mCustomReceiver = null;
		}
	}
	
	/**
	 * The null check keeps it to one registration. On the unlock action the receiver unregisters
	 * itself and finishes the activity.
	 */
	private void RegisterCustom() {
		if(mCustomReceiver == null){
			mCustomReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					UnregisterCustom();
					System.gc();
					LockTwo.this.finish();
				}
			};
			IntentFilter filter = new IntentFilter("com.android.lock.unlock");
			registerReceiver(mCustomReceiver, filter);
		}
	}
	
	class MyViewPagerAdapter extends PagerAdapter {

		public MyViewPagerAdapter() {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

 
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are matched by identity with the object returned from instantiateItem.
			return arg0.equals(arg1);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The slot is reset to null rather than removed, so the indexes stay aligned with
			// list.
			container.removeView(mListViews.get(position));
			mListViews.remove(position); 
			mListViews.add(position, null);
		
		}

 
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Starts in CENTER_INSIDE, then switches to the current mImageScaleType once the image
			// has loaded. The view is stored in its slot so that sensors and scale toggles can
			// reach it.
			MyImageView iv = new MyImageView(LockTwo.this);
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			iv.setLayoutParams(layoutParams);
			String str = GetImageURL(position);
		
			imageLoader.displayImage(str, iv, webOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					((ImageView) arg1).setScaleType(mImageScaleType);
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {

				}
			});
				
			container.addView(iv, 0);
			mListViews.remove(position); 
			mListViews.add(position, iv); 
			return iv;
		}

	}
	
	/**
	 * Fetches the picture list for a key and replaces list on the UI thread.
	 */
	class MyThread extends Thread {
		NewPic pic;
		String key;
		String locksrc;
		
		public MyThread(String pkey, String strsrc) {
			// A key that is not a number throws NumberFormatException here. Keys of 0 or less
			// become 1, so "-1" from assets pictures is fetched as "1".
			int iKey = Integer.parseInt(pkey);
			if (iKey <= 0) {
				iKey = 1;
				
			}

			key = iKey + "";

			locksrc = strsrc;

		}

		public void run() {

			HttpRequestTest test = new HttpRequestTest();
			try {

				String json = test.testSendGetRequest(key, AppApplication.imei);
				JSONObject ob;
				try {
					// A null response becomes "", which JSONObject rejects with a JSONException
					// that is caught below.
					if (json == null) {
						json = "";
					}
					ob = new JSONObject(json);

					String status = ob.getString("status");

					// Only status "0" is used; "bizhi" holds the array as a string and is parsed a
					// second time.
					if ("0".equals(status)) {
						String bizhiJson = ob.getString("bizhi");

						JSONArray data = new JSONArray(bizhiJson);
					

						// Both lists are rebuilt together on the UI thread, so each picture keeps a
						// matching null slot and the pager is told at once.
						final List<NewPic> newlist = new ArrayList<NewPic>();
					    for (int i = 0; i < data.length(); i++) {

							pic = new NewPic();
							String src = data.getJSONObject(i).getString("src");
							pic.setSrc(src);
							pic.setKey(key);
							newlist.add(pic);
							if (locksrc != null && src.equals(locksrc)) {
								// Written on this thread and read by the UI runnable below when it
								// restores the page.
								iIndexSelect = i;
							}
						}
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								list = newlist;
								mListViews.clear();
								for (int i = 0; i < newlist.size(); i++) {
									mListViews.add(i, null);
								}
								pageAdapter.notifyDataSetChanged();
								vPager.setCurrentItem(iIndexSelect); 

								
							}
						});
						
					}

				} catch (JSONException e) {
					e.printStackTrace();

				}

			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

	}
}
