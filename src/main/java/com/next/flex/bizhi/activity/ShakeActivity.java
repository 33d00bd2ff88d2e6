/*
 * Short-lived screen that changes the wallpaper while playing two animations in turn. On each
 * resume it sets one wallpaper: online it picks a random entry from Constants.imagessourcelist,
 * downloads it through LoadBitmapTask and sets it through SetWallpaperTask, with a 1.5 s timer
 * falling back to the next bundled image in assets; offline it uses the bundled image at once. The
 * bitmap field carries the picture between these steps, and the handler moves work from timer and
 * background threads onto the main thread by message code. A touch, the back key or the animation
 * timer's second tick broadcasts "android.shake.one" and finishes.
 */
package com.next.flex.bizhi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.service.Getbizhidata;
import com.next.flex.bizhi.utils.BaseUtils;
import com.next.flex.bizhi.utils.Constants;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class ShakeActivity extends Activity {
	ImageView infoOperatingIV;
	Animation operatingAnim;
	Animation operatingAnim2;
	Getbizhidata data;
	// Allows only one wallpaper set per resume. Whichever comes first clears it: the download
	// finishing with a picture in LoadBitmapTask.onPostExecute, or the 1.5 s timer falling back to
	// a bundled image. The other path then does nothing.
	final AtomicBoolean isGET = new AtomicBoolean(true);
	// Picture to set as wallpaper, written by LoadBitmapTask and loadFile and read by
	// SetWallpaperTask on its background thread.
	Bitmap bitmap = null;
	Timer timer;
	TimerTask task;
	Timer animTimer;
	TimerTask animTask;
	// Address of the image to download, set by loadRandom or loadUrl before message 5 is posted.
	String url;
	// One-shot fallback timer made anew on each online resume; its task clears both fields after
	// running.
	Timer gettimer;
	TimerTask gettask;
	private FinalHttp finalHttp;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	// Number of animTimer firings so far; only the first and second are acted on.
	int tick=0;
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	String imei;
	// Index, within the file list of the assets image folder, of the next bundled picture; stored
	// in default preferences under imgtag.
	int imgtag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shakeshake);
		finalHttp = new FinalHttp();
		// Initializes the shared ImageLoader with the default configuration; getBitmapFromCache
		// needs it initialized to reach the disk cache.
		ImageLoaderConfiguration config=ImageLoaderConfiguration.createDefault(this.getApplicationContext());
	    imageLoader.init(config);
		infoOperatingIV = (ImageView) findViewById(R.id.img);
		// 加载动画
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.changebizhi);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		operatingAnim2 = AnimationUtils.loadAnimation(this, R.anim.changebizhi2);
		LinearInterpolator lin2 = new LinearInterpolator();
		operatingAnim2.setInterpolator(lin2);
		if (operatingAnim != null) {
			infoOperatingIV.startAnimation(operatingAnim);
		}
		animTimer=new Timer();
		animTask=new TimerTask() {
			@Override
			public void run() {
				tick++;
				// The first tick runs on the timer thread, so the animation swap is posted to the
				// handler, which runs on the main thread where views may be touched.
				if(tick==1){
					Message msg = handler.obtainMessage();
					msg.what = 1;
					handler.sendMessage(msg);
				}else {
					animTimer.cancel();
					animTimer=null;
					animTask=null;
					sendBroadcast(new Intent("android.shake.one"));
					finish();
				}
			}
		};
		// Fires every 3 s. The first tick, at 3 s, swaps to the second animation. The second tick,
		// at 6 s, broadcasts "android.shake.one", finishes and ends the timer, so this screen stays
		// up for about 6 s. Closed earlier, onDestroy ends it.
		animTimer.schedule(animTask, 3000,3000);
		data = new Getbizhidata();
		kstr = getIntent().getStringExtra("kstr");
		imei = getIntent().getStringExtra("ime");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		// 0 when nothing has been stored yet, so the first bundled picture comes first.
		imgtag = preferences.getInt("imgtag",0);
	}

	String kstr;
	// Message codes: 1 swaps to the second animation, 2 starts SetWallpaperTask, 5 starts
	// LoadBitmapTask on the current url. Created on the main thread, so the AsyncTasks are started
	// from there.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				operatingAnim.cancel();
				infoOperatingIV.startAnimation(operatingAnim2);
			}else if(2==msg.what){
				SetWallpaperTask task = new SetWallpaperTask();
				task.execute();
			}else if(5==msg.what){
				LoadBitmapTask task = new LoadBitmapTask();
				task.execute(url);
			}
		};
	};

	// Builds a loader configuration with lowered thread priority, one cached size per image in
	// memory, MD5-hashed disk file names and newest-first task order.
	private void initImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		imageLoader.init(config);
	}
	// True when either wifi or mobile data is connected; onResume uses it to choose between
	// download and bundled image.
	private boolean CheckNetState() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifistate = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobilestate = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// devices without a mobile or wifi radio return null here
		return (wifistate != null && wifistate.getState() == NetworkInfo.State.CONNECTED)
				|| (mobilestate != null && mobilestate.getState() == NetworkInfo.State.CONNECTED);
	}
		
	// Sets the shared bitmap field as the wallpaper off the main thread; it ignores its parameters
	// and returns null on every path, so onPostExecute receives nothing.
	private class SetWallpaperTask extends AsyncTask<String, Integer, Bitmap> {
		
		protected void onPreExecute() {
			}

		@Override
		protected Bitmap doInBackground(String... params) {
		try {
			// When the download or decode gave no bitmap, bitmap is null and nothing is set. A
			// failure inside setWallpaper is ignored.
			if(bitmap==null){
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendBroadcast(new Intent("android.shake.one"));
			finish();
			return null;
		}
		try {
			setWallpaper(bitmap);
		} catch (Exception e) {
		}
			return null;
		}

		protected void onProgressUpdate(Integer... progresses) {
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
		}

		@Override
		protected void onCancelled() {
		}
	}
	// Downloads the image at params[0] on a background thread, storing it in the shared bitmap
	// field as well as returning it.
	private class LoadBitmapTask extends AsyncTask<String, Integer, Bitmap> {
		
		protected void onPreExecute() {
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			String uri=params[0];
			bitmap=getBitmapFromNetWork(uri);
			return bitmap;
		}
		
		protected void onProgressUpdate(Integer... progresses) {
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// compareAndSet claims the single set allowed this resume; if the fallback timer
			// already claimed it, or the download gave null, no wallpaper is set from here.
			if(bitmap != null && isGET.compareAndSet(true, false)){
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
	// Sets the bundled picture at index imgtag from assets/image and advances the stored index for
	// next time. Any failure, such as a missing folder or an index past the end, finishes the
	// activity.
	private void loadFile() {
		try {
			String[] files = getAssets().list("image");
			InputStream is = getAssets().open("image/"+files[imgtag]);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving memory for a
			// large wallpaper.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			SetWallpaperTask task = new SetWallpaperTask();
			task.execute();
			// Wraps to the first picture after the last, e.g. with 4 files index 3 is followed by
			// 0. Only the stored value changes; the imgtag field is reread in onCreate.
			if (imgtag == files.length - 1) {
				editor.putInt("imgtag",0);
			}  else {
				editor.putInt("imgtag",imgtag+1);
			}
			editor.commit();
		}  catch (Exception e) {
			finish();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	// Re-arms the one-set rule on every resume so returning to the screen sets a new wallpaper.
	isGET.set(true);
		if(CheckNetState()){
			// loadRandom starts the download; the timer below gives it 1.5 s before the bundled
			// image is used instead.
			loadRandom();
			gettimer=new Timer();
			gettask=new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread; loadFile only runs if the download has not already
					// claimed the set.
					if(isGET.compareAndSet(true, false)){
						loadFile();
					}
					gettimer=null;
					gettask=null;
				}
			};
			gettimer.schedule(gettask, 1500);
		}
		else {
			loadFile();
		}
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the animation timer so it cannot broadcast or finish after the activity is gone;
		// the local copy guards against the timer task nulling the field meanwhile.
		Timer t = animTimer;
		if (t != null) {
			t.cancel();
		}
	}
	// Requests the image with GET and a 5 s read timeout and decodes the body only on HTTP 200.
	// Any other status or any exception gives null; the stream and connection are closed in
	// finally either way. Called from LoadBitmapTask's background thread.
	private Bitmap getBitmapFromNetWork(String imageUrl) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		HttpURLConnection conn = null;
		URL url;
		try {
			url = new URL(imageUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(5 * 1000);

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(inputStream);
			} else {
				System.out.println("图片请求失败");
			}
		} catch (Exception e) {
			System.out.println("e=" + e.toString());
		} finally {
			try {
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				System.out.println("e=" + e.toString());
			}
		}
		return bitmap;
	}

	private void loadRandom() {
		if(Constants.imagessourcelist != null&& Constants.imagessourcelist.size()>0){
			int length = Constants.imagessourcelist.size();
			int[] keys = new int[length];
			for (int k = 0; k < length; k++) {
				if (Constants.imagessourcelist.get(k) != null) {
					// Every non-null entry's key must parse as an int, or parseInt throws here.
					// Only the length of keys is used afterwards.
					keys[k] = Integer.parseInt(Constants.imagessourcelist.get(k).getKey());
				}
			}
			// Math.random is in [0, 1), so e.g. with 5 entries index is 0 to 4.
			int index = (int) (Math.random() * keys.length);
			url = Constants.imagessourcelist.get(index).getSrc();
			System.out.println("uri-----------str-------1------>" + url);
			// The message hands the download to the handler, which starts LoadBitmapTask from the
			// main thread.
			Message msg = handler.obtainMessage();
			msg.what = 5;
			handler.sendMessage(msg);
		}else{
			// An empty or missing source list falls back to the bundled images.
			loadFile();
		}
	}

	// Requests one random wallpaper of category AppApplication.key, sending the device IMEI, and
	// on success downloads it through message 5. A failure is only passed to the superclass.
	private void loadUrl() {
		AjaxParams params = new AjaxParams();
		params.put("act", "bz.wallpaper.category.randOne.get");
		params.put("category", AppApplication.key);
		params.put("imei", BaseUtils.getIMEI(this));
		finalHttp.get("http://api.example/action/", params,
				new AjaxCallBack<String>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
					}
					@Override
					public void onSuccess(String json) {
						super.onSuccess(json);
						// The body is trimmed by 22 leading characters and 1 trailing one before
						// JSON parsing, e.g. a 30-character body leaves characters 22 to 28;
						// bodies of 22 characters or fewer are ignored.
						if (json != null && json.length() > 22) {
							String content = json.substring(22, json.length() - 1);
							try {
								JSONObject item = new JSONObject(content);
								// A missing src key throws JSONException, which is printed, and no
								// download starts.
								url=item.getString("src");
								Message msg = handler.obtainMessage();
								msg.what = 5;
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	// Looks up uri in the ImageLoader disk cache and decodes the cached file, or returns null when
	// it is not cached.
	public Bitmap getBitmapFromCache(String uri) {
		System.out.println("siz---as---------------" + uri);
		File discCache = DiskCacheUtils.findInCache(uri, imageLoader.getDiskCache());
		return  ( discCache == null) ? null : BitmapFactory.decodeFile(discCache.getPath());
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back finishes the screen and broadcasts, like a touch; returning true skips the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			sendBroadcast(new Intent("android.shake.one"));
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch's first event ends the screen; its moves and lift send nothing more.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
			sendBroadcast(new Intent("android.shake.one"));
		}
		return super.onTouchEvent(event);
	}
}
