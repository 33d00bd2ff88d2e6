/*
 * Launch screen that chooses between a first-run guide and a timed splash, based on the stored
 * "isfinish1" flag. On a first run it sets the flag at once and shows a six-page guide with dot
 * indicators. It also copies the bundled assets/image pictures to the SD card, records screen
 * metrics into AppApplication, sends a shortcut broadcast and prefetches the newest pictures,
 * scaling five of them into the shared Constants.pngview views. On later runs it shows the splash
 * layout and opens MainActivity after three seconds. Either way it rescans camera photos into
 * AppApplication.cameralist and passes the saved source key and the IMEI to Getbizhidata.
 */
package com.next.flex.bizhi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.activity.setting.ShortcutUtils;
import com.next.flex.bizhi.adapter.ViewPagerAdapter;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.data.NewPicResponse;
import com.next.flex.bizhi.pngviewpage.PngView;
import com.next.flex.bizhi.service.Getbizhidata;
import com.next.flex.bizhi.utils.BaseUtils;
import com.next.flex.bizhi.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class LoadingActivity extends Activity {

	private List<View> views;
	private ViewPagerAdapter vpAdapter;
	private ViewPager vp;
	private Activity activity;
	private ImageView[] dots;
	private int currentIndex;
	private FinalHttp finalHttp;
	private Gson gson;
	private Intent intent;
	/**
	 * Intermediate scaled bitmap, held by zoomImage only until its smaller copy exists.
	 */
	Bitmap scaledBitmap;


	ImgAsyncTask task;
	FinalDb finalDb;
	String source_key;
	SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		finalHttp=new FinalHttp();
		String cookie = BaseUtils.getCookie(activity, "isfinish1");
		// Anything other than a stored "finish", including no cookie at all, counts as a first
		// run.
		if(cookie != null && cookie.length() > 0 && BaseUtils.getCookie(activity, "isfinish1").equals("finish")){
			initView();
			Constants.isGuide=false;
		}else{
			// The flag is written before the guide appears, so a launch that is left during the
			// guide still counts as done next time.
			BaseUtils.setCookie(activity, "isfinish1", "finish");
			guideView();
			// Runs before FirstLoad because ImgAsyncTask scales each picture to
			// AppApplication.height.
			getDeviceInfo();
			addShortcut2Desktop();
			FirstLoad();


		}

		// The camera scan runs on every onCreate and fills the static cameralist anew.
		loadData();
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Falls back to "1" when no source has been saved.
		source_key = preferences.getString("source_key", "1");

		getSource();
	}
	private void loadData() {

		String[] projection={MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DATA,MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
		// Sorted by date_added descending, so cameralist ends up newest first.
		Cursor cursor=getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, " date_added desc");
		AppApplication.cameralist.clear();
		if(cursor!=null&&cursor.moveToFirst()){

			do{
				String path=cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				String folderName=cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));

				// Only rows with a non-empty path in a bucket named "Camera" or "camera" are kept;
				// other albums are skipped.
				if(path!=null&&!"".equals(path)&&("Camera".equals(folderName)||"camera".equals(folderName))){
					NewPic info=new NewPic();
					info.setSrc(path);
					AppApplication.cameralist.add(info);
				}


			}while(cursor.moveToNext());
		}
		if(cursor!=null){
			cursor.close();
		}

	}
	private void getSource(){
		finalDb=FinalDb.create(activity);
		// Stored in the static AppApplication.imei before being passed on.
		AppApplication.imei = BaseUtils.getIMEI(LoadingActivity.this);

		Getbizhidata getbizhidata = new Getbizhidata();
		getbizhidata.loadDataSource(activity,source_key,AppApplication.imei);
	}

	/**
	 * 添加快捷方式
	 */
	private void addShortcut2Desktop() {
		Intent addShortcutIntent = ShortcutUtils.getShortcutToDesktopIntent(activity);
		activity.sendBroadcast(addShortcutIntent);
	}
	/**
	 * Asks for seven of the newest pictures from page 0. On status "0" the whole list becomes
	 * Constants.imageslist, and the first five each get a new PngView in Constants.pngview slots 0
	 * to 4 plus an ImgAsyncTask that downloads and scales that picture.
	 */
	private void FirstLoad() {
		AjaxParams params = new AjaxParams();
		params.put("act", "bz.wallpaper.newest.get");
		params.put("imei", BaseUtils.getIMEI(activity));
		params.put("page", "0");
		params.put("pagesize", "7");
		finalHttp.get("http://wallpaper-api.example/action/", params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				gson =new Gson();
				NewPicResponse barRes =gson.fromJson(t, NewPicResponse.class);
				if (barRes.getStatus() == null
						|| !barRes.getStatus().equals("0")) {
					BaseUtils.showToast("加载图片失败", Toast.LENGTH_LONG);
					return;
				}

				if(barRes.getBizhi().length>0){
					List<NewPic> strList =Arrays.asList(barRes.getBizhi());//jsont转换成list
					List<NewPic> list = new ArrayList<NewPic>(strList);
					Constants.imageslist=list;
					PngView[] mImageViews = Constants.pngview;
					for (int i = 0; i < 5; i++) {
						PngView pngview =new PngView(LoadingActivity.this);
						mImageViews[i]=pngview;
						task =new ImgAsyncTask(LoadingActivity.this,i, mImageViews[i]);
						task.execute(list.get(i).getSrc());

					}
				}

			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				BaseUtils.showToast("获取数据失败", Toast.LENGTH_LONG);
			}
		});
	}

	/**
	 * Downloads one picture off the UI thread, then back on the UI thread shows a copy scaled to
	 * the screen height in its PngView.
	 */
	class ImgAsyncTask extends AsyncTask<String, Integer, Bitmap> {
		int newWidth;
		PngView imgV = null;
		int index;
		public ImgAsyncTask(Context context,int index, PngView imgV){
			this.imgV = imgV;
			this.index = index;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			String imgUrl = params[0];
			HttpURLConnection httpURLConnection = null;
			InputStream stream = null;
			try {
				URL url = new URL(imgUrl);
				httpURLConnection = (HttpURLConnection) url.openConnection();

				stream = httpURLConnection.getInputStream();
				// Any exception yields null, which onPostExecute leaves alone; the stream and the
				// connection are closed either way.
				return BitmapFactory.decodeStream(stream);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(stream != null) {
						stream.close();
					}
					if(httpURLConnection != null){
						httpURLConnection.disconnect();
					}
				} catch(Exception e) {
					e.printStackTrace();

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			if(result != null && result.getWidth() > 0 && result.getHeight() > 0) {

				// Keeps the picture's aspect ratio at full screen height, using integer
				// arithmetic. On a 1920-pixel-high screen a 1000x500 picture becomes 3840 wide,
				// and a 1080x1920 one stays 1080.
				newWidth = AppApplication.height*result.getWidth()/result.getHeight();
				try{
					imgV.setShow(zoomImage(result,newWidth,AppApplication.height));
					if (result != null && !result.isRecycled()) {
						// The downloaded bitmap is released once zoomImage has produced its own
						// scaled copy.
						result.recycle();
						System.gc();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			this.cancel(false);
		}
	}

	/**
	 * Scales with a filtered matrix to exactly newWidth by newHeight, e.g. factor 2.0 both ways
	 * for a 540x960 source sized to 1080x1920. It then copies the result to ARGB_4444, two bytes
	 * per pixel, and recycles the intermediate so only the smaller copy survives.
	 */
	public Bitmap zoomImage(Bitmap bgimage, double newWidth,double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		scaledBitmap = Bitmap.createBitmap(bgimage, 0, 0, (int)width,(int)height,matrix, true);
		Bitmap copy = scaledBitmap.copy(Bitmap.Config.ARGB_4444, false);
		scaledBitmap.recycle();
		scaledBitmap = null;
		System.gc();
		return copy;
	}

	private void initView() {
		setContentView(R.layout.activity_loading);
		Handler handler = new Handler();
		// The Handler is created in onCreate, so the runnable runs on the UI thread three seconds
		// later.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Left by Back during the splash, the app stays closed.
				if (!isFinishing()) {
					goHome();
				}

			}
		}, 3000);

	}
	private void getDeviceInfo() {
		DisplayMetrics metric = new DisplayMetrics();
		LoadingActivity.this.getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		AppApplication.width = metric.widthPixels;
		AppApplication.height = metric.heightPixels;
		AppApplication.density = metric.density;
		AppApplication.densityDpi = metric.densityDpi;

	}
	@SuppressLint("InflateParams")
	private void guideView() {
		setContentView(R.layout.activity_guide);
		LayoutInflater inflater =LayoutInflater.from(this);

		views = new ArrayList<View>();
		// 初始化引导页视图列表
		views.add(inflater.inflate(R.layout.view1, null));
		views.add(inflater.inflate(R.layout.view2, null));
		views.add(inflater.inflate(R.layout.view3, null));
		views.add(inflater.inflate(R.layout.view4, null));
		views.add(inflater.inflate(R.layout.view5, null));
		views.add(inflater.inflate(R.layout.view6, null));

		vpAdapter=new ViewPagerAdapter(views,activity);
		vp = (ViewPager) findViewById(R.id.viewpager);

		initDots();

		// 设置数据
		vp.setAdapter(vpAdapter);
		// 设置监听
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// 设置底部小点选中状态
				setCurrentDot(arg0);

			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// The folder is created first because a FileOutputStream cannot be opened while the parent
		// directory is missing.
		String dir=AppApplication.SD_PATH+"/bizhi/image/";
		File dirFile = new File(dir);
		if (!dirFile.isDirectory()) {
			dirFile.mkdirs();
		}

		// 把 assets/image 下的图片复制到 SD 卡
		AssetManager assets = getAssets();
		try {
			// Each asset is decoded as RGB_565 and rewritten under the same file name as a
			// quality-100 JPEG. Any failure silently stops the loop and leaves earlier copies in
			// place.
			String[] filesName = assets.list("image");
			for (int j = 0; j < filesName.length; j++) {

				InputStream stream = getAssets().open("image/" + filesName[j]);

				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inPreferredConfig = Bitmap.Config.RGB_565;

				Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
				stream.close();

				saveMyBitmap(bitmap, dir+filesName[j]);

			}
		} catch (Exception e) {
		}


	}
	/**
	 * Creates or overwrites the file and writes bmp into it as a quality-100 JPEG; returns false
	 * instead of throwing when any step fails.
	 */
	public boolean saveMyBitmap(Bitmap bmp, String dir) {
		File f = new File(dir);
		boolean result;
		try {
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

		// Expects the R.id.ll layout to hold at least one ImageView child per guide page, in page
		// order; the first dot starts selected.
		dots = new ImageView[views.size()];

		// 循环取得小点图片
		for (int i = 0; i < views.size(); i++) {
			dots[i] = (ImageView) ll.getChildAt(i);

			if (i == 0) {
				dots[i].setImageResource(R.drawable.dot_pre);
			} else {
				dots[i].setImageResource(R.drawable.dot);
			}
		}

		currentIndex = 0;
	}

	/**
	 * 设置当前的小点的位置
	 * 
	 * @param position
	 */
	private void setCurrentDot(int position) {
		// Out-of-range positions and reselecting the current page are ignored; otherwise only the
		// dot at position gets dot_pre.
		if (position < 0 || position > views.size() - 1 || currentIndex == position) {
			return;
		}

		for (int i = 0; i < views.size(); i++) {
			if (position == i) {
				dots[i].setImageResource(R.drawable.dot_pre);
			} else {
				dots[i].setImageResource(R.drawable.dot);
			}
		}

		currentIndex = position;
	}
	private void goHome(){
		// This launch screen finishes itself, so Back from MainActivity does not return here.
		intent=new Intent(activity,MainActivity.class);
		startActivity(intent);
		activity.finish();
	}
}
