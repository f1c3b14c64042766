/*
 * Returns the given directory when it exists and is a directory, else the external storage root;
 * on KitKat and later the directory must also lie under that root.
 */
package org.me.file.selector;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class PathManager {
	
	public static File getPatch(File path){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			if(path == null || !path.exists() || !path.isDirectory() 
					|| !path.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())){
				path = Environment.getExternalStorageDirectory();
			}
		}else{
			if(path == null || !path.exists() || !path.isDirectory()){
				path = Environment.getExternalStorageDirectory();
			}
		}
		return path;
	}
	
}
