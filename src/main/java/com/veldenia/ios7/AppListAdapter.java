/*
 * Binds a list of AppInfo entries to rows that show a title and an icon, sizing each row from the
 * screen and icon heights held in LauncherActivity. The list and a package-name-to-icon map arrive
 * through setApps and setIcons. getView recycles rows through a ViewHolder kept in the view tag,
 * fits the vertical padding or shrinks the icon, and uses a bundled icon when the map is absent or
 * has no entry for the package.
 */
package com.veldenia.ios7;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class AppListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<AppInfo> apps;
	private Map<String, Drawable> icons;
	private Drawable defaultIcon;

	public AppListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// Loaded once and reused for every row whose package has no drawable in the icons map.
		defaultIcon = context.getResources().getDrawable(R.drawable.icon);
	}

	@Override
	public int getCount() {
		// setApps must have been called before the list asks for its size.
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.applistadapter, null);
			holder = new ViewHolder();

			holder.titleView = convertView.findViewById(R.id.apptitle);
			holder.iconView = convertView.findViewById(R.id.appicon);

			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();

		int padding;

		// If height of the screen is less than 450 then padding is less so only
		// one line of text is displayed.
		if (LauncherActivity.screenHeight < 450) {
			holder.titleView.setLines(1);
			// Short screens reserve 24 pixels for one text line instead of 40. Example: height 400
			// and icon 72 give (100 - 72 - 24) / 2 = 2, applied as 1 pixel above and 1 below.
			padding = ((LauncherActivity.screenHeight / 4) - LauncherActivity.iconHeight - 24) / 2;
			holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
		} else
			padding = ((LauncherActivity.screenHeight / 4) - LauncherActivity.iconHeight - 40) / 2;

		if (padding > 0)
			convertView.setPadding(0, padding / 2, 0, padding / 2);

		AppInfo appInfo = apps.get(position);
		
		// A negative padding means the quarter-screen cell cannot hold the full icon, so the icon
		// is shortened by that amount: height 400 and icon 96 give (100 - 96 - 24) / 2 = -10, so
		// the icon becomes 86.
		if (padding < 0) {
			holder.iconView.getLayoutParams().height = LauncherActivity.iconHeight + padding;
		} else {
			holder.iconView.getLayoutParams().height = LauncherActivity.iconHeight;
		}
		holder.setTitle(appInfo.getTitle());

		if(icons != null && icons.get(appInfo.getPackageName()) != null)
			holder.setIcon(icons.get(appInfo.getPackageName()));
		else
			holder.setIcon(defaultIcon);


		return convertView;
	}

	public void setApps(List<AppInfo> apps) {
		this.apps = apps;
	}

	public void setIcons(Map<String, Drawable> icons) {
		this.icons = icons;
	}

	public class ViewHolder {

		private TextView titleView;
		private ImageView iconView;

		public void setTitle(String title) {
			titleView.setText(title);
		}

		/**
		 * A null icon leaves whatever drawable the recycled view already shows.
		 */
		public void setIcon(Drawable icon) {
			if (icon != null) {
				iconView.setImageDrawable(icon);
			}
		}
	}

}
