/*
 * Runs a full-screen slideshow over the shared Constants.imageslist, starting at the intent's
 * "index" and moving on every "time" seconds until the last picture. Two stacked MyImageView
 * layers do the work: initItem loads the next picture into the front layer, and its load callback
 * starts a random in/out animation pair through show. show then posts a delayed message, and the
 * handler's dismiss copies that picture to the back layer and loads the next one. A confirmed
 * single tap ends the activity once the current picture has loaded, and while resumed,
 * accelerometer tilt pans the front layer sideways.
 */
package com.next.flex.bizhi.pngviewpage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.next.flex.bizhi.R;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.utils.BaseUtils;
import com.next.flex.bizhi.utils.Constants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class ImageSlide extends Activity {
	
	/**
	 * Back layer; holds the previously shown picture so it can be animated out under the next one.
	 */
	private MyImageView gallery;
	/**
	 * Front layer; it is added to the FrameLayout after gallery, so it draws on top and receives
	 * every new picture.
	 */
	private MyImageView galleryFront;
	private GestureDetector gestureDetector;
	
	private DisplayImageOptions webOptions;
	private String url = null;
	/**
	 * Stays false until the first picture has been shown, which lets show skip the out-animation
	 * on the back layer while that layer is still empty.
	 */
	private boolean bShowFront = false;
	
	/**
	 * Scale type applied to a layer once its picture has loaded; initItem first forces
	 * CENTER_INSIDE on the front layer while loading.
	 */
	protected ImageView.ScaleType mImageScaleType = ImageView.ScaleType.CENTER_CROP;

	//动画效果
	int[] animInId = {R.anim.slideshow_show_1, R.anim.slideshow_show_2, R.anim.slideshow_show_3, R.anim.slideshow_show_4, R.anim.slideshow_show_5, R.anim.slideshow_show_6, R.anim.slideshow_show_7,R.anim.slideshow_show_8, R.anim.slideshow_show_9, R.anim.slideshow_show_10};
	/**
	 * Paired with animInId by index, so both arrays must keep the same length; show uses one
	 * random index for both.
	 */
	int[] animOutId = {R.anim.slideshow_hide_1, R.anim.slideshow_hide_2, R.anim.slideshow_hide_3, R.anim.slideshow_hide_4, R.anim.slideshow_hide_5,R.anim.slideshow_hide_6, R.anim.slideshow_hide_7, R.anim.slideshow_hide_8, R.anim.slideshow_hide_9, R.anim.slideshow_hide_10};
	
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Set false when a load starts and true when it completes; SingleClicked reads it to decide
	 * whether a tap may end the slideshow.
	 */
	private boolean isLoad; 
	private int index; //当前显示的图片在LIST中的下标
	FinalBitmap finalBitmap; 
	LinearLayout viewGroup;
	LayoutInflater layoutInflater;
	ImageView imageView;
	List<NewPic> list;
	/**
	 * Seconds between a picture appearing and the next load starting; it is multiplied by 1000 for
	 * the handler delay.
	 */
	private int time;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout lMain = new FrameLayout(this);
		
		gallery= new MyImageView(this);
		gallery.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		gallery.setLayoutParams(layoutParams);
		lMain.addView(gallery);
		
		galleryFront = new MyImageView(this);
		galleryFront.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		galleryFront.setLayoutParams(layoutParams);
		lMain.addView(galleryFront);
		
		lMain.setBackgroundColor(Color.BLACK);
		setContentView(lMain);
		InitGesture();
		
		webOptions = new DisplayImageOptions.Builder()
											.cacheInMemory(true)
											.cacheOnDisc(true)
											.considerExifParams(true)
											.cacheOnDisc(true)
											.bitmapConfig(Bitmap.Config.RGB_565)
											.cacheOnDisc(true)
											.showImageOnLoading(R.drawable.loading_anim)
											.showImageOnFail(R.drawable.image_failed)
											.cacheOnDisc(true)		
								 			.displayer(new SimpleBitmapDisplayer())
								 			.build();
		// The loader must be initialised before initItem calls displayImage below.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		
		// Every index used later refers to this list, so the start index from the intent must lie
		// within it.
		list = Constants.imageslist;
		index = getIntent().getIntExtra("index", 0);
		time = getIntent().getIntExtra("time", 3);
		// A value of 1 selects CENTER_INSIDE (whole picture visible); any other value, including a
		// missing extra, selects CENTER_CROP.
		int nScale = getIntent().getIntExtra("scale", 0);
		if(nScale == 1)
			mImageScaleType = ImageView.ScaleType.CENTER_INSIDE;
		else
			mImageScaleType = ImageView.ScaleType.CENTER_CROP;
		initItem(index); //初始化第一个图片	
	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
	}
	@Override
	protected void onPause() {
		// sm is assigned in onResume, which always runs before onPause, so it is set by the time
		// this runs.
		sm.unregisterListener(sensorEventListener);
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Registering on every resume pairs with the unregister in onPause, so tilt is only read
		// while the activity is resumed.
		initSensorListener(this);
		super.onResume();
	}
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	private void initItem(int num) {
		Log.e("num", num + "");
		// Cleared before each load so that a tap during loading shows a message instead of
		// finishing.
		isLoad =false;
		url = list.get(num).getSrc(); //找到当前图片的地址

		galleryFront.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageLoader.displayImage(url, galleryFront, webOptions,new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			}
			@Override
			public void onLoadingComplete(String imageUri, View arg1, Bitmap bitmap) {
				
					// A failed or cancelled load leaves isLoad false and schedules nothing, so the
					// slideshow halts on that picture.
					isLoad =true;
					// Kept so that dismiss can hand this bitmap to the back layer when the next
					// picture is due.
					CurBitmap = bitmap;
					((MyImageView)arg1).setScaleType(mImageScaleType);
					// Yields 0..9 for any random value: 0.95*10+1 = 10.5, and mod 10 gives 0.5,
					// which casts to 0; 0.3 gives 4.0, which becomes 4.
					int r = (int) ((Math.random() * 10 + 1) % animInId.length);
					show(r);
			}
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {

			}
		});

	}
	
	private void SingleClicked()
	{
		if(isLoad)
		{
			// The slideshow only exits after the current picture has loaded; an earlier tap just
			// reports that loading is in progress.
			BaseUtils.showToast("幻灯播放已取消...", Toast.LENGTH_LONG);
			finish();
		}
		else
		{
			BaseUtils.showToast("图片正在加载...", Toast.LENGTH_LONG);
		}
	}
	private void InitGesture()
	{
		 //按住的手势  
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()   
        { 
			@Override  
            //双击的第二下Touch down时触发  
            public boolean onDoubleTap(MotionEvent e) {  
                return super.onDoubleTap(e);
            }

            
            @Override
            //长按触发  
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);  
            }  
            
            @Override
            //单击确认时触发  
            public boolean onSingleTapConfirmed(MotionEvent e) {
            	// Single-tap confirmation waits out the double-tap window, so a double tap does
            	// not end the slideshow.
            	SingleClicked();
                return true;  
            }  
            
        });
	}
	/**
	 * Switches both layers between CENTER_CROP and CENTER_INSIDE and keeps the choice for later
	 * pictures, because initItem's callback and dismiss reapply mImageScaleType.
	 */
	protected void DoubleClicked()
	{
		if(mImageScaleType == ImageView.ScaleType.CENTER_CROP)
			mImageScaleType = ImageView.ScaleType.CENTER_INSIDE;
	    else
	    	mImageScaleType = ImageView.ScaleType.CENTER_CROP;
	    
		gallery.setScaleType(mImageScaleType);
		galleryFront.setScaleType(mImageScaleType);
		
	}
	
	private void show(int type){
		// 如果当前是显示背景图，那么先将背景图动画移出
		if (bShowFront) {
			Animation anim = AnimationUtils.loadAnimation(this, animOutId[type]);
			gallery.startAnimation(anim);
		}
		// Set before the in-animation so that every later call also animates the back layer out.
		bShowFront = true;
		Animation anim = AnimationUtils.loadAnimation(this, animInId[type]);
		galleryFront.startAnimation(anim);
		// msg.what carries the animation index, and the handler passes it on to dismiss.
		Message msg = new Message();
		msg.what = type;
		// For example, the default time of 3 gives a 3000 ms delay before dismiss runs.
		mHandler.sendMessageDelayed(msg, time * 1000);//延迟time秒执行
	}
	
	/**
	* 渐亮过程结束后，将背景图替换上，并进行下一张图的渐亮显示
	*/
	private void dismiss(int type) {
		// At the last picture nothing is scheduled, so the slideshow stays on the final image; once
		// the slideshow is finished (a tap or back), nothing more is loaded or scheduled.
		if (!isFinishing() && index != list.size() - 1) {// 如果还有下一张图，那么将背景图换成前景图，前景图重新设置为下一张
			// The back layer receives the just-shown picture with the current scale type, so the
			// next show can animate it out while the front layer shows the following one.
			gallery.setScaleType(mImageScaleType);
			gallery.setImageBitmap(CurBitmap);
			// index is only advanced here, after the size check, so it never goes past list.size()
			// - 1.
			index++;
			initItem(index);// 加载下一张图
			
		}
	}
	
	/**
	 * Overrides dispatchMessage rather than handleMessage, so every message sent to it goes
	 * straight to dismiss.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg != null) {
				dismiss(msg.what);
			}
		};
	};
	
	private SensorManager sm;
	private Sensor mSensor;
	protected long lastUpdateTime = 0;
	private Bitmap CurBitmap;
	/**
	 * Minimum gap in milliseconds between accelerometer events that are acted on.
	 */
	protected long CHANGE_TIMEOUT = 20;
	/**
	 * Registers with SENSOR_DELAY_GAME; CHANGE_TIMEOUT further thins the events that
	 * onSensorChanged acts on.
	 */
	private void initSensorListener(Context context) {
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sm.registerListener(sensorEventListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Triggered by a negative x reading; it pushes the front picture's offset toward positive
	 * through AddTranslateX.
	 */
	protected void OnDirectionLeft()
	{
		if(galleryFront!=null){
			galleryFront.AddTranslateX();
		}
	}
	/**
	 * Triggered by a positive x reading; it reduces the front picture's offset through
	 * DecTranslateX, and the view clamps the offset and only pans in CENTER_CROP.
	 */
	protected void OnDirectionRight()
	{
		if(galleryFront!=null){
			galleryFront.DecTranslateX();
		}	
	}
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			long currentUpdateTime = System.currentTimeMillis();
			long timeInterval = currentUpdateTime - lastUpdateTime;
			if (timeInterval < CHANGE_TIMEOUT) {
				return;
			}
			// Updated before the range checks, so out-of-range readings also restart the throttle
			// window.
			lastUpdateTime = currentUpdateTime;
			// values[0] is acceleration along the device x axis in m/s²; readings strictly between
			// -1 and 1 form a dead zone, and magnitudes above 10 are ignored as well.
			if(event.values[0] <= 10 && event.values[0] >= 1)
			{//向右滚动
				OnDirectionRight();
			}
			else if(event.values[0] <= -1 && event.values[0] >= -10)
			{
				OnDirectionLeft();
			}
			else 
			{
				return;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

}
