/*
 * Adds nothing to WaterfallAdapter: cell inflation, image loading and the tap that opens the
 * preview all come from the superclass.
 */
package com.next.flex.bizhi.adapter;

import android.content.Context;

import com.next.flex.bizhi.data.NewPic;

import java.util.List;

/**
 * The wallpaper grid of the category, sub-category and my-wallpaper screens; the same cells as
 * WaterfallAdapter.
 */
public class BizhiWaterfallAdapter extends WaterfallAdapter {

	public BizhiWaterfallAdapter(List<NewPic> list, Context context) {
		super(list, context);
	}

}
