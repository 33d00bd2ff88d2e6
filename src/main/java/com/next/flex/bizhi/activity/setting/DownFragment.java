/*
 * Lists the NewPic rows stored with type "1" in the local FinalDb as a staggered grid of
 * BizhiWaterfallAdapter cells. The query runs again on every onResume, so the grid reflects rows
 * saved while the fragment was hidden. Each load also puts the list into the static
 * Constants.imageslist, replacing whatever another screen stored there.
 */
package com.next.flex.bizhi.activity.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.android.grid.StaggeredGridView;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.adapter.BizhiWaterfallAdapter;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.utils.Constants;

import java.util.List;

import net.tsz.afinal.FinalDb;

@SuppressLint("NewApi")
public class DownFragment extends Fragment {

	private StaggeredGridView waterfallView;

	private List<NewPic> imageList;
	private BizhiWaterfallAdapter adapter;
	private View view;
	private Activity activity;
	private FinalDb finalDb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		activity = getActivity();
		// Database handle tied to the hosting activity; loadData in onResume relies on it being
		// set here.
		finalDb = FinalDb.create(activity);

		view = View.inflate(getActivity(), R.layout.his_tab, null);
		initViews(view);

		return view;
	}

	private void initViews(View view) {
		waterfallView = (StaggeredGridView) view.findViewById(R.id.list);
		// These values are raw pixels, 10 on each side, not dp.
		waterfallView.setPadding(10, 0, 10, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	private void loadData() {
		// Selects only rows whose type column is "1"; HisFragment queries the same table with "2".
		imageList = finalDb.findAllByWhere(NewPic.class, " type=\"1\"");
		adapter = new BizhiWaterfallAdapter(imageList,activity);
		// Static field shared across the app, so its contents are decided by the fragment that
		// resumed last.
		Constants.imageslist = imageList;
		waterfallView.setAdapter(adapter);
		((BizhiWaterfallAdapter) waterfallView.getAdapter())
				.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
