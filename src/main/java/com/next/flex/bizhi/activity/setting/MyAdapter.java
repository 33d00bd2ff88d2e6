/*
 * Backs a grid of checkable rows, one per Catalog, that lets one data source be picked and saved
 * under the "source_key" preference. The constructor parses that stored key into key, the row
 * index first shown checked. getView binds each row's box, records it in chks and attaches a
 * listener. Checking a box saves its key, posts a message so the handler loads data for
 * selectedKey, and unchecks the other boxes held in chks; every change then starts BizhiService.
 * The preference, key, selectedKey and chks are shared by all row listeners.
 */
package com.next.flex.bizhi.activity.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.data.Catalog;
import com.next.flex.bizhi.service.BizhiService;
import com.next.flex.bizhi.service.Getbizhidata;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class MyAdapter extends BaseAdapter 
{
	 private List<Catalog> list;
	private Context act;
	private CheckBox[] chks;
	SharedPreferences preferences;
    SharedPreferences.Editor editor;
    FinalDb finalDb;
	String source_key;
	/**
	 * Row index shown checked; set from the stored key in the constructor and from the checked row
	 * afterwards.
	 */
	int key=1;
	/**
	 * Catalog key passed to the data load; the listener sets it just before sending each message.
	 */
	String selectedKey="1";
	/**
	 * The message carries no data. handleMessage reads selectedKey, which the listener sets just
	 * before it sends the message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Getbizhidata data = new Getbizhidata();
			data.loadDataSource(act, selectedKey, AppApplication.imei);
		}
	};
	
    @SuppressWarnings("deprecation")
	public MyAdapter(List<Catalog> list,Context act)
    {
        if(list == null)
            this.list = new ArrayList<Catalog>();
        else
            this.list = list;
        this.act=act;
        finalDb=FinalDb.create(act);
        // This array is sized once from the list. A slot holds the box that shows its row, so
        // rows not shown are null.
        chks= new CheckBox[this.list.size()];
        preferences = PreferenceManager.getDefaultSharedPreferences(act);
        editor = preferences.edit();
        source_key=preferences.getString("source_key", "1");
        // A stored value holding a comma keeps only its first character, so "3,7" becomes "3"; the
        // result must parse as an int, or Integer.parseInt throws.
        if(source_key.contains(","))
        {
        	source_key=source_key.substring(0, 1);
        }
        // The stored key is used as a row position, so key "2" marks the row at index 2 as
        // checked.
        key= Integer.parseInt(source_key);
    }
    @Override
    public int getCount() 
    {
        if (list != null)
            return list.size();
        else
            return 0;
    }
    @Override
    public Object getItem(int idx) 
    {
        return list.get(idx);
    }
    @Override
    public long getItemId(int idx) 
    {
        return idx;
    }
    @Override
    public boolean isEnabled(int position)
    {
        return super.isEnabled(position);
    }
    @SuppressLint("InflateParams")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        // A new row is inflated; a recycled one first leaves the listener and slot of the row it
        // showed. Either is then bound to this position.
        Holder holder;
        if (convertView == null) 
        {
            holder = new Holder();
            convertView = LayoutInflater.from(act).inflate(R.layout.lock_item, null);
            holder.checkbox=(CheckBox)convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder); 
        }else {
			holder = (Holder)convertView.getTag();
			holder.checkbox.setOnCheckedChangeListener(null);
			for (int i = 0; i < chks.length; i++) {
				if (chks[i] == holder.checkbox) {
					chks[i] = null;
				}
			}
		}
        holder.checkbox.setText(list.get(position).getName());
        // setChecked runs while no listener is attached, so binding a row does not fire a change
        // event.
        if (position==key) 
        {
			holder.checkbox.setChecked(true);
		}else {
			holder.checkbox.setChecked(false);
		}
        // Set after the recycled box has left its old slot, so a box sits in at most one slot.
        chks[position]=holder.checkbox;
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// Overwritten with this row's key on both checked and unchecked events.
				source_key=list.get(position).getKey();
				if (isChecked) 
				{
					key=position;
					selectedKey=source_key;
					// The load runs later, when the handler processes this message, not inside
					// this listener.
					Message msg = new Message();
					handler.sendMessage(msg);
					
					editor.putString("source_key", source_key);
					editor.commit();
					// Unchecking the other shown rows fires their listeners with isChecked false.
					for (int j = 0; j < chks.length; j++) 
					{
						if (j!=position && chks[j]!=null) 
						{
							chks[j].setChecked(false);
						}
					}
				}else {
					// Because a newly checked row commits its own key before unchecking the
					// others, their listeners find a different stored key and skip this fallback;
					// only unchecking the saved row itself resets the choice to row 1 and key "1".
					String storedKey=preferences.getString("source_key", "1");
					chks[position].setChecked(false);
					if (storedKey.equals(source_key)) {
						source_key=source_key.substring(0, 1);
						key=1;
						// chks[1] is null when row 1 is not on screen; then only key and the
						// preference change.
						if (chks[1]!=null) {
							chks[1].setChecked(true);
						}
						editor.putString("source_key", "1");
						editor.commit();
					}
				}
				// Reached on checked and unchecked events alike, so one tap that unchecks other
				// rows starts the service once per listener fired.
				Intent intent = new Intent();
				intent.setClass(act, BizhiService.class);
				act.startService(intent);
			}
		});
        return convertView;
    }
	 /**
	  * Kept in the row view's tag so a recycled row finds its box without another findViewById.
	  */
	 class Holder
	    {
	        public CheckBox checkbox;
	    }
}
