/*
 * Runs as a sticky foreground service that changes the wallpaper on a timer, opens ShakeActivity
 * when the device is shaken, and shows the LockTwo lock activity in place of the system keyguard.
 * onStartCommand reads the default shared preferences and, depending on the intent action or on a
 * start without an action, sets up the shake listener, the wallpaper timer, the lock-picture
 * download and the screen-state receiver. The timer posts to autoHandler, which starts a worker
 * thread that calls handler directly; handler also starts ShakeActivity and spawns the
 * lock-picture download. Screen-off and screen-on broadcasts launch LockTwo unless a call is
 * active, and every disable of the system keyguard first re-enables the previous keyguard lock.
 */
package com.next.flex.bizhi.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.activity.ShakeActivity;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.lock.LockTwo;
import com.next.flex.bizhi.utils.BaseUtils;
import com.next.flex.bizhi.utils.Constants;
import com.next.flex.bizhi.utils.net.HttpRequestTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BizhiService extends Service {
    /**
     * 自动更换壁纸的timer
     */
    Timer timer;
    /**
     * 自动更换壁纸的timerTask
     */
    TimerTask task;
    /**
     * Assigned only in onStartCommand; handler and the shake runnable read it, so they depend on
     * onStartCommand having run first.
     */
    SharedPreferences preferences;
    /**
     * Created in initBizhiInfo; each onStartCommand branch that schedules the wallpaper timer
     * calls initBizhiInfo first, so MSG_SETWALLPAPER finds it set.
     */
    Getbizhidata data;
    /**
     * Kept between timer runs, so a failed fetch leaves the previous picture in place.
     */
    Bitmap bitmap;
    /**
     * Set to source_key by initBizhiInfo, but MSG_GET_BITMAP overwrites it with lock_key, so later
     * wallpaper fetches and ShakeActivity extras use the lock key until initBizhiInfo runs again.
     */
    String kstr = "0";
    /**
     * Also copied to AppApplication.imei, which MyThread reads when it requests the lock pictures.
     */
    String imei;
    /**
     * 设置好间隔的自动时间之后，设置为true，否则为false
     */
    boolean isAuton = true;
    public final int MSG_SETWALLPAPER = 2;
    public final int MSG_START_SHAKE_ACTIVITY = 3;
    public final String ACTION = "com.next.flex.bizhi.service.bizhiservice";
    /**
     * Registered in onCreate and unregistered in onDestroy; it sets shakeone back to true so
     * another shake can open ShakeActivity.
     */
    MyReceiver shakeReceiver;
    ShakeListener mShakeListener;
	private static final int MSG_GET_BITMAP = 4;

    /**
     * 配置文件设置的间隔自动更换的时间间隔，单位是分钟
     */
    int minutes = 0;

    /**
     * 开启或关闭主动选择模式，从配置文件中获取
     */
    boolean shake = true;
    /**
     * 锁屏开关，为false时开启锁屏
     */
    boolean lock = true;

    /**
     * 摇动后是否允许再次启动ShakeActivity
     */
    boolean shakeone = true;

    /**
     * Read with default "1" when MSG_GET_BITMAP is handled, then parsed as an integer by MyThread.
     */
    String lock_key;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Built once and reused by StartLock; FLAG_ACTIVITY_NEW_TASK is needed because the
        // activity is started from a Service context.
        lockIntent = new Intent(BizhiService.this, LockTwo.class);
		lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// An empty notification with id 1 is enough for startForeground here and keeps the process
		// at foreground priority.
		Notification notification = new Notification();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		startForeground(1, notification);
		mTelephonyManager =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Keeps callflag current so screen events do not start the lock while the phone is ringing
		// or off hook.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Only creates a keyguard lock without disabling anything; ReDisableSystemLock later
		// replaces it with a fresh one.
		mKeyguardLock= mKeyguardManager.newKeyguardLock("LockTwo");

		// Listens for ACTION_SHAKE_ONE only, which re-arms the one-shot ShakeActivity launch.
		shakeReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SHAKE_ONE);
		registerReceiver(shakeReceiver, filter);
    }

    /**
     * 根据当前的网络状态判断网络是否是连接的
     * @return
     */
    private boolean CheckNetState() {
        // Returns true when either Wi-Fi or mobile reports CONNECTED; a missing NetworkInfo for
        // either type counts as not connected.
        boolean flag = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        State wifistate = wifiInfo != null ? wifiInfo.getState() : null;
        State mobilestate = mobileInfo != null ? mobileInfo.getState() : null;
        if (wifistate != null && State.CONNECTED == wifistate || (null != mobilestate && State.CONNECTED == mobilestate)) {
            flag = true;
        }
        return flag;
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // START_STICKY applies to a restart without an action, where the system may pass a null
        // intent; START_REDELIVER_INTENT is used when an action is given, so that same intent is
        // delivered again after a kill.
        int result = START_STICKY;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String source_key = preferences.getString("source_key", "");
        // 开启主动选择
        shake = preferences.getBoolean("shake", false);
        // Defaults to true, and true means the custom lock screen is off.
        lock = preferences.getBoolean("lock", true);
        if (null != intent && null != intent.getAction()) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("action.start.shake.activity")) {
                initBizhiInfo(source_key);
                initStartShakeActivity();
            } else if (action.equalsIgnoreCase("action.auto.change.wallpaper")) {
                initBizhiInfo(source_key);
                AutoChangeWallPaperPro();
            }else if (action.equalsIgnoreCase("com.android.lock.start.unlock")) {

				// This branch does not check the lock preference; StartLock still checks it before
				// showing LockTwo.
				if (CheckNetState()) {
					Message msg = handler.obtainMessage();
					msg.what = MSG_GET_BITMAP;
					handler.sendMessage(msg);
				}
				ReDisableSystemLock();
				RegisterScreen();
			}else if (action.equalsIgnoreCase("com.android.lock.stop.unlock")) {
				//取消屏幕状态监听广播
				UnregisterScreen();
				//重新开启系统键盘锁
				if(mKeyguardLock != null){
					// Cleared to null so the next ReDisableSystemLock creates a new keyguard lock
					// instead of re-enabling this one again.
					mKeyguardLock.reenableKeyguard();
					mKeyguardLock=null;
				}
			}
            result = START_REDELIVER_INTENT;
        } else {
        	//开启锁屏程序
			if (!lock) {
				//检查网络是否可用,下载锁屏图片
				if (CheckNetState()) {
					Message msg = handler.obtainMessage();
					msg.what = MSG_GET_BITMAP;
					handler.sendMessage(msg);
				}
				//禁用系统键盘锁
				ReDisableSystemLock();
				//注册屏幕状态监听广播
				RegisterScreen();
			}
            // Without an action, every feature is set up from the preferences: lock screen, shake
            // listener when shake is false, and the wallpaper timer.
            initBizhiInfo(source_key);
            if (!shake) {
                initStartShakeActivity();
            }
            AutoChangeWallPaperPro();
        }
        return result;
    }
    
    /**
     * Used as the prefix of the alarm broadcast action built in AlarmManangerTimer.StartSet.
     */
    private String Tag = BizhiService.class.getSimpleName();
	
	private Intent lockIntent = null;
	private KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	//通话中为true
	private boolean callflag=false;
	
	private TelephonyManager mTelephonyManager;
	private MyPhoneStateListener mPhoneStateListener = new MyPhoneStateListener();

	  /**
	   * Broadcast action that ReceiverMyReceiver handles by allowing the next shake to open
	   * ShakeActivity again.
	   */
	  final String ACTION_SHAKE_ONE = "android.shake.one";  
    private class MyReceiver extends BroadcastReceiver {
  		@Override
  		public void onReceive(Context context, Intent intent) {

  			String action = intent.getAction();
  			if(ACTION_SHAKE_ONE.equals(action)){
  				shakeone=true;
  			}
  		}
  	};
    
	//计时器
    private class AlarmManangerTimer 
    {
    		/**
    		 * Wraps a one-shot AlarmManager alarm: the alarm sends a broadcast with a unique
    		 * action to a receiver registered for that action only, and the receiver runs the
    		 * stored Runnable.
    		 */
    		public AlarmManangerTimer(Context context)
    		{
    			mContext=context;
    		}
    		    
    		private AlarmManager am;
    		private BroadcastReceiver mReceiver;
    		private Context mContext;
    		private Runnable mRunnable;
    		private PendingIntent mSender;
    		private Random random=new Random();
    		
    		/**
    		 * nextInt can be negative, so the action string can contain a minus sign.
    		 */
    		private int Random()
    		{
    			return random.nextInt();
    		}
    		
    		public void StartSet(long time,String tag,Runnable runnable)
    		{
    			am=(AlarmManager) BizhiService.this.getSystemService(Context.ALARM_SERVICE);
    			mRunnable=runnable;
    			mReceiver=CreateReceiver();
    			// Makes the action unique per alarm, e.g. tag "T", current time 5000 and random -7
    			// give "T5000_-7", so two alarms never share a receiver or PendingIntent.
    			String action=tag+String.valueOf(System.currentTimeMillis())+"_"+String.valueOf(Random());
    			IntentFilter filter = new IntentFilter(action);
    			mContext.registerReceiver(mReceiver, filter);
    			Intent intent=new Intent(action);
    			// Request code and flags are both 0; the PendingIntent is still distinct because
    			// the intent action differs each time.
    			mSender = PendingIntent.getBroadcast(mContext, 0, intent, 0);  
    		
    			// RTC_WAKEUP takes wall-clock time and wakes the device when the alarm fires.
    			am.set(AlarmManager.RTC_WAKEUP, time, mSender);
    			
    		}
    		
    		public void Cancel()
    		{
    			// mRunnable doubles as the "still armed" marker, so a second Cancel does nothing;
    			// afterwards mContext is null, so each alarm needs a new instance, as
    			// registerOnAlertTimer creates.
    			if(mRunnable!=null)
    			{
    				mRunnable=null;
    				am.cancel(mSender);
    				mContext.unregisterReceiver(mReceiver);
    				mReceiver=null;
    				mContext=null;
    			}
    		}
    		
    		private void RunRunnable(Runnable r)
    		{
    			if(r!=null){
    				r.run();
    			}
    			
    		}
    		
    		BroadcastReceiver CreateReceiver()
    		{
    			return new BroadcastReceiver(){
    				public void onReceive(Context context, Intent intent) 
    				{
    					// Reads the field at delivery time, so after Cancel has cleared it nothing
    					// runs.
    					RunRunnable(mRunnable);
    				} 
    			};
    		}
    }
    class MyPhoneStateListener extends PhoneStateListener 
 	{
 		@Override
 		public void onCallStateChanged(int state, String incomingNumber) {
 			// callflag is true while ringing or off hook and false when idle; other states leave
 			// it unchanged.
 			switch (state) 
 			{    
 				case TelephonyManager.CALL_STATE_IDLE:
 					callflag=false;
 				break;   

 				case TelephonyManager.CALL_STATE_OFFHOOK:
 					callflag=true;
 				break;    

 				case TelephonyManager.CALL_STATE_RINGING:  
 					callflag=true;
 				break; 
 			}
 		}
 	}
	//是否是闹钟状态
	private AlarmManangerTimer mAlertTimer;
	
	//屏幕状态的广播
	private BroadcastReceiver mScreenReceiver;
	/**
	 * ACT_ALARM_ALERT holds the ALARM_CHANGED action, which RegisterScreen's receiver routes to
	 * onAlert.
	 */
	private final String ACT_SCREEN_OFF="android.intent.action.SCREEN_OFF";
	private final String ACT_SCREEN_ON="android.intent.action.SCREEN_ON";
	private final String ACT_ALARM_ALERT="android.intent.action.ALARM_CHANGED";
	
	//锁屏状态的解锁定时器 
	private void registerOnAlertTimer(Context mContext)
	{
		// Only one alert timer exists at a time; further alarm broadcasts are ignored while one is
		// pending.
		if(mAlertTimer==null)
		{
			mAlertTimer=new AlarmManangerTimer(mContext);
			// Fires about 300 ms later; the runnable clears the timer before broadcasting
			// "com.android.lock.unlock", so the next alarm broadcast can arm a new one.
			mAlertTimer.StartSet(System.currentTimeMillis()+300,Tag+"register"+"On"+"Alert"+"Timer",
					new Runnable(){
						@Override
						public void run() 
						{
							unregisterOnAlertTimer();
							sendBroadcast(new Intent("com.android.lock.unlock"));
						}
			});
		}
	}
	private void unregisterOnAlertTimer()
	{
		if(mAlertTimer!=null)
		{
			mAlertTimer.Cancel();
			mAlertTimer=null;
		}
	}
	
	private void onAlert(Context context)
	{
		registerOnAlertTimer(context);
	}
	/**
	 * Starts at 0, so the first screen-on after service start passes the 15-second check in
	 * onScreenOn.
	 */
	private long mScreenOffTime=0;;
	private void onScreenOn(Context context)
	{
		long CurrentTime=SystemClock.elapsedRealtime();
		// The lock is started again only if the screen was off longer than 15000 ms: off at 100000
		// and on at 110000 gives 10000, no lock; on at 120000 gives 20000, so StartLock runs if no
		// call is active.
		if((CurrentTime-mScreenOffTime)>15000 && callflag==false && mTelephonyManager.getCallState()==TelephonyManager.CALL_STATE_IDLE)
		{
			// While the alert timer is pending, screen-on does not start the lock.
			if(mAlertTimer==null)
			{
				StartLock();
			}
		};
	}
	
	private void onScreenOff(Context context)
	{
		// The time is recorded even during a call, so onScreenOn always measures from the latest
		// screen-off.
		mScreenOffTime=SystemClock.elapsedRealtime();
		if(callflag==false && mTelephonyManager.getCallState()==TelephonyManager.CALL_STATE_IDLE)
		{
			// Starting the lock at screen-off means LockTwo is already showing when the screen
			// comes back on.
			StartLock();
			ReDisableSystemLock();
		};
	};
	
	
	private void RegisterScreen()
	{
		// Registering twice is avoided, so repeated lock-start intents add no further receivers.
		if(mScreenReceiver==null)
		{
			mScreenReceiver=new BroadcastReceiver(){
				public void onReceive(Context context, Intent intent) 
				{
					if (intent == null) 
						return;
					if(intent.getAction()==null)
						return;
					
					String act=intent.getAction();
					
					if(act.equalsIgnoreCase(ACT_SCREEN_OFF))
					{
						onScreenOff(context);
					}else if(act.equalsIgnoreCase(ACT_SCREEN_ON))
					{
						onScreenOn(context);	
					}else if(act.equalsIgnoreCase(ACT_ALARM_ALERT))
					{
						onAlert(context);
					}
			}};
			
			//register to receive alert,on,off receiver;
			IntentFilter intentFilter = new IntentFilter(ACT_SCREEN_OFF);
			intentFilter.addAction(ACT_SCREEN_ON);
			intentFilter.addAction(ACT_ALARM_ALERT);
			// Priority 1000 sets this receiver's order among receivers of the same ordered
			// broadcast.
			intentFilter.setPriority(1000);
			// Registered on the application context, and UnregisterScreen unregisters from that
			// same context.
			this.getApplicationContext().registerReceiver(mScreenReceiver, intentFilter);
		}
		
	}
	private void UnregisterScreen()
	{
		if(mScreenReceiver!=null)
		{
			getApplicationContext().unregisterReceiver(mScreenReceiver);
			mScreenReceiver=null;
		}
	}

		
    /**
     * 开启摇动监听，摇动后通过启动activity的方式打开ShakeActivity
     */
    private void initStartShakeActivity() {
        // The shake listener is not started here; onShake restarts it after its delay.
        mShakeListener = new ShakeListener(this);
        mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {

            @Override
            public void onShake() {
                // Stopping and then restarting after 2000 ms makes one shake gesture produce at
                // most one trigger.
                mShakeListener.stop();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mShakeListener.start();
                        // The preference is read again at shake time, and shakeone is cleared so
                        // ShakeActivity opens once until an ACTION_SHAKE_ONE broadcast re-arms it.
                        if (!preferences.getBoolean("shake", false) && shakeone) {
                            shakeone = false;
                            Message msg = new Message();
                            msg.what = MSG_START_SHAKE_ACTIVITY;
                            handler.sendMessage(msg);
                        }
                    }
                }, 2000);
            }
        });
    }

    /**
     * 处理配置文件中的设置的值
     * @param source_key 与源相关的值
     */
    private void initBizhiInfo(String source_key) {
        // Publishes imei and key to static fields in AppApplication so code outside the service,
        // such as MyThread, can reach them.
        imei = BaseUtils.getIMEI(BizhiService.this);
        data = new Getbizhidata();
        kstr = source_key;
        AppApplication.imei = imei;
        AppApplication.key = kstr;
    }

    /**
     * 自动更换壁纸处理方法
     */
    private void AutoChangeWallPaperPro() {
        // The default value is the one that turns automatic changes off.
        String auton_time = preferences.getString("auton_time", "\u5173\u95ed");
        // Turning the feature off cancels both the Timer and its TimerTask and clears isAuton, so
        // no new timer is scheduled below.
        if ("\u5173\u95ed".equals(auton_time)) {
            if (null != timer) {
                timer.cancel();
            }
            timer = null;
            if (null != task) {
                task.cancel();
            }
            task = null;
            isAuton = false;
        } else if ("\u4e00\u5206\u949f".equals(auton_time)) {
            // Each of the other four recognized values maps to 1, 10, 30 or 60 minutes.
            minutes = 1;
            isAuton = true;
        } else if ("\u5341\u5206\u949f".equals(auton_time)) {
            minutes = 10;
            isAuton = true;
        } else if ("\u534a\u5c0f\u65f6".equals(auton_time)) {
            minutes = 30;
            isAuton = true;
        } else if ("\u4e00\u5c0f\u65f6".equals(auton_time)) {
            minutes = 60;
            isAuton = true;
        }
        // Any running timer is cancelled first, so only one wallpaper timer is ever active.
        if (isAuton) {
            if (null != timer) {
                timer.cancel();
            }
            timer = null;
            if (null != task) {
                task.cancel();
            }
            task = null;
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    Message msg = autoHandler.obtainMessage();
                    autoHandler.sendMessage(msg);
                }
            };
            // 1000表示一秒之后执行
            timer.schedule(task, 1000, minutes * 60 * 1000);

        }

    }

    /**
     * 主要是用于定期更换壁纸，由timer定时发送消息触发
     */
    private Handler autoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 定时更换壁纸之前应该检查网络是否可用
            if (CheckNetState()) {
                // AutoThread is passed as a Runnable, so its run executes on the newly started
                // thread.
                AutoThread thread = new AutoThread();
                new Thread(thread).start();
                super.handleMessage(msg);
            }

        }
    };

    /**
     * 新开启一个线程更换壁纸: it handles the message itself rather than sending it to the main
     * thread, because the handler fetches the picture from the network.
     */
    class AutoThread extends Thread {
        @Override
        public void run() {
            try {
                Message msgs = new Message();
                msgs.what = MSG_SETWALLPAPER;
                // Calling handleMessage directly bypasses the message queue, so the network fetch
                // and setWallpaper run synchronously on this worker thread.
                handler.handleMessage(msgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理更换壁纸、启动ShakeActivity和下载锁屏图片
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SETWALLPAPER:
                // Runs on AutoThread, off the main thread. bitmap is a field. When loadData returns
                // null, it keeps the picture from the last run and that picture is set again.
                if (data.loadData(kstr, imei) != null) {
                    // loadData is called a second time to get the URL that is downloaded.
                    bitmap = getBitmapFromNetWork(data.loadData(kstr, imei));
                }
                try {
                    if (null != bitmap) {
                        // Any exception from setting the wallpaper is caught and logged, so the
                        // worker thread ends normally.
                        setWallpaper(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MSG_START_SHAKE_ACTIVITY:
                try {
                    // The activity receives the current kstr under "kstr" and the IMEI under
                    // "ime".
                    Intent intent = new Intent(BizhiService.this, ShakeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("kstr", kstr);
                    intent.putExtra("ime", imei);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MSG_GET_BITMAP:
            	// lock_key replaces kstr before the download, so MyThread requests pictures for
            	// the lock key.
            	lock_key = preferences.getString("lock_key", "1");
    			kstr=lock_key;
    			MyThread thread = new MyThread(kstr);
    			// The JSON download runs off the main thread; this case only starts it.
    			new Thread(thread).start();
                break;
            default:
                break;
            }
        };
    };

    /**
     * Sends a GET with a 5-second read timeout and decodes the body only on HTTP 200; any other
     * status or an exception such as a malformed URL returns null.
     */
    private Bitmap getBitmapFromNetWork(String imageUrl) {
        Bitmap bitmap = null;
        URL url;
        InputStream is = null;
        ByteArrayOutputStream os = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(imageUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so callers only ever see a null bitmap.
            System.out.println("e=" + e.toString());
        } finally {
            // Runs on success and failure alike, closing the stream and disconnecting the
            // connection.
            try {
                if (null != os) {
                    os.close();
                }
                if (null != is) {
                    is.close();
                }
                if (null != conn) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                System.out.println("e=" + e.toString());
            }
        }

        return bitmap;
    }

    @Override
    public void onDestroy() {
    	// Timers, receivers and the phone state listener are released and the keyguard is
    	// re-enabled before super.onDestroy. The service then starts itself again.
    	unregisterOnAlertTimer();
    	if (null != timer) {
    		timer.cancel();
    	}
    	// LISTEN_NONE stops call-state callbacks to the listener registered in onCreate.
    	mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    	UnregisterScreen();
    	// Pairs with the registration in onCreate.
    	unregisterReceiver(shakeReceiver); 
    	if(mKeyguardLock!=null){
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock=null;
		}
        super.onDestroy();
        startService(new Intent(BizhiService.this, BizhiService.class));
    }
    /**
	 * 下载锁屏图片列表
	 */

	class MyThread extends Thread {

		List<NewPic> imageslist;
		NewPic pic;
		String key;

		public MyThread(String key) {
			// A non-numeric key makes parseInt throw NumberFormatException here, in the thread
			// that builds MyThread; zero or negative becomes 1, e.g. "0" or "-3" give "1" and "5"
			// stays "5".
			int iKey = Integer.parseInt(key);
			if (iKey <= 0) {
				iKey = 1;
			}
			this.key = iKey + "";
		}

		@Override
		public void run() {
			HttpRequestTest test = new HttpRequestTest();
			try {
				// Sends the normalized key and the IMEI stored by initBizhiInfo.
				String json = test.testSendGetRequest(key, AppApplication.imei);
				try {
					// A null response becomes "", which makes the JSONObject constructor throw
					// JSONException, caught below.
					if (json == null) {
						json = "";
					}
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("status");
					// Only status "0" replaces the list; any other status keeps the previous lock
					// pictures.
					if ("0".equals(status)) {
						String bizhiJson = ob.getString("bizhi");
						JSONArray data = new JSONArray(bizhiJson);
					
						// The list is built locally and published after the loop, so a
						// JSONException part way through leaves Constants.imageslocklist
						// unchanged.
						imageslist = new ArrayList<NewPic>();
						for (int i = 0; i < data.length(); i++) {

							pic = new NewPic();

							String src = data.getJSONObject(i).getString("src");
							
							pic.setSrc(src);
							// Each picture records the key it was downloaded for.
							pic.setKey(key);
							imageslist.add(pic);
						}
						//设置为全局变量，方便使用
						Constants.imageslocklist = imageslist;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 开启锁屏
	 */
	private void StartLock()
	{
		// lock false means the custom lock screen is enabled.
		if(!lock)
		{
			startActivity(lockIntent);
		}
	}
	
	 /**
	 * 屏幕开启时处理锁屏
	 */
	public void ScreenOn()
	{
		long CurrentTime=SystemClock.elapsedRealtime();
		// Uses a 1500 ms threshold: off at 10000 and on at 12000 gives 2000 > 1500, so the lock
		// starts and the keyguard is disabled again.
		if((CurrentTime-mScreenOffTime)>1500 && callflag==false && mTelephonyManager.getCallState()==TelephonyManager.CALL_STATE_IDLE)
		{
			System.out.println("lock---------1--------->"+lock);
			StartLock();
			ReDisableSystemLock();
		};
	}
	/**
	 * 屏幕关闭时处理锁屏
	 */
	public void ScreenOff()
	{
		mScreenOffTime=SystemClock.elapsedRealtime();
		if(callflag==false && mTelephonyManager.getCallState()==TelephonyManager.CALL_STATE_IDLE)
		{
			System.out.println("lock---------2--------->"+lock);
			StartLock();
			ReDisableSystemLock();
		};
	}

	//禁用系统键盘锁
	private void ReDisableSystemLock()
	{
		// The previous keyguard lock is re-enabled before a new one is taken, so the service holds
		// at most one disabled keyguard lock at a time.
		if(mKeyguardLock!=null){
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock=null;
		}
		// The tag combines the package name with the current time, giving each new keyguard lock
		// its own tag.
		mKeyguardLock= mKeyguardManager.newKeyguardLock(getPackageName()+new Date().getTime());
		mKeyguardLock.disableKeyguard();
	}
    
}
