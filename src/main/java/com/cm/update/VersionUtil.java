/*
 * Static helpers for the updater. They compare dotted version numbers, name update packages, copy
 * bundles out of the apk assets onto external storage, delete folders and open the package
 * installer. Every copy goes through CopyStream, which creates parent directories and closes both
 * streams.
 */
package com.cm.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class VersionUtil {

	public static void PrintStack(String msg) {
		// The fresh Throwable is created here, so the logged stack trace shows where PrintStack
		// was called, not where the original error arose.
		Log.e("Unity", msg, new Throwable());
	}

	// 按点分的每一段数字比较，缺少的段算0
	public static boolean LargerThan(String a, String b) {
		// Example: "1.0.10" against "1.0.9" splits into [1,0,10] and [1,0,9], and the third pair
		// gives 10 > 9, so the result is true. "1.0" against "1.0.0" pads the missing part with 0
		// and stays equal, so it is false. A non-numeric part makes parseInt throw
		// NumberFormatException.
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length ? Integer.parseInt(x[i]) : 0;
			int n = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (m != n)
				return m > n;
		}
		return false;
	}

	public static String TargetPath(String from, String to) {
		// Update packages are named from-version, underscore, to-version; "1.0.0" and "1.0.1" give
		// "1.0.0_1.0.1".
		return from + "_" + to;
	}

	// 相对assetbundles/的名字
	public static String FixBundleName(String name) {
		String prefix = UpdateConfig.sAssetBundlePath + "/";
		return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
	}

	public static void ExtractToSD(Context context, String asset, String dir) throws IOException {
		CopyStream(context.getAssets().open(asset), new File(dir + asset));
	}

	// 把list.txt里列出的bundle从apk的assets/assetbundles/拷贝到dataPath
	public static void ExtractAssetToSD(Context context, String dataPath, HashSet<String> fileList,
			IExtractorCallback callback) throws IOException {
		List<String> names = new ArrayList<String>();
		// Blank lines are skipped. Each name is copied before its index is reported, so progress
		// runs from 1 of n to n of n.
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(UpdateConfig.sCopyList)));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() > 0)
				names.add(FixBundleName(line.trim()));
		}
		reader.close();

		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			CopyStream(context.getAssets().open(UpdateConfig.sAssetBundlePath + "/" + name), new File(dataPath + name));
			fileList.add(name);
			callback.ProgressCallback(i + 1, names.size());
		}
	}

	public static void InstallApk(String path, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	public static void DeleteFolder(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				DeleteFolder(child);
		}
		file.delete();
	}

	static void CopyStream(InputStream in, File out) throws IOException {
		out.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(out);
		try {
			byte[] buffer = new byte[16 * 1024];
			int len;
			while ((len = in.read(buffer)) > 0)
				os.write(buffer, 0, len);
		} finally {
			// The finally block closes both streams even when a read or write throws, and the
			// exception still reaches the caller.
			os.close();
			in.close();
		}
	}
}
