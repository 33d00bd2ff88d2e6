/*
 * ImageView that, in CENTER_CROP, draws a screen-wide window of a wider bitmap at its own pixel
 * size and slides that window sideways as the accelerometer reports tilt. setShow supplies the
 * bitmap and centres the window. When the window reaches an edge and the tilt continues, the
 * DirectionListener is told the direction, then cleared, and the sensor listener is removed. In
 * other scale types normal ImageView drawing is used, and tilt only triggers the listener after a
 * quiet period.
 */
package com.next.flex.bizhi.pngviewpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.utils.LogUtil;

public class PngView extends ImageView {
	private LogUtil log = new LogUtil();
	// 截取的目标图像，在当前视图中显示
	private Bitmap mBitDestTop;// 背景图
	final int DIR_LEFT = -1;
	final int DIR_RIGHT = 1;
	/**
	 * Pixels the window moves per handled sensor reading.
	 */
	final int SENSOR_CHANGE_WIDTH = 4;
	private int iBitmapWidth;
	/**
	 * Left edge of the visible window in bitmap pixels, kept within 0..iBitmapWidth -
	 * AppApplication.width by the sensor handler.
	 */
	private int iDisX = 0;
	private int iDisWidth;
	private int iAveWidth;
	protected long UPDATE_INTERVAL_TIME = 5000;// 用户滚动(晃动)手机后，多久后重新播动背景壁纸
	private Context mContext;

	public PngView(Context context) {
		super(context);
		mContext = context;
		initSensorListener(mContext);
		// Long.MAX_VALUE makes every event's interval negative, so all readings are ignored until
		// setImageBitmap or setShow stores a real time.
		lastUpdateTime = Long.MAX_VALUE;
	}

	public void CancelSensorChange() {
		// The only registration happens in the constructor, so after this call the view neither
		// scrolls nor notifies.
		sm.unregisterListener(sensorEventListener);
	}

	private SensorManager sm;
	private Sensor mSensor;

	private void initSensorListener(Context context) {
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sm.registerListener(sensorEventListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Milliseconds; readings closer together than this are dropped.
	 */
	protected long CHANGE_TIMEOUT = 2;

	private SensorEventListener sensorEventListener = new SensorEventListener() {
		// SensorManager.SENSOR_DELAY_UI 频率：约 60,000 微秒,可重... UI变化
		// SensorManager.SENSOR_DELAY_GAME 频率：约 20,000 微秒.. 游戏
		// SensorManager.SENSOR_DELAY_FASTEST 频率：约 0 微秒...最快
		@Override
		public void onSensorChanged(SensorEvent event) {
			long currentUpdateTime = System.currentTimeMillis();
			long timeInterval = currentUpdateTime - lastUpdateTime;

			if (timeInterval < CHANGE_TIMEOUT) {
				// 距离上次时间小于CHANGE_TIMEOUT毫秒，忽略
				return;
			}
			// Outside CENTER_CROP, tilt is only acted on once 5000 ms have passed since the last
			// accepted reading or picture change; readings dropped here do not reset that clock.
			if (timeInterval < UPDATE_INTERVAL_TIME
					&& getScaleType() != ImageView.ScaleType.CENTER_CROP) {
				// 距离上次时间小于UPDATE_INTERVAL_TIME，并且不是按屏幕高度裁剪显示就不响应
				return;
			}

			if (event.values[0] <= 10 && event.values[0] >= 1) {// 向右滚动
				// For example, with a bitmap 1440 wide on a 720 screen, iDisX 718 moves by 4 to
				// 722 and is then clamped to 720, so the window ends at the bitmap's right edge.
				if (iDisX + AppApplication.width < iBitmapWidth
						&& getScaleType() == ImageView.ScaleType.CENTER_CROP) {// 向右移动
					iDisX += SENSOR_CHANGE_WIDTH;
					iDisX = ((iDisX + AppApplication.width) > iBitmapWidth) ? iBitmapWidth
							- AppApplication.width
							: iDisX; // 边缘检测
					postInvalidate();
				} else {// 已经到右边缘
					log.i("lastUpdateTime = "+lastUpdateTime+" currentUpdateTime = "+currentUpdateTime);
					// Clearing mListener and unregistering make sure the change is reported only
					// once.
					if (mListener != null) {
						mListener.onDirectionChange(PngView.this, DIR_RIGHT);
						mListener = null;
						lastUpdateTime = Long.MAX_VALUE;
						sm.unregisterListener(sensorEventListener);
					}
				}

			} else if (event.values[0] <= -1 && event.values[0] >= -10) {
				// Steps back 4 px per reading and stops at 0, the bitmap's left edge.
				if (iDisX > 0 && getScaleType() == ImageView.ScaleType.CENTER_CROP) { // 向左移动
					iDisX -= SENSOR_CHANGE_WIDTH;
					iDisX = (iDisX >= 0) ? iDisX : 0; // 边缘检测
					postInvalidate();
				} else {
					if (mListener != null) {
						mListener.onDirectionChange(PngView.this, DIR_LEFT);
						mListener = null;
						sm.unregisterListener(sensorEventListener);
						lastUpdateTime = Long.MAX_VALUE;
					}
				}

			}
			// Reached by every reading that passes the two gates, dead-zone ones included, which
			// restarts both timing windows.
			lastUpdateTime = currentUpdateTime;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	protected long lastUpdateTime = 0;

	@Override
	protected void onDraw(Canvas canvas) {
		if (getScaleType() == ImageView.ScaleType.CENTER_CROP) {
			if (mBitDestTop != null) {
				// The source and destination rectangles are the same size, so the bitmap is shown
				// unscaled at screen width.
				drawImage(canvas, mBitDestTop, iDisX, 0, AppApplication.width,mBitDestTop.getHeight(), 0, 0);
			}
		} else
			super.onDraw(canvas);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		log.i("bm.getWidth() = " + getWidth() + " bm.getHeight()" + getHeight());
		// Setting an image restarts the quiet period used by the sensor gates.
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * bit must be non-null because its width is read at once; the previous bitmap is recycled, so
	 * callers must not keep drawing it elsewhere.
	 */
	public void setShow(Bitmap bit) {
		if (mBitDestTop != null)
			if (!mBitDestTop.isRecycled()) {
				mBitDestTop.recycle();
			}
		mBitDestTop = bit;
		iBitmapWidth = mBitDestTop.getWidth();
		// For example, a bitmap 1440 wide on a 720 screen gives iDisWidth 720 and a starting iDisX
		// of 360, the centre.
		iDisWidth = iBitmapWidth - AppApplication.width;
		iAveWidth = iDisWidth / 2;
		iDisX = iAveWidth; // 背景要右滚1/2宽;
		lastUpdateTime = System.currentTimeMillis();
		postInvalidate();
	}

	/**
	 * 主要方法 绘制特定图片
	 * 
	 * @param canvas
	 *            画布对象
	 * @param x
	 *            X坐标偏移
	 * @param y
	 *            Y坐标偏移
	 * @param w
	 *            图片宽度
	 * @param h
	 *            图片高度
	 * @param bx
	 *            对画布X坐标偏移
	 * @param by
	 *            对画布Y坐标偏移
	 */
	public void drawImage(Canvas canvas, Bitmap blt, int x, int y, int w, int h,
			int bx, int by) {
		// Copies the x..x+w, y..y+h region of blt to a same-sized region at (bx, by), so no
		// scaling is applied.
		Rect src = new Rect();// 图片 >>原矩形
		Rect dst = new Rect();// 屏幕 >>目标矩形

		src.left = x;
		src.top = y;
		src.right = x + w;
		src.bottom = y + h;

		dst.left = bx;
		dst.top = by;
		dst.right = bx + w;
		dst.bottom = by + h;

		// 绘图
		try {
			canvas.drawBitmap(blt, src, dst, null);
		} catch (Exception e) {
		}
	}

	public interface DirectionListener {
		public void onDirectionChange(View v, int direction);

	}

	private DirectionListener mListener;

	/**
	 * Each listener is notified at most once, because the sensor handler clears it after
	 * reporting.
	 */
	public void setOnDirectionListener(DirectionListener l) {
		mListener = l;
	}

}
