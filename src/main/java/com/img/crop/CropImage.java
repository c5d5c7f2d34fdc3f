package com.img.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veldenia.ios7.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The bundled cropper. Shows the image at extra "image-path" cut to its largest centred region
 * of aspect "aspectX":"aspectY". Save scales that region to "outputX" x "outputY", writes it as a
 * JPEG in the app's files and finishes with result code 10 and the file's path in extra "data";
 * Cancel finishes with no result.
 */
public class CropImage extends Activity implements View.OnClickListener {

	public static final int RESULT_SAVED = 10;
	Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		Intent intent = getIntent();
		Bitmap image = BitmapFactory.decodeFile(intent.getStringExtra("image-path"));
		Rect region = region(image.getWidth(), image.getHeight(), intent.getIntExtra("aspectX", 1),
				intent.getIntExtra("aspectY", 1));
		cropped = Bitmap.createBitmap(image, region.left, region.top, region.width(), region.height());
		((ImageView) findViewById(R.id.crop_view)).setImageBitmap(cropped);
		findViewById(R.id.crop_save).setOnClickListener(this);
		findViewById(R.id.crop_cancel).setOnClickListener(this);
	}

	/** The largest region of aspect aspectX:aspectY centred in a width x height image. */
	static Rect region(int width, int height, int aspectX, int aspectY) {
		if ((long) width * aspectY > (long) height * aspectX) {
			int cropWidth = (int) ((long) height * aspectX / aspectY);
			int left = (width - cropWidth) / 2;
			return new Rect(left, 0, left + cropWidth, height);
		}
		int cropHeight = (int) ((long) width * aspectY / aspectX);
		int top = (height - cropHeight) / 2;
		return new Rect(0, top, width, top + cropHeight);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.crop_save) {
			Intent intent = getIntent();
			Bitmap output = Bitmap.createScaledBitmap(cropped, intent.getIntExtra("outputX",
					cropped.getWidth()), intent.getIntExtra("outputY", cropped.getHeight()), true);
			File file = new File(getFilesDir(), "wallpaper" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				output.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				setResult(RESULT_SAVED, new Intent().putExtra("data", file.getPath()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
