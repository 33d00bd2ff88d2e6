/*
 * Builds the launcher broadcast that puts a shortcut to ShakeActivity on the home screen; the
 * Intent is only assembled here, and sending it is up to the caller.
 */
package com.next.flex.bizhi.activity.setting;

import android.content.Context;
import android.content.Intent;

import com.next.flex.bizhi.R;
import com.next.flex.bizhi.activity.ShakeActivity;

public class ShortcutUtils {

	/**
	 * The broadcast that asks the launcher for a desktop shortcut to the one-key change,
	 * ShakeActivity.
	 */
	public static Intent getShortcutToDesktopIntent(Context context) {
		// The activity the shortcut opens; it travels inside the broadcast as
		// EXTRA_SHORTCUT_INTENT, so the launcher starts it later.
		Intent intent = new Intent(context, ShakeActivity.class);
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.menu_change_paper_one_key));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.setting_one_key));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// Both the first launch and the settings item send it: one shortcut is enough.
		shortcut.putExtra("duplicate", false);
		return shortcut;
	}
}
