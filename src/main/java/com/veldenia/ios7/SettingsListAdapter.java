/*
 * Builds each row from two parallel arrays read at the row's position: labels gives its text and
 * icons its picture.
 */
package com.veldenia.ios7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The settings screen's four rows, in the order SettingsActivity handles them: wallpaper,
 * animation, more apps (the ad popup) and rating the app.
 */
public class SettingsListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * getCount takes this array's length, so icons must be at least as long and in the same order,
	 * or getView throws.
	 */
	int[] labels = { R.string.wallpapers, R.string.animation, R.string.setting_more, R.string.rate };
	int[] icons = { R.drawable.wallpaper, R.drawable.animation, R.drawable.setting_more_apps,
			R.drawable.app_store };

	public SettingsListAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the resolved text, while getView sets the view from the resource id.
		return context.getString(labels[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and both its text and icon are set on every call, so it never
		// keeps another row's content.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.settinglistadapter, null);
		((TextView) convertView.findViewById(R.id.notificationname)).setText(labels[position]);
		((ImageView) convertView.findViewById(R.id.notificationuserpic)).setImageResource(icons[position]);
		return convertView;
	}
}
