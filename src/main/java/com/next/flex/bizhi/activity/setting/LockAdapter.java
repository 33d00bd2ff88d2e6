package com.next.flex.bizhi.activity.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.data.Catalog;
import com.next.flex.bizhi.service.Getbizhidata;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class LockAdapter extends BaseAdapter {

	
	private List<Catalog> list;
	private Context act;
	private CheckBox[] chks;
	int key = 1;
	String selectedKey = "1";
	
	ImageView imagehand;
	
	
	boolean bShowHand = false;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	public LockAdapter(List<Catalog> list, Context act,ImageView imagehand) {
		if (list == null) {
			this.list = new ArrayList<Catalog>();
		} else {
			this.list = list;
		}
		this.act = act;
		this.imagehand = imagehand;
		
		// One slot per row, holding the box that shows it, so slots of rows not shown are null.
		chks = new CheckBox[this.list.size()];
		preferences= PreferenceManager.getDefaultSharedPreferences(act);
		
		editor= preferences.edit();

		lock_key = preferences.getString("lock_key", "1");		
		// A comma-separated value keeps only its first character, e.g. "3,5" becomes "3"; the
		// result is parsed as an int and compared with row positions.
		if(lock_key.contains(",")){
			lock_key = lock_key.substring(0, 1);
		}		
		key = Integer.parseInt(lock_key);
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}

	String lock_key;
	// This Handler is bound to the Looper of the thread that creates the adapter, and selectedKey is
	// read when the message is handled.
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Getbizhidata data = new Getbizhidata();
			data.loadDataLock(act,selectedKey,AppApplication.imei);

		}

	};

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A new row is inflated; a recycled one first leaves the listener and slot of the row it
		// showed. Either is then bound to this position.
		Holder holder;
		if (view == null) {
			holder = new Holder();
			view = LayoutInflater.from(act).inflate(R.layout.lock_item,
					null);
			holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
			holder.checkbox.setOnCheckedChangeListener(null);
			for (int i = 0; i < chks.length; i++) {
				if (chks[i] == holder.checkbox) {
					chks[i] = null;
				}
			}
		}
		holder.checkbox .setText(list.get(position).getName());
		// Compares the row position, not the catalog's key, with the stored key.
		if(position==key){
			holder .checkbox .setChecked(true);
		}else{
			holder .checkbox .setChecked(false);
		}
		chks[position] = holder.checkbox;
		
		holder .checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				lock_key = list.get(position).getKey();
			     if(isChecked) {
			    	 key = position;
			    	 // selectedKey is set before the message is sent so the handler loads the new
			    	 // key.
			    	 selectedKey = lock_key;
			    	 Message msg = new Message();
						handler.sendMessage(msg);
						editor.putString("lock_key", lock_key);
						editor.commit();
						// 未显示过的项没有CheckBox
						for(int i=0;i<chks.length;i++){
							if(i!=position && chks[i]!=null){
								chks[i].setChecked(false);
							}
							
						}	
						// The hint is shown only on the first selection ever, because
						// greenhandsource is then stored as false.
						bShowHand = preferences.getBoolean("greenhandsource", true);
						if(bShowHand)
						{								
							editor= preferences.edit();
							editor.putBoolean("greenhandsource", false);
							editor.commit();
							imagehand.setVisibility(View.VISIBLE);
						}else{								
							imagehand.setVisibility(View.GONE);
						}												
			      }else{
			    	
			    		// When the stored selection is unchecked, row 1 and key "1" take its
			    		// place; checking chks[1], if row 1 is shown, runs its listener and stores
			    		// that key again.
			    		String storedKey = preferences.getString("lock_key", "1");
				    	chks[position].setChecked(false);
				    	if(storedKey.equals(lock_key)){
				    		lock_key = lock_key.substring(0, 1);
				    		key = 1;
				    		if (chks[1] != null) {
				    			chks[1].setChecked(true);
				    		}
				    		editor.putString("lock_key",  "1");
				    		editor.commit();
				    	}
			    	
			      }
			}
		});
		return view;
	}

	class Holder {
		public CheckBox checkbox;
	}

	private class MyTask extends AsyncTask<String, Integer, Bitmap> {
		// 可变长的输入参数，与AsyncTask.execute()对应
		@Override
		protected Bitmap doInBackground(String... params) {
			return null;
		}

		// 这个函数在doInBackground调用publishProgress时触发，虽然调用时只有一个参数
		// 但是这里取到的是一个数组,所以要用progesss[0]来取值
		// 第n个参数就用progresses[n]来取值
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		// doInBackground返回时触发
		@Override
		protected void onPostExecute(Bitmap bitmap) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
		}
	}
}
