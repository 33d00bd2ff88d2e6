/*
 * A dialog with five radio buttons for the automatic wallpaper-change interval, opened with the
 * button matching the current label already checked. Picking a button writes that button's label
 * to the caller's TextView, stores the same text under "auton_time", starts BizhiService with the
 * action "action.auto.change.wallpaper", and closes the dialog. The stored value is the label text
 * itself, so onCreate matches it against the same five strings.
 */
package com.next.flex.bizhi.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.next.flex.bizhi.R;
import com.next.flex.bizhi.service.BizhiService;

/**
 * setValues must be called before the dialog is first shown. onCreate reads auton_time, and the
 * listener uses the editor and context.
 */
public class MyDialog extends AlertDialog 
{
	Context context;
	TextView change_time_tv;
	SharedPreferences.Editor editor;
	String auton_time;
	public MyDialog(Context context, int theme) {
		super(context, theme);
	}

	public MyDialog(Context context) {
		super(context);
	}

	//设置得到的值
	public void setValues(TextView change_time_tv,SharedPreferences.Editor editor,String auton_time,Context context)
	{
		this.change_time_tv=change_time_tv;
		this.editor=editor;
		this.auton_time=auton_time;
		this.context=context;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slt_cnt_type);
        RadioGroup group = (RadioGroup) findViewById(R.id.group);
        
        // A value matching none of the five strings, or null, leaves no button checked.
        if ("关闭".equals(auton_time)) {
			group.check(R.id.button1);
		}else if ("一分钟".equals(auton_time)) {
			group.check(R.id.button2);
		}else if ("十分钟".equals(auton_time)) {
			group.check(R.id.button3);
		}else if ("半小时".equals(auton_time)) {
			group.check(R.id.button4);
		}else if ("一小时".equals(auton_time)) {
			group.check(R.id.button5);
		}
        // Attached after the initial check, so pre-selecting a button neither saves nor starts the
        // service.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
        {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) 
            {
                switch (checkedId) 
                {
                case R.id.button1:
                	change_time_tv.setText("关闭");
                    break;
                case R.id.button2:
                	change_time_tv.setText("一分钟");
                    break;
                case R.id.button3:
                	change_time_tv.setText("十分钟");
                    break;
                case R.id.button4:
                	change_time_tv.setText("半小时");
                    break;
                case R.id.button5:
                	change_time_tv.setText("一小时");
                    break;
                // Any unknown id falls back to the first label.
                default:
                	change_time_tv.setText("关闭");
                    break;
                }
                //存储设置
                editor.putString("auton_time", change_time_tv.getText().toString());
                editor.commit();
                Intent intent=new Intent();
				intent.setAction("action.auto.change.wallpaper");
				intent.setClass(context, BizhiService.class);
				context.startService(intent);
                dismiss();
            }
        });
    }
}
