/*
 * Supplies the four fixed rows of the home menu, each a label string and a drawable chosen by row
 * position in getView. Rows reuse the settinglistadapter layout and are recycled through
 * convertView.
 */
package com.veldenia.ios7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class HomeMenuAdapter extends BaseAdapter{
	private final Context context;  
	/**
	 * Static, so every instance shares it and each new adapter replaces it with an inflater from
	 * its own context.
	 */
	private static LayoutInflater inflater=null; 
	/**
	 * Holds the icon view of the row bound most recently; getView reassigns it on every call.
	 */
	ImageView iconView;
	  
		public HomeMenuAdapter(Context context) {  
			this.context = context;
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}  
		
		
		
		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object getItem(int position) {
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	  
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.settinglistadapter, null);
			}

			TextView txtView = convertView
			.findViewById(R.id.notificationname);

			iconView = convertView
					.findViewById(R.id.notificationuserpic);
			
			// Positions outside 0 to 3 would set nothing, but getCount keeps the list from asking
			// for them.
			switch(position){
			case 0:
				txtView.setText(context.getString(R.string.ourapps));
			iconView.setImageResource(R.drawable.our_apps);
				break;
				
			case 1:
				txtView.setText(context.getString(R.string.settheme));
				iconView.setImageResource(R.drawable.set_theme);
					break;
					
				
			case 2:
				txtView.setText(context.getString(R.string.settings));
				iconView.setImageResource(R.drawable.home_setting);
					break;
					
			case 3:
				txtView.setText(context.getString(R.string.setting_more));
				iconView.setImageResource(R.drawable.setting_more_apps);
					break;	
			}			
		
			return convertView; 
		}
	}
