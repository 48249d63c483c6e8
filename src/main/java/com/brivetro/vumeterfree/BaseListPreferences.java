/*
 * Shows a picker dialog for meter bases, with a name, a preview image and a radio button on each
 * row. The preference supplies the arrays and the saved index. The inner adapter renders the rows
 * and forwards each tap to setValue, which stores the tapped position and dismisses the dialog.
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

public class BaseListPreferences extends ListPreference {
	String[] entries;
	Bitmap b_items[]; 

	public BaseListPreferences(Context context, AttributeSet attrs) {

		super(context, attrs);
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_base_array_names);
		// Four bitmaps are assigned by fixed index, so the names array must hold at least four
		// entries; any extra names get null images.
		b_items = new Bitmap[entries.length];
		b_items[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_base_1);
		b_items[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_base_2);
		b_items[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_base_13);
		b_items[3] = BitmapFactory.decodeResource(res, R.drawable.ic_p_more);
	}

	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		// The saved text, defaulting to "0", is matched against the entry values to decide which
		// row starts checked; no match gives -1.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		ListAdapter adapter = new BaseListAdapter(this.getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);	
	}
	
	
	/**
	 * The value is the row position. It is saved as its decimal string with a synchronous commit
	 * when the change listener allows it, and the dialog is dismissed in every case.
	 */
	public void setValue(int value) {
		if(callChangeListener(String.valueOf(value))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(getKey(), String.valueOf(value));
            editor.commit();
        }
        getDialog().dismiss();
	}
	
	
	public class BaseListAdapter extends BaseAdapter {
		
		int index;
		Context mContext;
		BaseListPreferences blp;

		public BaseListAdapter(Context c, BaseListPreferences blp, int i) {
			
			mContext = c;
			this.blp = blp;
			index = i;
		}
		
		
		public int getCount() {
			return blp.entries.length;
		}

		
		public Object getItem(int position) {
			return blp.entries[position];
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
			
					row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				
				
				public void onClick(View v) {
					
					// Calls the enclosing instance's setValue with the position stored as the row
					// id, e.g. tapping the third row saves "2".
					BaseListPreferences.this.setValue(v.getId());         						 	

				}
			});	 		
			return row;
		}

	}     //  End class

}
