/*
 * Toggles the stored "shake" preference from one tappable row and shows its state as a text label.
 * Each tap flips the field, relabels the row and commits the new value.
 */
package com.next.flex.bizhi.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.next.flex.bizhi.R;
import com.next.flex.bizhi.service.BizhiService;

public class Shake extends Activity {
	private LinearLayout shake_switch;
	private TextView shake_switch_text;
	SharedPreferences preferences;
    SharedPreferences.Editor editor;
    boolean shake;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake);
		shake_switch=(LinearLayout)findViewById(R.id.shake_switch);
		shake_switch_text=(TextView)findViewById(R.id.shake_switch_text);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false when the preference was never saved.
        shake=preferences.getBoolean("shake", false);
        editor = preferences.edit();
        // The label follows the stored boolean: true gets the first label below, false the second.
        if (shake) {
			shake_switch_text.setText("已关闭");
		}else {
			shake_switch_text.setText("已开启");
		}
        shake_switch.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Only the change from true to false starts BizhiService, with the action
				// "action.start.shake.activity"; the other direction only relabels and saves.
				if (shake) 
				{
					Intent intentStartShake = new Intent();
					intentStartShake.setAction("action.start.shake.activity");
					intentStartShake.setClass(Shake.this, BizhiService.class);
					startService(intentStartShake);
					shake_switch_text.setText("已开启");
					shake=false;
				}else {
					shake_switch_text.setText("已关闭");
					shake=true;
				}
				// Committed after every tap, so the stored value matches the field.
				editor.putBoolean("shake", shake);
				editor.commit();
			}
		});
	}

	public void BackClicked(View v){
		this.finish();
	} 

}
