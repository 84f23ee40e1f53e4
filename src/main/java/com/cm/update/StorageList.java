/*
 * The constructor caches the app's external files directory, with a trailing slash, in a static
 * field. It must run before GetSDPath or GetStorage can use that path. Without external storage
 * the cached path is null.
 */
package com.cm.update;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 游戏数据所在的SD卡目录：应用的外部文件目录
 */
public class StorageList {

	private static String sPath = null;

	public StorageList(Context context) {
		File dir = context.getExternalFilesDir(null);
		sPath = dir == null ? null : dir.getAbsolutePath() + "/";
	}

	public static boolean IsMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long GetStorage() {
		return new StatFs(sPath).getAvailableBytes();
	}

	public static String GetSDPath() {
		return sPath;
	}
}
