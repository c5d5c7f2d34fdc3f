package com.appnext.appnextsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches ad images off the UI thread and sets them on their views, keeping each one in memory
 * until clearCache.
 */
public class ImageDownloader {

	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public void download(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url.trim()).openStream();
					try {
						return BitmapFactory.decodeStream(new FlushedInputStream(in));
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Log.w("ImageDownloader", "Error while retrieving bitmap from " + url, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null)
					return;
				cache.put(url, bitmap);
				// The view may have been given another ad's image meanwhile.
				if (url.equals(imageView.getTag()))
					imageView.setImageBitmap(bitmap);
			}
		}.execute();
	}

	public void clearCache() {
		cache.clear();
	}

	/** Returns a copy of bitmap with its corners rounded to radius pixels. */
	public static Bitmap processBitmap(Bitmap bitmap, int radius) {
		Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP));
		new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius,
				radius, paint);
		return rounded;
	}

	/**
	 * A stream whose skip moves as far as asked unless the data ends, so that BitmapFactory can
	 * decode from a network stream whose skip may move by nothing.
	 */
	public static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = 0;
			while (skipped < n) {
				long step = in.skip(n - skipped);
				if (step == 0) {
					if (read() < 0)
						break;
					step = 1;
				}
				skipped += step;
			}
			return skipped;
		}
	}
}
