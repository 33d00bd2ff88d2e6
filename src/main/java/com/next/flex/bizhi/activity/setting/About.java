/*
 * Shows the version label from resources followed by this package's versionName, read through
 * PackageManager. If the lookup throws NameNotFoundException, the stack trace is printed and the
 * text view keeps what the layout gives it.
 */
package com.next.flex.bizhi.activity.setting;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.next.flex.bizhi.R;

public class About extends Activity {
	private TextView versionname;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		versionname = (TextView) findViewById(R.id.versionname);
		
		String version = getString(R.string.about_version);
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionname.setText(version
					+ pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	public void BackClicked(View v){
		finish();
	}
}
