/*
 * Shows a picker dialog for peak LED styles. The constructor loads the names and matching preview
 * bitmaps. When the dialog opens, the saved value's index goes to the inner adapter, which checks
 * that row's radio. A row tap passes its position to setValue, which writes it to shared
 * preferences and dismisses the dialog.
 */
package com.brivetro.vumeterfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class LEDListPreferences extends ListPreference {
	String[] entries;
	Bitmap b_items[]; 

	public LEDListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);	
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_vumeter_peakled_array_names);
		// One bitmap per name; the fixed assignments below need at least three names, and any
		// later slot stays null.
		b_items = new Bitmap[entries.length];
		b_items[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_led_1);
		b_items[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_led_2);
		b_items[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_more);
	}
	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		// If the key is unset the lookup uses "0"; a stored value with no matching entry gives -1
		// and leaves all radios clear.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		ListAdapter adapter = new LEDListAdapter(this.getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);	
	}
	
	
	/**
	 * The int row position is saved as a string with commit only when the change listener returns
	 * true; the dialog closes in both cases.
	 */
	public void setValue(int value) {
		if(callChangeListener(String.valueOf(value))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(getKey(), String.valueOf(value));
            editor.commit();
        }
        getDialog().dismiss();
	}
	
	
	public class LEDListAdapter extends BaseAdapter {
		
		int index;
		Context mContext;
		LEDListPreferences llp;

		public LEDListAdapter(Context c, LEDListPreferences llp, int i) {
			
			mContext = c;
			this.llp = llp;
			index = i;
		}
		
		
		public int getCount() {
			return llp.entries.length;
		}

		
		public Object getItem(int position) {
			return llp.entries[position];
		}

		
		public long getItemId(int position) {
			return position;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = ((Activity)mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);
			TextView tv = (TextView)row.findViewById(R.id.tvNamesValue);
			tv.setText(entries[position]);
			ImageView iv = (ImageView)row.findViewById(R.id.ivIcon);
			iv.setImageBitmap(b_items[position]);
			RadioButton rb = (RadioButton)row.findViewById(R.id.rbCheck);
			if(position == index)
				rb.setChecked(true);
			else
				rb.setChecked(false);
			
					// The row id keeps the position for the click handler, e.g. tapping the second
					// row saves "1".
					row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				
				
				public void onClick(View v) {
					
					LEDListPreferences.this.setValue(v.getId());   						 	

				}
			});	 		
			return row;
		}

	}     //  End class
}
