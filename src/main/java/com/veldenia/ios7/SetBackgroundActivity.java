/*
 * Lets the user choose the home background from nine bundled wallpapers or from a gallery image
 * cropped to the screen's aspect ratio, previewing the choice in bgImage. The choice is kept in
 * selectedPos, where 0 to 8 name a bundled wallpaper and wallpapers.length marks a picked image
 * whose file path is kept in pickedPath. Picking from the gallery runs request 0 to get a content
 * URI, resolves it to a file path, then starts a crop under request 10 whose reply sets the
 * preview and path. Only the Set button writes the choice to the "bgpos" and "bgimgpath"
 * preferences and reports it to the caller.
 */
package com.veldenia.ios7;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.img.crop.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SetBackgroundActivity extends Activity implements
		View.OnClickListener {

	/**
	 * The index in this array is the value stored as "bgpos"; its length, 9, doubles as the marker
	 * for a gallery image.
	 */
	static int[] wallpapers = { R.drawable.wall1, R.drawable.wall2, R.drawable.wall3, R.drawable.wall4,
			R.drawable.wall5, R.drawable.wall6, R.drawable.wall7, R.drawable.wall8,
			R.drawable.wall9 };
	Button setBgButton, cancelButton;
	ImageView thumb1, thumb2, thumb3;
	ImageView thumb4, thumb5, thumb6;
	ImageView thumb7, thumb8, thumb9;
	ImageView bgImage;
	ImageView galleryThumb;
	private String pickedPath;
	
	
	/**
	 * Starts as the saved preference and is changed by thumbnails or a finished crop; nothing is
	 * saved until Set is pressed.
	 */
	int selectedPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background);

		// Fetching position of wallpaper from shared preference.
		selectedPos = PreferenceManager.getDefaultSharedPreferences(SetBackgroundActivity.this)
				.getInt("bgpos", 0);
		
		// Getting reference to the background imageview.
		bgImage = findViewById(R.id.bg_image);
		
		// A position past the built-in wallpapers means a picked gallery image.
		if(selectedPos >= wallpapers.length)
		{
			String path = PreferenceManager.getDefaultSharedPreferences(SetBackgroundActivity.this)
					.getString("bgimgpath", "");
			// An empty saved path falls back to the first bundled wallpaper.
			if(!path.equals("")){
			pickedPath = path;
			Bitmap btmBackground = BitmapFactory.decodeFile(path);
			
			bgImage.setImageBitmap(btmBackground);
			}
			else
				bgImage.setImageResource(wallpapers[0]);
		}
		else
		bgImage.setImageResource(wallpapers[selectedPos]);

		// Getting references to different views like button, imageviews.
		setBgButton = findViewById(R.id.set_bg);
		cancelButton = findViewById(R.id.bg_cancel);
		thumb1 = findViewById(R.id.bg1);
		thumb2 = findViewById(R.id.bg2);
		thumb3 = findViewById(R.id.bg3);
		thumb4 = findViewById(R.id.bg4);
		thumb5 = findViewById(R.id.bg5);
		thumb6 = findViewById(R.id.bg6);
		thumb7 = findViewById(R.id.bg7);
		thumb8 = findViewById(R.id.bg8);
		thumb9 = findViewById(R.id.bg9);
		galleryThumb=findViewById(R.id.gallery);
		// Setting click listener to all imageviews.
		thumb1.setOnClickListener(this);
		thumb2.setOnClickListener(this);
		thumb3.setOnClickListener(this);
		thumb4.setOnClickListener(this);
		thumb5.setOnClickListener(this);
		thumb6.setOnClickListener(this);
		thumb7.setOnClickListener(this);
		thumb8.setOnClickListener(this);
		thumb9.setOnClickListener(this);
		setBgButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		galleryThumb.setOnClickListener(this);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.background, menu);
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
	
		case R.id.gallery:
			
			// Gallery mode is recorded when a cropped image comes back, not when the picker opens.
			try {
				Log.d("Main Activity", "Gallery");
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 0 is how onActivityResult recognises the picker's reply; failures
				// to start the picker are ignored.
				startActivityForResult(intent, 0);
				Log.d("Main Activity", "Gallery Call Ended");

			} catch (Exception e) {

			}
			break;
		
		
		
		case R.id.bg1:
			selectedPos = 0;
			bgImage.setImageResource(R.drawable.wall1);
			break;
		case R.id.bg2:
			selectedPos = 1;
			bgImage.setImageResource(R.drawable.wall2);
			break;
		case R.id.bg3:
			selectedPos = 2;
			bgImage.setImageResource(R.drawable.wall3);
			break;
		case R.id.bg4:
			selectedPos = 3;
			bgImage.setImageResource(R.drawable.wall4);
			break;
		case R.id.bg5:
			selectedPos = 4;
			bgImage.setImageResource(R.drawable.wall5);
			break;
		case R.id.bg6:
			selectedPos = 5;
			bgImage.setImageResource(R.drawable.wall6);
			break;
		case R.id.bg7:
			selectedPos = 6;
			bgImage.setImageResource(R.drawable.wall7);
			break;
		case R.id.bg8:
			selectedPos = 7;
			bgImage.setImageResource(R.drawable.wall8);
			break;
		case R.id.bg9:
			selectedPos = 8;
			bgImage.setImageResource(R.drawable.wall9);
			break;
		case R.id.set_bg:
			// Finishing the activity and go to home page. 
			Intent intent = new Intent();
			intent.putExtra("bgchange", true); //bgchange set to true so that the caller knows that background is changed.
			setResult(RESULT_OK, intent);
			finish();
			
			// finish() only marks the activity to close, so these preference writes still run
			// after it.
			PreferenceManager.getDefaultSharedPreferences(
					SetBackgroundActivity.this).edit().putInt("bgpos", selectedPos).commit();
			// Only the exact gallery marker stores the path; bundled choices leave the old
			// "bgimgpath" value in place, and onCreate ignores it while "bgpos" is below 9.
			if(selectedPos==wallpapers.length)
			{
				PreferenceManager.getDefaultSharedPreferences(
						SetBackgroundActivity.this).edit().putString("bgimgpath", pickedPath).commit();
			}
			break;
		case R.id.bg_cancel:
			// Leaving without setResult returns RESULT_CANCELED with no extras, and selectedPos is
			// not saved.
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Main Activity", "On Activity Result");
		// A null intent, as from a cancelled picker or crop, skips all handling.
		if (data != null) {
			// CropImage.RESULT_SAVED is what separates the path-returning case from the
			// Bitmap-returning case. Both come back under request code 10.
			if (requestCode == 10 && resultCode == CropImage.RESULT_SAVED) {
				Bundle extras = data.getExtras();
				if (extras != null){
				Log.d("path",extras.getString("data")); 
				pickedPath=extras.getString("data");	
				// Setting the gallery marker here means Set will store this path.
				selectedPos=wallpapers.length;
				Bitmap bitmap = BitmapFactory.decodeFile(pickedPath);
					
					  bgImage.setImageBitmap(bitmap);
					  // The gallery thumbnail gets a copy scaled to the first bundled thumbnail's
					  // current on-screen size.
					  Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap,thumb1.getWidth(),thumb1.getHeight(), true);
					  galleryThumb.setImageBitmap(thumbBitmap);
				}
			}
			// It was the CROP request
			else if (requestCode == 10) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// Creating bitmap from returned data.
					Bitmap photo = extras.getParcelable("data");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// Compressed to JPEG at quality 75 in memory, then written to a file named
					// with the current time so each crop gets its own file.
					photo.compress(Bitmap.CompressFormat.JPEG, 75, bytes);
					bgImage.setImageBitmap(photo);
					// Saved in the app's files, as the bundled cropper does, so that Set stores its path.
					File file = new File(getFilesDir(), "wallpaper" + System.currentTimeMillis() + ".jpg");
					try {
						FileOutputStream out = new FileOutputStream(file);
						out.write(bytes.toByteArray());
						out.close();
						pickedPath = file.getPath();
						// Path and marker are only updated when the write succeeds; on IOException
						// the preview changes but Set keeps the earlier choice.
						selectedPos = wallpapers.length;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			else {

				try {

					Uri imagePath = null;

					// Only an OK reply to the picker request yields a URI; any other request or
					// result code returns below without action.
					if (requestCode == 0 && resultCode == RESULT_OK) {
						if (data != null) {
							Log.d("Main Activity", "Gallery");
							imagePath = data.getData();
						}

					}

					if (imagePath == null) {
						Log.d("Main Activity", "Back");
						// no data present
						return;
					}

					Log.d("Main Activity", "Out");
					// The content URI is turned into a file path by reading the MediaStore DATA
					// column of the first row.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(imagePath,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor
							.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					Log.d("Main Activity", picturePath);
					cursor.close();

					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Screen pixels set both aspect and output size, e.g. a 720 by 1280 display
					// asks for a 720:1280 crop returned at 720 x 1280.
					int height = metrics.heightPixels;
					int width = metrics.widthPixels;
							
					// Tries the system crop activity first, falls back to the bundled one.
					try {
						Intent cropIntent = new Intent("com.android.camera.action.CROP");
						cropIntent.setClassName("com.android.camera", "com.android.camera.CropImage");
						cropIntent.setData(Uri.fromFile(new File(picturePath)));
						cropIntent.putExtra("crop", "true");
						cropIntent.putExtra("aspectX", width);
						cropIntent.putExtra("aspectY", height);
						cropIntent.putExtra("outputX", width);
						cropIntent.putExtra("outputY", height);
						cropIntent.putExtra("noFaceDetection", true);
						// With return-data the system cropper replies with the bitmap itself in
						// the "data" extra, which the request-10 branch without RESULT_SAVED
						// handles.
						cropIntent.putExtra("return-data", true);
						
						startActivityForResult(cropIntent, 10);
					}

					catch (Exception e) {
						// Reached when the system cropper cannot be started; the bundled CropImage
						// gets both the URI and the resolved path.
						e.printStackTrace();
						Intent cropIntent = new Intent (this, CropImage.class);
						cropIntent.putExtra("uri", imagePath);
						cropIntent.putExtra("image-path", picturePath);
						cropIntent.putExtra("crop", "true");
						cropIntent.putExtra("aspectX", width);
						cropIntent.putExtra("aspectY", height);
						cropIntent.putExtra("outputX", width);
						cropIntent.putExtra("outputY", height);
						cropIntent.putExtra("noFaceDetection", true);
						startActivityForResult(cropIntent, 10);
				    }
					
				} catch (Exception e) {
					// Any exception while resolving the path or preparing the crop ends with the
					// no_image toast.
					e.printStackTrace(); 
					Log.d("Main Activity", "Exception");
					Toast.makeText(this, R.string.no_image, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
