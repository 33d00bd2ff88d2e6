/*
 * Backs the wallpaper grids: each cell is inflated from bizhi_item and its picture loaded from the
 * entry's src by afinal's FinalBitmap. The adapter keeps the caller's list reference rather than a
 * copy, so changes to that list show once the adapter is notified. A tap publishes the list to
 * Constants.imageslist and passes a copy with the position to PngVideo.
 */
package com.next.flex.bizhi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.next.flex.bizhi.R;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.pngviewpage.PngVideo;
import com.next.flex.bizhi.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * One grid cell per wallpaper. A tap opens PngVideo on the whole list at that position.
 */
public class WaterfallAdapter extends BaseAdapter {

	List<NewPic> list;
	Context context;
	FinalBitmap finalBitmap;

	public WaterfallAdapter(List<NewPic> list, Context context) {
		super();
		this.list = list;
		this.context = context;
		// One FinalBitmap per adapter; image_default shows in each cell until its picture has
		// loaded.
		finalBitmap = FinalBitmap.create(this.context);
		finalBitmap.configLoadingImage(R.drawable.image_default);
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		// Cells reach their entry by position in list, so getItem returns null and every id is 0.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Holder holder;
		// A recycled cell keeps its Holder in the tag, so findViewById runs once per inflated
		// cell.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.bizhi_item, null);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_iv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		finalBitmap.display(holder.ivIcon, list.get(position).getSrc());
		// The listener is replaced on every bind, so a recycled ImageView opens the position it
		// shows now, not the one it was first bound to.
		holder.ivIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The slideshow started from the preview plays Constants.imageslist, so it must be
				// the list the preview shows.
				Constants.imageslist = list;
				Intent intent = new Intent(context, PngVideo.class);
				// putExtra needs a Serializable, which the List type does not promise, hence the
				// ArrayList copy.
				intent.putExtra("listobj", new ArrayList<NewPic>(list));
				intent.putExtra("index", position);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	class Holder {
		public ImageView ivIcon;
	}

}
