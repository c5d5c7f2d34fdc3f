package com.veldenia.ios7;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * cacheDir is static, so the most recently constructed instance decides the directory for every
 * instance.
 */
public class DiskCache {
	
	// File Object for location of cache directory.
	private static File cacheDir;

	public DiskCache(Context context){
		// Find the dir to save cached images.
		// If external storage present it stores in external storage otherwise in internal.
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir=new File(Environment.getExternalStorageDirectory(),"temp");
		else
			cacheDir=context.getCacheDir();
		
		// If directory doesn't exist then create it.
		if(!cacheDir.exists())
			cacheDir.mkdirs();
	}
	
	public File fileFor(String url){
		// String name is hash code of url.
		String filename = String.valueOf(url.hashCode());
	    return new File(cacheDir, filename);
	}
}
