/*
 * Settings screen for two values in the default SharedPreferences: the auto-change interval text
 * under "auton_time" and a boolean under "auton_lock". Tapping the interval row opens MyDialog,
 * handing it the text view, the shared editor, the current value and this activity. Tapping the
 * lock row flips the boolean, swaps its label and commits at once.
 */
package com.next.flex.bizhi.activity.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.next.flex.bizhi.R;

public class AutoChange extends Activity {
	private String auton_time;
	private LinearLayout lock_change_ll;
	private LinearLayout change_time_ll;
	private TextView lock_change_tv;
	private TextView change_time_tv;
	SharedPreferences preferences;
	/**
	 * One editor, created in onCreate, is passed to the dialog and also used by the lock toggle.
	 */
	SharedPreferences.Editor editor;
	boolean auton_lock;
	RadioGroup group;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autochangepaper);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor= preferences.edit();
		
		change_time_ll=(LinearLayout) findViewById(R.id.change_time_ll);
		change_time_tv=(TextView) findViewById(R.id.change_time_tv);
		// Falls back to the literal "关闭" when nothing is stored yet.
		auton_time= preferences.getString("auton_time", "关闭");
		change_time_tv.setText(auton_time);
		change_time_ll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Read again on each tap, so the dialog receives the stored value rather than the
				// one read in onCreate.
				auton_time= preferences.getString("auton_time", "关闭");
				MyDialog selectDialog=new MyDialog(AutoChange.this,R.style.dialog);
				selectDialog.setValues(change_time_tv,editor,auton_time,AutoChange.this);
				Window win = selectDialog.getWindow();  
			     WindowManager.LayoutParams params = new WindowManager.LayoutParams();  
			   win.setAttributes(params); 
			   selectDialog.setCanceledOnTouchOutside(true);
				selectDialog.show();
			}
	    });
		
		
		lock_change_ll=(LinearLayout) findViewById(R.id.lock_change_ll);
		lock_change_tv=(TextView) findViewById(R.id.lock_change_tv);
		// Defaults to true. True shows "关闭" and false shows "开启", and each tap swaps both the flag
		// and the label.
		auton_lock= preferences.getBoolean("auton_lock", true);
		if(auton_lock){
			lock_change_tv.setText("关闭");
		}else{
			lock_change_tv.setText("开启");
		}
		lock_change_ll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				if(auton_lock){
					lock_change_tv.setText("开启");
					auton_lock=false;
				}else{
					lock_change_tv.setText("关闭");
					auton_lock=true;
				}
				editor.putBoolean("auton_lock", auton_lock);
				// commit writes synchronously, so the stored flag matches the label before the
				// click handler returns.
				editor.commit();
			}
		});
	}

	public void BackClicked(View v){
		finish();
	}

}
