package com.veldenia.ios7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * One row for each package of the more-apps feed: the image that its link points to and the
 * package name. An image is downloaded once, off the UI thread, into the file that DiskCache
 * names for its link, and read from that file afterwards.
 */
public class MoreAppsAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<String> links;
	private final ArrayList<String> packages;
	private final DiskCache cache;

	public MoreAppsAdapter(Context context, ArrayList<String> links, ArrayList<String> packages) {
		this.context = context;
		this.links = links;
		this.packages = packages;
		cache = new DiskCache(context);
	}

	@Override
	public int getCount() {
		return packages.size();
	}

	@Override
	public Object getItem(int position) {
		return packages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.settinglistadapter, null);
		((TextView) convertView.findViewById(R.id.notificationname)).setText(packages.get(position));

		ImageView image = convertView.findViewById(R.id.notificationuserpic);
		String link = links.get(position);
		image.setTag(link);
		File file = cache.fileFor(link);
		if (file.exists()) {
			image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} else {
			image.setImageDrawable(null);
			new ImageTask(image, link, file).execute();
		}
		return convertView;
	}

	private static class ImageTask extends AsyncTask<Void, Void, Bitmap> {

		private final ImageView image;
		private final String link;
		private final File file;

		ImageTask(ImageView image, String link, File file) {
			this.image = image;
			this.link = link;
			this.file = file;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream in = new URL(link).openStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				out.close();
				in.close();
			} catch (IOException e) {
				// No half-written file is left to be read as the image.
				file.delete();
				return null;
			}
			return BitmapFactory.decodeFile(file.getPath());
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A recycled row may show another link by now.
			if (link.equals(image.getTag()))
				image.setImageBitmap(bitmap);
		}
	}
}
