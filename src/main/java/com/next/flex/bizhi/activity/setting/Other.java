/*
 * A settings screen whose handlers clear FinalBitmap's memory and disk image caches, open About,
 * or close the screen.
 */
package com.next.flex.bizhi.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.next.flex.bizhi.R;

import net.tsz.afinal.FinalBitmap;

public class Other extends Activity
{
	FinalBitmap finalBitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		finalBitmap=FinalBitmap.create(this);
		setContentView(R.layout.activity_other);
	}
	
	/**
	 * Clears the memory cache, then the disk cache, then shows the toast; like the other handlers
	 * it takes a View so a layout can bind it as a click handler.
	 */
	public void clear(View v) 
	{
		finalBitmap.clearMemoryCache();
		finalBitmap.clearDiskCache();
		Toast.makeText(this, "清除成功!", Toast.LENGTH_LONG).show();
	}
	
	public void BackClicked(View v){
		this.finish();
	} 
	
	public void about(View v) 
	{
		Intent intent = new Intent(this, About.class);
		this.startActivity(intent);
	}
	
}
