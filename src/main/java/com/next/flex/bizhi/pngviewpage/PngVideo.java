/*
 * Shows a swipeable full-screen gallery of the NewPic items passed in the launching intent,
 * loading each page's image through Universal Image Loader, and lets the user download it, share
 * it to QQ, set it as wallpaper, hand it to another app or start a slideshow. mListViews keeps one
 * slot per picture; the adapter fills a slot when its page is created and resets it to null when
 * the page is destroyed, and tilt handling and ChangeScaleType act only on filled slots.
 * mImageScaleType is shared state: a double tap toggles it between cropped and whole-image
 * display, and it decides how taps treat the back button, how often tilting is handled, and which
 * scale the slideshow gets. Each action fetches the current page's bitmap through the loader into
 * a throwaway ImageView and does its work in the completion callback.
 */
package com.next.flex.bizhi.pngviewpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.data.NewPic;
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

public class PngVideo extends Activity  implements PullToRefreshView.OnRefreshListener {
	private ViewPager  vPager;
	private MyViewPagerAdapter	 pageAdapter;
	private List<NewPic> list;
	private GestureDetector gestureDetector;
	/**
	 * Tilt events closer together than this many milliseconds are dropped in cropped mode;
	 * CHANGE_INSIDE_TIMEOUT is the same limit for whole-image mode, and DEFAULT_START_XVALUE is
	 * the largest sideways reading that still counts as a tilt.
	 */
	protected final long CHANGE_MOVE_TIMEOUT=20;
	protected final long CHANGE_INSIDE_TIMEOUT=2000;
	protected final int SENSOR_CHANGE_WIDTH=10;
	protected final int DEFAULT_START_XVALUE=10;
	
	private LayoutInflater layoutInflater;
	
	private LogUtil log=new LogUtil();
	
	private ImageView iv_back,hand_tip;
 	private ViewGroup mToolsViewContainer;
 	
 	private PopupWindow mPopupWindow;
 	private int time,iIndexSelect;
 	public ImageLoader imageLoader =ImageLoader.getInstance();
 	private DisplayImageOptions webOptions;
 	
 	private SensorManager sm; 
    private Sensor mSensor; 
 	
    protected ImageView.ScaleType mImageScaleType = ScaleType.CENTER_CROP;
    FinalDb finalDb;
    /**
     * Shared scratch file for sharing and for "set as"; each of those actions overwrites it before
     * using it.
     */
    private File tmpfile = new File(AppApplication.SD_PATH+"/bizhi/temp.jpg");
    /**
     * One entry per picture, null until the adapter creates that page; its size is the adapter's
     * page count, so it must stay the same length as list.
     */
    private List<View>      mListViews = new ArrayList<View>();
    /**
     * Time of the last accelerometer event that got past the throttle in onSensorChanged.
     */
    protected long lastUpdateTime = 0;
    
    PullToRefreshView mPullToRefreshView;
	/**
	 * Number of page selections since this screen opened; the delayed tip checks and the tip click
	 * handler compare it with 1, 4 and 7.
	 */
	private int pageChanges=0;
	/**
	 * Whether each of the three tips is still enabled, read from preferences in getHandPrefer.
	 */
	boolean  bShowHand1=false,bShowHand2=false,bShowHand3=false;
	private SharedPreferences preferences;
	private Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finalDb = FinalDb.create(PngVideo.this);
		setContentView(R.layout.activity_image_preview);
		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.pull_view_main);
        mPullToRefreshView.setOnRefreshListener(this);
		// The caller must pass the start position as "index" and the pictures as an
		// ArrayList<NewPic> under "listobj"; without the list, list.size() below throws.
		iIndexSelect=getIntent().getIntExtra("index", 0);
		list=(ArrayList<NewPic>)(getIntent().getSerializableExtra("listobj"));
		// Pre-fills one null slot per picture so the adapter reports list.size() pages and
		// instantiateItem/destroyItem can replace slots by position.
		for(int i=0;i<list.size();i++)
		{
			mListViews.add(i, null);
		}
		// Must run before InitView, whose touch listener forwards every event to gestureDetector.
		InitGesture();
		// Runs before InitView so the tip flags are loaded before the first onPageSelected can
		// read them.
		getHandPrefer();
		InitHand();
		
		InitView();
	}
	@SuppressLint("CommitPrefEdits") 
	private void getHandPrefer() {
		// Read which hand tips still need to be shown
		preferences= PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		this.bShowHand1 = preferences.getBoolean("greenhand1", true);
		this.bShowHand2 = preferences.getBoolean("greenhand2", true);
		this.bShowHand3 = preferences.getBoolean("greenhand3", true);
	}
	@Override  
	protected void onPause() {  
	    // sm is assigned in onResume, which always runs before onPause, so the listener registered
	    // there is the one removed here and no tilt paging happens while the screen is in the
	    // background.
	    sm.unregisterListener(sensorEventListener);  
	    super.onPause();  
	}  
	
	 @Override
	 protected void onResume() {  
	    // Gets the sensor manager and registers the accelerometer listener again each time the
	    // screen comes to the front.
	    initSensorListener(this);  
	    super.onResume();  
	 }  
	
	@Override
	public void onRefresh() {
		// The pull-down gesture closes the screen, using video_close as the exit animation.
		finish();
		overridePendingTransition(0,R.anim.video_close);
	}
	private void InitHand() {
		hand_tip=(ImageView)findViewById(R.id.hand_tip);
		// Tapping a visible tip hides it and, going by how many page changes have happened, saves
		// the matching flag as false so that tip is never shown again; a tap at any other count
		// only hides it.
		hand_tip.setOnClickListener(new android.view.View.OnClickListener(){
			
			public void onClick(View v) {
		    	hand_tip.setVisibility(View.GONE);
		    	if(pageChanges==1){
		    		editor = preferences.edit();
		    		editor.putBoolean("greenhand1", false);
		    		editor.commit();
		    	}else if(pageChanges==4){
		    		editor = preferences.edit();
		    		editor.putBoolean("greenhand2", false);
		    		editor.commit();
		    	}else if(pageChanges==7){
		    		editor = preferences.edit();
		    		editor.putBoolean("greenhand3", false);
		    		editor.commit();
		    	}
			}});
	}
	private void InitView() {
		mToolsViewContainer = (ViewGroup)findViewById(R.id.bizhi_todo_container);
		iv_back=(ImageView)findViewById(R.id.iv_back);
		vPager=(ViewPager) findViewById(R.id.vPager);
		pageAdapter=new MyViewPagerAdapter();
		
		vPager.setAdapter(pageAdapter);
		// Called before the page change listener is set, so the starting page does not count
		// toward pageChanges.
		vPager.setCurrentItem(iIndexSelect);
	
		 // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory; memory and
		 // disc caching let the later download, share and wallpaper actions reuse the bitmap this
		 // pager already loaded.
		 webOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)  
				.cacheOnDisc(true)  
			    .considerExifParams(true)  
				.cacheOnDisc(true)  
				.bitmapConfig(Bitmap.Config.RGB_565)  
				.cacheOnDisc(true)
				.showImageOnLoading(R.drawable.loading_anim)
				.showImageOnFail(R.drawable.image_failed).cacheOnDisc(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
		
		 imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));  
		// Returns false so the ViewPager still receives the event and handles swipes itself; the
		// gesture detector only watches the events.
		vPager.setOnTouchListener(new android.view.View.OnTouchListener(){
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}});
		
		vPager.setOnPageChangeListener(new OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// pageChanges counts page selections since this screen opened; the tips belong to
				// the 1st, 4th and 7th selection.
				pageChanges=pageChanges+1;
				// Each enabled tip waits one second and is shown only if pageChanges still equals
				// its target then, so swiping on quickly skips it; for example, after selections 1
				// and 2 within a second, the first tip's check sees 2 and shows nothing.
				if(bShowHand1) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(pageChanges==1){
								// The first tip keeps whatever image hand_tip already has, while
								// the later two set their own drawable.
								hand_tip.setVisibility(View.VISIBLE);
							}
						}
					}, 1000);
				
				}
				if(bShowHand2) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(pageChanges==4){
								hand_tip.setVisibility(View.VISIBLE);
								hand_tip.setImageResource(R.drawable.doubleclick);
							}
						}
					}, 1000);
				
				}
				if(bShowHand3) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(pageChanges==7){
								hand_tip.setVisibility(View.VISIBLE);
								hand_tip.setImageResource(R.drawable.pulldown);
							}
						}
					}, 1000);
				
				}
			}});
		
	}
	public  boolean 
    saveBitmap(final File file,final Bitmap bm) {

    log.i("保存图片");
    // Any old file is deleted first, so the JPEG is written at full quality 100 into a fresh file.
    // Exceptions are only printed; the caller is told by the result whether the file was written.
    if (file.exists()) {
            file.delete();
    }
    try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                    // close in the finally block still runs when compress fails and false is
                    // returned.
                    if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                            return false;
                    }
                    out.flush();
            } finally {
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
	public void download(View view)
	{
		// Reads the page from the pager at click time, so the picture record and the URL both
		// refer to the page shown now.
		iIndexSelect=vPager.getCurrentItem();
		final NewPic newPic=list.get(iIndexSelect);
		String str = GetImageURL(iIndexSelect);
		ImageView ivView=new ImageView(this);
		// The throwaway ImageView only serves as a target so the callback receives the full
		// Bitmap, usually from the cache the pager filled.
		imageLoader.displayImage(str, ivView, webOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				
			}

			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				Toast.makeText(PngVideo.this, "下载失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
				
			}

			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				// The file is named after the picture's key under the bizhi folder on the SD path,
				// so downloading the same picture again replaces the earlier file.
				File file = new File(AppApplication.SD_PATH+"/bizhi/"+newPic.getKey()+".jpg");
				
				if (!saveBitmap(file, arg2)) {
					Toast.makeText(PngVideo.this, "下载失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// Type 1 marks the record as downloaded; it is stored through FinalDb only after
				// the file was written, so a failed save leaves the database unchanged.
				newPic.setType(1);
				finalDb.save(newPic);
				Toast.makeText(PngVideo.this, "下载成功", Toast.LENGTH_SHORT).show();
			}

			
		});
		
	}
	public  void shareImage(View view)
	{
 		// Creates the bizhi folder if needed, because saveBitmap writes tmpfile there and cannot
 		// create folders itself.
 		String path=AppApplication.SD_PATH+"/bizhi/";
 		boolean isDirectory = new File(path).isDirectory();
 		if (!isDirectory) {
 			new File(path).mkdirs();
 		}
 		
 		String str = GetImageURL(vPager.getCurrentItem());
		ImageView ivView=new ImageView(this);
		imageLoader.displayImage(str, ivView, webOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				
			}

			// A failed load shows no message, so the share silently does not happen.
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			}

			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
				
			}

			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				// Sharing starts only once the bitmap is on disk, because the share request refers
				// to the image by its local file path.
				if (saveBitmap(tmpfile, arg2)) {
					onClickShare();
				}
			}
		});
	}
	private void onClickShare() {	
		Bundle params = new Bundle();
		// The share request sends the temp file path and this app's label; the result comes back
		// to BaseUiListener.
		params.putString("imageLocalUrl", tmpfile.getPath());
		params.putString("appName", getApplicationName());
		params.putInt("req_type", 5);

		AppApplication.mTencent.shareToQQ(this, params, new BaseUiListener());

	}
	public String getApplicationName() {
		// Looks up this package's info and returns the label shown for the app on the device.
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = getApplicationContext().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		String applicationName =(String) packageManager.getApplicationLabel(applicationInfo);
		return applicationName;
	}
	/**
	 * Receives the result of the QQ share: only a completed share produces a message, while errors
	 * and cancels are ignored.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object response) {
			Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
		}

		protected void doComplete(JSONObject values) {

		}
	}

	public void setBizhi(final View view)
	{
		try {
			// Captured once as final so the callback marks the same record that was loaded, even
			// if the user swipes on before it finishes.
			final int ind=vPager.getCurrentItem();
			String str = GetImageURL(ind);
			ImageView ivView=new ImageView(this);
			imageLoader.displayImage(str, ivView, webOptions, new ImageLoadingListener() {
	
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
					
				}
	
				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					Toast.makeText(PngVideo.this, "设置失败", Toast.LENGTH_SHORT).show();
				}
	
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
					
				}
	
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					// Sets the system wallpaper directly from the loaded bitmap; if that throws,
					// the record is left unmarked and a failure message is shown.
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(PngVideo.this);
					try {
						wallpaperManager.setBitmap(arg2);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(PngVideo.this, "设置失败", Toast.LENGTH_SHORT).show();
						return;
					}
					// Type 2 marks the record as set as wallpaper before it is saved to the
					// database.
					list.get(ind).setType(2);
					finalDb.save(list.get(ind));
					Toast.makeText(PngVideo.this, "设置成功", Toast.LENGTH_SHORT).show();
				}
	
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void PlaySlider(View view)
	{
		showTimeDialog();
	}
	public void setLockBizhi(final View v)
	{
		try {
			String str = GetImageURL(vPager.getCurrentItem());
			ImageView ivView=new ImageView(this);
			imageLoader.displayImage(str, ivView, webOptions, new ImageLoadingListener() {
	
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
					
				}
	
				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					Toast.makeText(PngVideo.this, "设置失败", Toast.LENGTH_SHORT).show();
				}
	
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
					
				}
	
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					// The other app gets the image as a file URI, so the bitmap is first written
					// to the shared temp file.
					if (!saveBitmap(tmpfile, arg2)) {
						Toast.makeText(PngVideo.this, "设置失败", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = createSetAsIntent(Uri.fromFile(tmpfile), "image/jpeg");
					intent.addFlags(0); 
					// The chooser lists every app that accepts an ATTACH_DATA intent for a JPEG,
					// so the user picks which one uses the image.
					startActivity(Intent.createChooser(intent, "请选择"));
				}
	
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@SuppressLint("DefaultLocale") 
	public Intent createSetAsIntent(Uri uri, String mimeType) {
	    // Only file URIs have their type worked out from the extension; any other scheme keeps the
	    // mimeType argument.
	    if (uri.getScheme().equals("file")) {
	        // For "/x/temp.jpg" the text after the last dot is "jpg", which MimeTypeMap maps to
	        // "image/jpeg".
	        int i = uri.getPath().lastIndexOf('.');
	        if (i != -1) {
	            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.getPath().substring(i + 1).toLowerCase());
	        }
	    }

	    // ATTACH_DATA asks the receiving app to use the data, here the image file, with the type
	    // both set on the intent and repeated as a "mimeType" extra.
	    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
	    intent.setDataAndType(uri, mimeType);
	    intent.putExtra("mimeType", mimeType);
	    return intent;
	}
	
	
	
	@SuppressLint("InflateParams") private void showTimeDialog()
	{
		 layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
	    View popupView=layoutInflater.inflate(R.layout.slideshow, null);
	    // The last argument makes the popup focusable, which lets the key listener below see the
	    // back key.
	    mPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,true);
	    mPopupWindow.setTouchable(true); 
	    popupView.setFocusableInTouchMode(true);

	   // The delay starts at 3 seconds and is reset every time the dialog opens, even if the user
	   // chose another value last time.
	   time=3;

        mPopupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        final TextView slideshow_sec=(TextView)popupView.findViewById(R.id.slideshow_sec);
        
        SeekBar seekBar = (SeekBar)popupView.findViewById(R.id.slideshow_seekbar);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The seek bar gives extra seconds on top of a 3-second minimum: progress 0 gives
				// 3 and progress 7 gives 10.
				time=progress+3;
				slideshow_sec.setText(time+"秒");
			}
		});
        popupView.findViewById(R.id.slideshow_start).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mPopupWindow.dismiss();
				Intent intent = new Intent(PngVideo.this,
						ImageSlide.class);
				// The slideshow receives 1 for whole-image display and 0 for cropped, along with
				// the current page index and the delay in seconds.
				int nScale = 0;
				if(mImageScaleType == ScaleType.CENTER_INSIDE) nScale = 1;
				intent.putExtra("scale",nScale);
				intent.putExtra("index", vPager.getCurrentItem());
				intent.putExtra("time",time);
	 
				startActivity(intent);
			}

		});
        popupView.setOnKeyListener(new android.view.View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// The back key closes the popup only on its first press, not on auto-repeat;
				// returning true consumes every key, so nothing else in the popup handles key
				// presses.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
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
		gestureDetector=new GestureDetector(this,new GestureDetector.SimpleOnGestureListener(){

			
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				DoubleClicked();
				// A double tap toggles the display mode; the super call's result is returned to
				// the detector.
				return super.onDoubleTap(e);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				
				// A fling only gives feedback at the ends: toward the right on the first page or
				// toward the left on the last page shows a toast. Returning false leaves the
				// actual page change to the ViewPager.
				if(e1.getX()<e2.getX()){

					if(vPager.getCurrentItem()==0){
						
						Toast.makeText(getApplicationContext(), "亲，已经是第一张了哦", Toast.LENGTH_SHORT).show();
					}
				}
				
				else if(e2.getX()<e1.getX()){

					if(vPager.getCurrentItem()==list.size()-1){
						
						Toast.makeText(getApplicationContext(), "亲，已经是最后一张了哦", Toast.LENGTH_SHORT).show();
					}
				}
					
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// onSingleTapConfirmed fires only once the tap cannot become a double tap, so a
				// double tap never also toggles the tools.
				SingleClicked();
				return true;
			}

			
			
		});
	}
	private void ShowBackTool() {
		iv_back.setVisibility(View.VISIBLE);
	}
	private void HideBackTool() {
		iv_back.setVisibility(View.INVISIBLE);
	}

	private void SingleClicked() 
	{
		// Both modes toggle the tool bar; in whole-image mode the back button is shown again
		// afterwards, so it stays visible even when HideTools has just hidden it.
		if(mImageScaleType == ScaleType.CENTER_CROP)
		{
			if(mToolsViewContainer.getVisibility() != View.VISIBLE)	{ShowTools(true);}
			else {HideTools(true);}
		}
		else
		{
			if(mToolsViewContainer.getVisibility() != View.VISIBLE){ShowTools(true);}
			else {HideTools(true);}
			ShowBackTool();
		}
		
	}
	private void ShowTools(boolean anima) 
	{
		// Does nothing if the tools are already visible; otherwise it first clears any hide
		// animation still running, and the back button appears together with the tools.
		if(mToolsViewContainer.getVisibility() != View.VISIBLE)
        {
			mToolsViewContainer.clearAnimation();
        	mToolsViewContainer.setVisibility(View.VISIBLE);
        	if(anima)
        	{
        		Animation operatingAnim =
                		AnimationUtils.loadAnimation(getApplicationContext(), R.anim.lock_tool_show);
        		LinearInterpolator lin = new LinearInterpolator();
        		operatingAnim.setInterpolator(lin);
        		mToolsViewContainer.startAnimation(operatingAnim);
        	}
			iv_back.setVisibility(View.VISIBLE);
        }
	}
	private void HideTools(boolean anima) 
	{
		// The animation is cleared even when the tools are already hidden, so a show animation
		// still running is stopped either way.
		mToolsViewContainer.clearAnimation();
    	if(mToolsViewContainer.getVisibility() != View.INVISIBLE)
    	{
    		mToolsViewContainer.setVisibility(View.INVISIBLE);
    		if(anima)
    		{
    			Animation operatingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.lock_tool_hide);
    			LinearInterpolator lin = new LinearInterpolator();
    			operatingAnim.setInterpolator(lin);
    			mToolsViewContainer.startAnimation(operatingAnim);
    		}
    		iv_back.setVisibility(View.INVISIBLE);
    	}
	}

	public String GetImageURL(int position)
	{
		return list.get(position).getSrc();
	}
	private void initSensorListener(Context context) {  
		  
        sm = (SensorManager) context.getSystemService(SENSOR_SERVICE);  
  
        mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  
  
        sm.registerListener(sensorEventListener, mSensor, SensorManager.SENSOR_DELAY_GAME);  
    }  
	
	private void DoubleClicked()
    {
        // Switching to whole-image mode hides the tools with an animation but keeps the back
        // button; switching back to cropped hides both at once without animation.
        if(mImageScaleType == ScaleType.CENTER_CROP)
        {
        	mImageScaleType = ScaleType.CENTER_INSIDE;
        	HideTools(true);
        	ShowBackTool();
        }
        else
        {
        	mImageScaleType = ScaleType.CENTER_CROP;
        	HideTools(false);
        	HideBackTool();
        }
        // Applies the new mode to every page that exists now; pages created later take
        // mImageScaleType in their load callback.
        ChangeScaleType(mImageScaleType);
    }
    
    protected void OnDirectionLeft()
    {
    	log.i("OnDirectionLeft");
    	// The current slot is null if that page has not been created yet, and then the tilt is
    	// ignored.
    	MyImageView v = (MyImageView)mListViews.get(vPager.getCurrentItem());
    	if(v != null)
    	{
    		// If AddTranslateX returns true, the pager moves back one page unless it is already on
    		// the first page.
    		if(v.AddTranslateX())
    		{
    			if(vPager.getCurrentItem() != 0)
    				vPager.setCurrentItem(vPager.getCurrentItem() - 1);
    		}
    	}
    }

    protected void OnDirectionRight()
    {
    	MyImageView v = (MyImageView)mListViews.get(vPager.getCurrentItem());
    	if(v != null)
    	{
    		// If DecTranslateX returns true, the pager moves on one page unless it is already on
    		// the last page.
    		if(v.DecTranslateX())
    		{
    			if(vPager.getCurrentItem() != list.size()-1 )
    				vPager.setCurrentItem(vPager.getCurrentItem() + 1);
    		}
    	}
    }

    private void ChangeScaleType(ScaleType scaletype)
    {
    	for(View v:mListViews)
    	{
    		// Skips empty slots, which belong to pages not currently created.
    		if(v != null)
    			((ImageView)v).setScaleType(scaletype);
    	}
    }
    
	
    class MyViewPagerAdapter extends PagerAdapter{
        
	 	
				
		public MyViewPagerAdapter(){
		
		}

		@Override
		public int getCount() {
			// Equals list.size() as long as slots are only ever replaced in place, never added or
			// removed without a replacement.
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its view itself, which instantiateItem returns.
			return  arg0.equals(arg1);
		}
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
		
			container.removeView(mListViews.get(position));
			// Removing and re-adding null at the same position keeps the list length and every
			// other index unchanged.
			mListViews.remove(position);
            mListViews.add(position,null);  
		}



		@Override
		public Object instantiateItem(ViewGroup container, int position){
			
			MyImageView iv = new MyImageView(PngVideo.this);
			// Starts in whole-image mode while the loading drawable shows; the completion callback
			// then switches to the current mode.
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(  
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT); 
			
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
				public void onLoadingCancelled(String arg0, View arg1) {
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) 
				{
					((ImageView)arg1).setScaleType(mImageScaleType);
				}

				
			});
        	// Added at index 0 of the container; the pager matches pages by the returned object,
        	// not by child order.
        	container.addView(iv,0);
        	mListViews.remove(position);
        	// Stores the new view in this page's slot so tilt handling and ChangeScaleType can
        	// find it.
        	mListViews.add(position, iv);
			return iv;
		
		}
		
	}


	private SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override  
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {  
	    }  
	  
		@Override  
	    public void onSensorChanged(SensorEvent event) {  
	    	// Events are handled at most once per 20 ms in cropped mode and once per 2000 ms in
	    	// whole-image mode; lastUpdateTime moves forward for every event that passes, even one
	    	// whose tilt is too small to act on.
	    	long currentUpdateTime = System.currentTimeMillis();  
	        long timeInterval = currentUpdateTime - lastUpdateTime;  
	        // Throttle tilt handling: short interval when cropped, long one when the whole image is shown
	        if (timeInterval < CHANGE_MOVE_TIMEOUT
	        	&& mImageScaleType == ScaleType.CENTER_CROP)
	            return;
	        if (timeInterval < CHANGE_INSIDE_TIMEOUT
	        	&& mImageScaleType == ScaleType.CENTER_INSIDE)
	            return;  
	  
	        lastUpdateTime = currentUpdateTime;  
	  
	        // values[0] is the accelerometer's x-axis reading in m/s²: from 1 to 10 calls
	        // OnDirectionRight and from -10 to -1 calls OnDirectionLeft; readings between -1 and 1
	        // or beyond ±10 are ignored. For example, 4.2 goes right, -3.0 goes left and 0.5 does
	        // nothing.
	        if (event.values[0] <= DEFAULT_START_XVALUE
	        	&& event.values[0] >= 1) {
	            OnDirectionRight();  
	        } else if (event.values[0] <= -1 && event.values[0] >= -DEFAULT_START_XVALUE) {  
	            OnDirectionLeft();  
	        }  
	    }  
	};  
}
