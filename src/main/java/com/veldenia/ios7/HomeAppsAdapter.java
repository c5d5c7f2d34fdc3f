/*
 * Feeds a fixed grid of sixteen home-screen shortcuts, pairing each drawable in icons with the
 * label at the same index in labels. Each cell's padding is derived from LauncherActivity's screen
 * and icon heights: a quarter of the screen height minus the icon and 24 pixels for the label,
 * halved. Freshly inflated cells also get their icon height and label lines fitted, while recycled
 * cells only get padding and new content.
 */
package com.veldenia.ios7;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class HomeAppsAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Order here must match labels, since getView reads both arrays with the same position and
	 * getCount uses this array's length.
	 */
	Integer[] icons = { R.drawable.gmail, R.drawable.calender,
			R.drawable.photos, R.drawable.camera, R.drawable.weather,
			R.drawable.clock, R.drawable.maps, R.drawable.videos,
			R.drawable.calculator, R.drawable.effecto_icon,
			R.drawable.stocks, R.drawable.app_store, R.drawable.game,
			R.drawable.settings,R.drawable.wallpaper, R.drawable.iphone_locker_icon };
	String[] labels;

	public HomeAppsAdapter(Context c) {
		context = c;
		// Built in the constructor because getString needs the Context; it holds sixteen entries,
		// one per icon.
		labels = new String[] { context.getString(R.string.email),
				context.getString(R.string.calendar), context.getString(R.string.photos),
				context.getString(R.string.camera), context.getString(R.string.weather),
				context.getString(R.string.clock), context.getString(R.string.maps),
				context.getString(R.string.videos), context.getString(R.string.calculator),
				context.getString(R.string.effecto), context.getString(R.string.title_activity_settings),
				context.getString(R.string.appstore), context.getString(R.string.games),
				context.getString(R.string.settings),context.getString(R.string.wallpapers),
				context.getString(R.string.lockscreen)};
	}

	@Override
	public int getCount() {
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.homeappsadapter, null);
			int padding;

			// Example: height 800 and icon 100 give (200 - 100 - 24) / 2 = 38, applied as 19
			// pixels top and bottom; integer division truncates toward zero.
			padding = ((LauncherActivity.screenHeight / 4) - LauncherActivity.iconHeight - 24) / 2;

			if (padding > 0)
				convertView.setPadding(0, padding / 2, 0, padding / 2);

			Log.d("paddding", "" + padding);


			ImageView iconView = convertView.findViewById(R.id.and);
			// With a negative padding the cell cannot fit the full icon, so its height is cut by
			// the shortfall, e.g. 96 + (-10) = 86.
			if (padding < 0) {
				iconView.getLayoutParams().height = LauncherActivity.iconHeight + padding;
			} else {
				iconView.getLayoutParams().height = LauncherActivity.iconHeight;
			}
			

			// Icon height is set only when a view is first inflated. The recycled branch below
			// reapplies padding and binds this position's icon and label.
			iconView.setImageResource(icons[position]);

			TextView labelView = convertView.findViewById(R.id.txt);
			labelView.setText(labels[position]);

			// Screens under 400 pixels get a single ellipsized label line; this threshold differs
			// from the 450 used in AppListAdapter.
			if (LauncherActivity.screenHeight < 400) {
				labelView.setMaxLines(1);
				labelView.setEllipsize(TextUtils.TruncateAt.END);
			}

		} else {
			int padding;

			padding = ((LauncherActivity.screenHeight / 4) - LauncherActivity.iconHeight - 24) / 2;

			if (padding > 0)
				convertView.setPadding(0, padding / 2, 0, padding / 2);

			((ImageView) convertView.findViewById(R.id.and)).setImageResource(icons[position]);
			((TextView) convertView.findViewById(R.id.txt)).setText(labels[position]);
		}

		return convertView;
	}

}
