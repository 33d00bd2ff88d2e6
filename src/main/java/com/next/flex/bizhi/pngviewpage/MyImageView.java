/*
 * ImageView whose drawing can be shifted sideways by a clamped offset, used to pan a cropped
 * picture as the device tilts. setImageBitmap records the bitmap so GetMoveDistance can compute
 * the allowed range, and AddTranslateX and DecTranslateX step the offset by 5 px. onDraw applies
 * the offset only in CENTER_CROP.
 */
package com.next.flex.bizhi.pngviewpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	private final int STEP_MOVE_DIS = 5;
	private Bitmap oriBitmap;//原始图
	private int mTranslateX = 0;
	public MyImageView(Context context) {
		super(context);
	}

	/**
	 * Returns true when no further move is possible, including in CENTER_INSIDE; returns false
	 * after a step or when there is nothing to pan.
	 */
	public boolean DecTranslateX() {
		int iDis = GetMoveDistance();
		if(iDis == 0)
			return false;
		if(mTranslateX > (iDis*-1) && getScaleType() != ScaleType.CENTER_INSIDE)
		{//向左移动
			mTranslateX-=STEP_MOVE_DIS;
			mTranslateX = (mTranslateX < (iDis*-1))?(iDis*-1):mTranslateX; //边缘检测
			postInvalidate();
			return false;
		}
		else
		{//已经到边缘了
			return true;
		}
	}
	@Override
	public void setImageBitmap(Bitmap bm) {
		oriBitmap = bm;
		super.setImageBitmap(bm);
	}
	public boolean AddTranslateX() {
		int iDis = GetMoveDistance();
		if(iDis == 0)
			return false;
		if(mTranslateX < (iDis) && getScaleType() != ScaleType.CENTER_INSIDE)
		{//向右移动
			mTranslateX+=STEP_MOVE_DIS;
			mTranslateX = (mTranslateX > iDis)?iDis:mTranslateX; //边缘检测
			postInvalidate();
			return false;
		}
		else
		{//已经到边缘了
			return true;
		}
	}
	/**
	 * Half of how far the bitmap, scaled to the view's height, overflows the view's width. For
	 * example, a 1000x500 bitmap in a 480x800 view scales by 1.6 to 1600 wide, overflows by 1120,
	 * and gives 560 px each way.
	 */
	private int GetMoveDistance()
	{
		int nDistance = 0;
		if(oriBitmap!=null)
		{
			Bitmap bitmap = oriBitmap;
			float bHeight = bitmap.getHeight();
			float bWidth = bitmap.getWidth();
			
			float scaleHeight = 0;
			
			//按视图高度缩放
				scaleHeight = getHeight() / bHeight;
			
			float nDisWidth = bWidth * scaleHeight - getWidth();
			nDisWidth *= 0.5f;
			nDistance =(int)nDisWidth; //可移动距离为超出宽度的1/2
		}
		return nDistance;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if(getScaleType() == ScaleType.CENTER_CROP)
		{
			// Only CENTER_CROP uses the offset; other scale types draw unshifted but keep
			// mTranslateX.
			canvas.translate(mTranslateX, 0);
		}
		super.onDraw(canvas);
	}
	

}
