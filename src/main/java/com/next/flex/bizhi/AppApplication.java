/*
 * Starts before any activity and holds process-wide state in static fields that screens read and
 * fill in. onCreate records the application context and the package's version name and code,
 * creates the Tencent SDK instance, and configures the shared image loader. Screen size and
 * density stay zero until LoadingActivity.getDeviceInfo fills them, and imei stays null until
 * LoadingActivity.getSource sets it.
 */
package com.next.flex.bizhi;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.next.flex.bizhi.data.NewPic;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

public class AppApplication extends Application{
	public static Context context;
	//微信用到的参数
	public static String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

	/**
	 * Both paths are read once, when the class is first loaded.
	 */
	public static  String SD_PATH = Environment.getExternalStorageDirectory().getPath();
	public static  String ROOT_PATH = Environment.getRootDirectory().getPath();
	//启动APP时的屏幕参数
	public static float density;
	public static int width;
	public static int height;
	public static int densityDpi;
	public static String imei;
	public static String key;
	//应用程序 版本名称 已经版本号
	public static String pkName;
	public static String versionName;
	public static int versionCode;
	public static Tencent mTencent;
	// 是否运行
	public static boolean isRun = true;
	//用来存放手机相机目录上的图片
	public static List<NewPic> cameralist = new ArrayList<NewPic>();

	@Override
	public void onCreate() {
		super.onCreate();
		this.context=getApplicationContext();
		//应用程序 版本名称 已经版本号
			getAppInfo();
		mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", getApplicationContext());

		initImageLoader(getApplicationContext());
	}
	/**
	 * Loader threads run at priority 3, two below normal, so they yield to the UI. Each image is
	 * held in the memory cache at one size only, and disk cache files are named by an MD5 of the
	 * image URI. Queued tasks run newest first, so images just scrolled into view load before
	 * older requests.
	 */
	private void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 取得自身应用信息
	 */
	private void getAppInfo() {
		// A failure at any step is printed and leaves the remaining fields as they were, which is
		// null or 0 on a fresh start.
		try {
			AppApplication.pkName = this.getPackageName();
			AppApplication.versionName = this.getPackageManager().getPackageInfo(
					AppApplication.pkName, 0).versionName;
			AppApplication.versionCode = this.getPackageManager()
					.getPackageInfo(AppApplication.pkName, 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getCurProcessName() {
		int id = android.os.Process.myPid();
		String process_name = this.getPackageName();
		android.app.ActivityManager activityManager = (android.app.ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (android.app.ActivityManager.RunningAppProcessInfo procInfo : activityManager
				.getRunningAppProcesses()) {
			if (id == procInfo.pid) {
				process_name = procInfo.processName;
			}
		}
		return process_name;
	}

}
