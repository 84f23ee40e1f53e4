/*
 * Unpacks a zip under a root directory on a thread started by the constructor, so the caller
 * returns at once and learns the outcome only through IExtractorCallback, on that worker thread.
 * Every entry, directories included, raises a counter reported as ProgressCallback(now, max),
 * where max is the entry count; a zip with one folder and two files reports 1/3, 2/3, 3/3. Files
 * also report their name. An IOException ends the run with ErrorCallback and no FinishCallback.
 */
package com.cm.update;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 在自己的线程里把zip解压到rootDir
 */
public class DataExtractor implements Runnable {

	private final String mZip;
	private final String mRootDir;
	private final IExtractorCallback mCallback;

	public DataExtractor(String zip, String rootDir, IExtractorCallback callback) {
		mZip = zip;
		mRootDir = rootDir;
		mCallback = callback;
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			ZipFile zip = new ZipFile(mZip);
			int max = zip.size();
			int now = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(mRootDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					VersionUtil.CopyStream(zip.getInputStream(entry), out);
					mCallback.ProgressFileCallback(entry.getName());
				}
				mCallback.ProgressCallback(++now, max);
			}
			zip.close();
			mCallback.FinishCallback();
		} catch (IOException e) {
			mCallback.ErrorCallback(mZip + " " + e);
		}
	}
}
