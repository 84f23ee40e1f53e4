/*
 * Tracks the game's resource-pack version, the APK version and the storage paths, and decides
 * whether a pack must be extracted from the APK or downloaded, or whether the APK itself must be
 * replaced. ReadVersionFromLocal must run first, because it sets mRootPath and the local versions
 * from the bundled gameDefine.txt, any gameDefine.txt on storage and ClientVersion.txt.
 * ParseServerList then fills in the newest versions and the download server, and NeedUpdate,
 * NeedUpdateApk and the URL and path getters compare and join those fields. The set of bundle
 * names is loaded, extended and written back through ReadFileList, AddFileList and SaveFileList.
 */
package com.cm.update;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateConfig {

	public static final String sVersion = "ClientVersion.txt";
	public static final String sCopyList = "list.txt";
	public static final String sFileList = "version.txt";
	public static final String sAssetBundlePath = "assetbundles";
	public static final String sGameDefine = "gameDefine.txt";
	public static final String sSplash = "splash.png";
	public static final String sRemoveList = "remove.txt";

	// 现在的pak
	String mVersion = "0.0.0";
	// apk带的pak
	String mApkGameDefineVersion = "0.0.0";
	// 最新的pak
	String mNewVersion = "0.0.0";
	String mLancherVersion;

	String mApkVersion = null;
	String mNewApkVersion = null;

	String mRootPath = null;

	String mDownloadPath = null;

	String mServerlistPath = null;

	String mPingTai = null;

	/**
	 * Holds bundle names from version.txt after VersionUtil.FixBundleName; as a HashSet it drops
	 * duplicates, and the order it saves in is its iteration order.
	 */
	HashSet<String> mFileList = new HashSet<String>();

	public String GetRootPath() {
		return mRootPath;
	}

	public String GetAssetPath() {
		return mRootPath;
	}

	/**
	 * Paths are built by plain concatenation, so they only make sense after ReadVersionFromLocal
	 * has set mRootPath.
	 */
	public String GetDataPath() {
		return mRootPath + sAssetBundlePath + "/";
	}

	public String GetSplashPath() {
		return mRootPath + "assets/bin/Data/";
	}

	public String GetServerlist() {
		return mServerlistPath;
	}

	void ReadFileList() {
		// The set is cleared before reading, so a missing version.txt leaves it empty. Read errors
		// are printed, not thrown.
		mFileList.clear();
		try {
			FileInputStream fis = new FileInputStream(GetDataPath() + sFileList);
			BufferedReader breader = new BufferedReader(new InputStreamReader(fis));
			while (true) {
				String l = breader.readLine();
				if (l == null)
					break;
				mFileList.add(VersionUtil.FixBundleName(l));
			}
			breader.close();
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
		}
	}

	public void AddFileList(String name) {
		// Names under "assets" are never tracked. All other names are normalized first, so two
		// spellings of the same bundle collapse into one entry.
		if (name.startsWith("assets"))
			return;
		String s = VersionUtil.FixBundleName(name);

		if (!mFileList.contains(s))
			mFileList.add(s);
	}

	public HashSet<String> GetFileList() {
		return mFileList;
	}

	public void SaveFileList() throws IOException {
		// An empty set writes nothing, so an existing version.txt is left untouched.
		if (mFileList.size() > 0) {
			FileOutputStream fos = new FileOutputStream(GetDataPath() + sFileList);
			BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos));
			int i = 0;
			for (String item : mFileList) {
				bufferedWriter.write(item);
				i++;
				// The counter leaves out the newline after the last entry; three names give two
				// newlines.
				if (i == mFileList.size())
					break;
				bufferedWriter.newLine();
			}
			bufferedWriter.close();
			fos.close();
		}
	}

	public UpdateConfig() {
	}

	public boolean IsUpdateApk(ContextWrapper context) {
		return true;
	}

	/**
	 * Returns true when the bundled pak must be extracted. For example, with an APK define of
	 * 1.2.0, a storage define of 1.1.0 and 1.2.0.zip in the assets, it sets mNewVersion to 1.2.0
	 * and returns before ClientVersion.txt is read.
	 */
	public boolean ReadVersionFromLocal(ContextWrapper context) throws IOException, PackageManager.NameNotFoundException,
			UpdateApkException {
		boolean need_extract = false;
		PackageManager pm = context.getPackageManager();
		PackageInfo info;

		info = pm.getPackageInfo(context.getPackageName(), 0);
		mApkVersion = info.versionName;

		AssetManager manager = context.getAssets();
		DefineValue dfv = ReadGameDefine(manager.open(sGameDefine));

		mVersion = dfv.mVersion;
		mApkGameDefineVersion = mVersion;
		mRootPath = StorageList.GetSDPath();

		mServerlistPath = dfv.mServerlist;
		String gamedefine = GetRootPath() + sGameDefine;
		String version_file = GetDataPath() + sVersion;
		boolean full_version = true;
		try {
			// Opening and closing the asset only tests whether it exists; the APK is "full" when
			// it ships <define version>.zip.
			InputStream isInputStream = manager.open(GetRawPakInApk());
			isInputStream.close();
		} catch (IOException e) {
			full_version = false;
		}

		File f = new File(gamedefine);
		if(f.exists() && f.isFile()) {
			// 读取的是sd卡里面的
			dfv = ReadGameDefine(new FileInputStream(f));
			// 对比sd卡和apk里面的版本
			Log.d("Unity", "version:" + mVersion + ":" + dfv.mVersion);
			// If the storage copy is older and there is no bundled pak, the APK's gameDefine.txt
			// is copied to storage and the version checks go on.
			if (VersionUtil.LargerThan(mVersion, dfv.mVersion)) {
				if (full_version) {
					mNewVersion = mVersion;
					need_extract = true;
					return need_extract;
				} else {
					Log.d("Unity", "copy to sd");
					VersionUtil.ExtractToSD(context, sGameDefine, GetAssetPath());
				}
			}
		}
		else {
			// Having no gameDefine.txt on storage and no bundled pak cannot be recovered here, so
			// the APK itself must be updated.
			if (!full_version) {
				throw new UpdateApkException();
			} else {
				need_extract = true; // 需要为写一个ClientVersion.txt
				mNewVersion = mVersion;
			}
		}

		File vfile = new File(version_file);
		if (vfile.exists() && vfile.isFile()) {
			String client_version = ReadVersionFile(vfile);
			// The storage client version wins unless the APK is newer and full. With an APK at
			// 1.2.0 and a client at 1.3.0, mVersion becomes 1.3.0 and need_extract is left as it
			// was.
			if (VersionUtil.LargerThan(mVersion, client_version) && full_version) {
				need_extract = true;
				mNewVersion = mVersion;
			} else
				mVersion = client_version;

		}
		return need_extract;
	}

	/**
	 * True only if list.txt can be opened from the APK assets; the overload tests any asset name.
	 */
	public static boolean HasBundleData(Context context) {
		AssetManager manager = context.getAssets();
		try {
			InputStream islist = manager.open(sCopyList);
			islist.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
    public static boolean HasBundleData(Context context, String config) {
        AssetManager manager = context.getAssets();
        try {
            InputStream islist = manager.open(config);
            islist.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
	/**
	 * Returns only the first line, or null if the file is empty.
	 */
	String ReadVersionFile(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		InputStreamReader isReader = new InputStreamReader(fis);
		BufferedReader breader = new BufferedReader(isReader);

		String s = breader.readLine();
		breader.close();
		isReader.close();
		fis.close();
		return s;
	}

	public void SaveClientVersion() throws IOException {
		// mkdir creates only the last directory level, and the version is written with no trailing
		// newline.
		File destPath = new File(GetDataPath());
		if (!destPath.isDirectory())
			destPath.mkdir();
		
		FileOutputStream fos = new FileOutputStream(GetDataPath() + sVersion);
		OutputStreamWriter osw = new OutputStreamWriter(fos);
		osw.write(mNewVersion);
		osw.close();
		fos.close();
	}

	class DefineValue {
		public String mVersion;
		public String mServerlist;
	}
	
	/**
	 * Parses key=value lines. A line with no '=' or with two of them splits into a length other
	 * than 2 and is skipped. Parsing stops at the server-list URL, and the given stream is closed
	 * before returning.
	 */
	DefineValue ReadGameDefine(InputStream stream) throws IOException {
		DefineValue dfv = new DefineValue();

		InputStreamReader isReader = new InputStreamReader(stream);
		BufferedReader breader = new BufferedReader(isReader);

		int pingtaicode = 0;
		while (true) {
			String line = breader.readLine();
			if (line == null)
				break;

			String[] s = line.split("=");
			if (s.length == 2) {
				for (int i = 0; i < s.length; ++i)
					s[i] = s[i].trim();

				if (s[0].equals("version"))
					dfv.mVersion = s[1];
				else if (s[0].equals("pingtaicode")) {
					// A value such as "x:12" gives platform "12" and then looks up
					// outside_serverlist_url_12. That key must come after pingtaicode, or the
					// lookup uses code 0.
					String[] code = s[1].split(":");
					mPingTai = code[1];
					pingtaicode = Integer.parseInt(code[1]);
				} else if (s[0].equals("outside_serverlist_url_" + pingtaicode)) {
					dfv.mServerlist = s[1];
					break;
				}

			}
		}

		breader.close();
		isReader.close();

		return dfv;
	}

	public void ParseServerList(byte[] buffer) throws XmlPullParserException, IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(bis, "utf-8");// 为xml设置要解析的xml数据

		int eventType = pullParser.getEventType();

		// Only the first serverlist tag is read. Attributes it lacks become null, and both
		// APK-version fields come from lancherversion.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:

				break;
			case XmlPullParser.START_TAG:

				String name = pullParser.getName();

				if ("serverlist".equals(name)) {
					mNewVersion = pullParser.getAttributeValue(null, "version");
					mLancherVersion = pullParser.getAttributeValue(null, "lancherversion");
					mDownloadPath = pullParser.getAttributeValue(null, "updateserver");
					mNewApkVersion = pullParser.getAttributeValue(null, "lancherversion");
					return;
				}
				break;
			case XmlPullParser.END_TAG:

				break;
			}

			eventType = pullParser.next();

		}
	}

	public boolean NeedUpdate() {
		// Compares the server's pack version against the effective local one set by
		// ReadVersionFromLocal.
		return VersionUtil.LargerThan(mNewVersion, mVersion);
	}

	public boolean NeedUpdateApk() {
		// Without a server list there is no APK version to compare, so no APK update is reported.
		if (mNewApkVersion == null)
			return false;

		return VersionUtil.LargerThan(mNewApkVersion, mApkVersion);
	}

	public String GetUpdateApkUrl() {
		// With platform "12" and APK version "1.4.0", the file name ends in "12_1.4.0.apk" after
		// the update server prefix.
		return mDownloadPath + mPingTai + "_" + mNewApkVersion + ".apk";
	}

	public String GetUpdateApkPath() {
		return mRootPath + mPingTai + "_" + mNewApkVersion + ".apk";
	}
	public String GetApkPath(){
		return mRootPath + mPingTai + "_" + mApkVersion + ".apk";
	}

	public String GetUpdatePakUrl() {
		// The archive name comes from VersionUtil.TargetPath applied to the current and target
		// versions, so the URL and the local path match.
		return mDownloadPath + VersionUtil.TargetPath(mVersion, mNewVersion) + ".zip";
	}

	public String GetUpdatePak() {
		return GetAssetPath() + VersionUtil.TargetPath(mVersion, mNewVersion) + ".zip";
	}

	// 本地的原始pak
	public String GetRawPak() {
		return GetAssetPath() + mApkGameDefineVersion + ".zip";
	}

	public String GetRawPakInApk() {
		return mApkGameDefineVersion + ".zip";
	}

	public String GetVersion() {
		return mVersion;
	}

	/**
	 * Deletes the extracted assets folder and both version files, then resets both versions to the
	 * APK's define. NeedUpdate stays false until a new server list is parsed.
	 */
	public void RemoveOldVersion() {
		File file = new File(GetAssetPath() + "assets");
		VersionUtil.DeleteFolder(file);
		file = new File(GetDataPath() + sFileList);
		if (file.isFile())
			file.delete();
		file = new File(GetDataPath() + sVersion);
		if (file.isFile())
			file.delete();
		FixVersion();
	}

	void FixVersion() {
		mVersion = mApkGameDefineVersion;
		mNewVersion = mApkGameDefineVersion;
	}

	// 删除remove.txt中列出的文件，然后删除remove.txt
	public void RemoveList() {
		try {
			File file = new File(GetRootPath() + sRemoveList);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				BufferedReader breader = new BufferedReader(new InputStreamReader(fis));
				while (true) {
					String l = breader.readLine();
					if (l == null)
						break;
					// Each line is a path relative to the root. Entries that are missing are
					// skipped, and remove.txt is deleted only after every line has been read.
					File f = new File(GetRootPath() + l);
					if (f.exists())
						f.delete();
				}
				breader.close();
				fis.close();
				file.delete();
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
		}
	}
	
	public void RemoveApk(){
		// Targets the installer named after the currently installed APK version in the root path.
		File file = new File(GetApkPath());
		if(file.exists())
			file.delete();
	}
}
