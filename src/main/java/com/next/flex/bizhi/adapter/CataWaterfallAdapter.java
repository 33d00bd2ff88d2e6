/*
 * Feeds a list of Catalog entries into a grid as inflated cata_item cells. Each cell shows the
 * entry's name, its key prefixed with "KEY:" and a thumbnail that a shared FinalBitmap loader
 * fetches asynchronously. Tapping the thumbnail opens SubCatalogActivity when the entry's
 * is_subset flag is "1" and CatalogDetail otherwise, passing key and name as extras. Cells are
 * recycled through a Holder stored as the view tag, so on reuse getView only rebinds data.
 */
package com.next.flex.bizhi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.next.flex.bizhi.R;
import com.next.flex.bizhi.activity.CatalogDetail;
import com.next.flex.bizhi.activity.SubCatalogActivity;
import com.next.flex.bizhi.data.Catalog;
import com.next.flex.bizhi.views.ScaleImageView;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * The list is held by reference, and the adapter never changes it, so a caller that edits it must
 * call notifyDataSetChanged afterwards.
 */
public class CataWaterfallAdapter extends BaseAdapter {

    List<Catalog> list;
    Context context;
    FinalBitmap finalBitmap;

    public CataWaterfallAdapter(List<Catalog> list, Context context) {
        super();
        this.list = list;
        this.context = context;
        // One loader per adapter instance; setExitTasksEarly(false) keeps pending loads running,
        // and its load thread size is set to 10.
        finalBitmap = FinalBitmap.create(this.context);
        finalBitmap.setExitTasksEarly(false);
        finalBitmap.configBitmapLoadThreadSize(10);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty grid instead of throwing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Holder holder;
        // convertView is null only when the grid has no recycled cell to hand back; the layout is
        // then inflated once and its three views are cached in a Holder.
        if (convertView == null) {
            holder = new Holder();
            // Inflating with a null root means the layout_* attributes on the item's root view are
            // not applied from any parent.
            convertView = LayoutInflater.from(context).inflate(R.layout.cata_item, null);
            holder.ivIcon = (ScaleImageView) convertView.findViewById(R.id.item_iv);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_tv);
            holder.tvKey = (TextView) convertView.findViewById(R.id.row_key);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final String url = list.get(position).getThumb();
        holder.tvName.setText(list.get(position).getName());
        // The placeholder is set before each display call, so a recycled cell shows the default
        // drawable until its new thumbnail arrives.
        finalBitmap.configLoadingImage(R.drawable.image_default);
        finalBitmap.display(holder.ivIcon, url);
        holder.tvKey.setText("KEY:" + list.get(position).getKey());
        // A new listener is attached on every bind, so a recycled cell always navigates for its
        // current position, which the anonymous class captures as final.
        holder.ivIcon.setOnClickListener(new View.OnClickListener() {

                                             @Override
                                             public void onClick(View v) {
                                                 // is_subset must be non-null here; any other value,
                                                 // including "0", leads to CatalogDetail.
                                                 if (list.get(position).getIs_subset().equals("1")) {
                                                     Intent intent = new Intent(context, SubCatalogActivity.class);
                                                     intent.putExtra("key", list.get(position).getKey());
                                                     intent.putExtra("name", list.get(position).getName());
                                                     context.startActivity(intent);
                                                 } else {
                                                     Intent intent = new Intent(context, CatalogDetail.class);
                                                     intent.putExtra("key", list.get(position).getKey());
                                                     intent.putExtra("name", list.get(position).getName());
                                                     context.startActivity(intent);
                                                 }
                                             }
                                         }
        );
        return convertView;
    }

    class Holder {
        public ScaleImageView ivIcon;
        public TextView tvName, tvKey;

    }

}
