package com.next.flex.bizhi.mycarema;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.utils.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo album: the camera pictures LoadingActivity found, in a grid. A tap opens CameraVideo at
 * that picture.
 */
public class MyCamera extends Activity {

	private List<NewPic> list;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycamera);

		// The application's list itself, not a copy: the prefix added below changes its entries
		// for every other reader too; an empty list just leaves the grid empty.
		list = AppApplication.cameralist;
		// The image loader, and so the slideshow, reads local pictures only by a file:// address.
		for (int i = 0; i < list.size(); i++) {
			String src = list.get(i).getSrc();
			// The check keeps a later visit from prefixing twice, since the entries keep their
			// changed src.
			if (!src.startsWith("file://")) {
				list.get(i).setSrc("file://" + src);
			}
		}

		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new CameraAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CameraVideo's slideshow plays Constants.imageslist.
				Constants.imageslist = list;
				Intent intent = new Intent(MyCamera.this, CameraVideo.class);
				intent.putExtra("listobj", new ArrayList<NewPic>(list));
				intent.putExtra("index", position);
				startActivity(intent);
			}
		});
	}

	/**
	 * Public, void, with one View argument, the form an android:onClick attribute calls; it only
	 * closes the screen.
	 */
	public void BackClicked(View v) {
		finish();
	}

	class CameraAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled cell is used as it is; displayImage rebinds its ImageView to the new
				// position's address.
				convertView = LayoutInflater.from(MyCamera.this).inflate(R.layout.bizhi_item, null);
			}
			imageLoader.displayImage(list.get(position).getSrc(),
					(ImageView) convertView.findViewById(R.id.item_iv));
			return convertView;
		}
	}
}
