/*
 * Writes a download into a ".tmp" file beside the target name and renames it to the target only in
 * Succeed. The partial file is opened for appending, so a restarted download continues after the
 * bytes an earlier run left. GetPosition turns the partial file's length into the offset to resume
 * from. Exist therefore counts only finished files, and Delete clears both names.
 */
package com.cm.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 可续传的下载文件：先写到filename旁边的临时文件，下载完成后改名为filename
 */
public class ContinueFile {

	private static final String sPartial = ".tmp";

	private final File mFile;
	private final File mPartial;
	private final FileOutputStream mStream;

	public ContinueFile(String filename) throws IOException {
		mFile = new File(filename);
		mPartial = new File(filename + sPartial);
		mPartial.getParentFile().mkdirs();
		// Append mode keeps any earlier partial bytes. With 100 bytes already on disk, GetPosition
		// returns 100 and new writes go after them.
		mStream = new FileOutputStream(mPartial, true);
	}

	public int GetPosition() {
		return (int) mPartial.length();
	}

	public boolean WriteData(byte[] data, int len) {
		try {
			mStream.write(data, 0, len);
			return true;
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
			return false;
		}
	}

	public void Succeed() {
		try {
			mStream.close();
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
		}
		mFile.delete();
		mPartial.renameTo(mFile);
	}

	// 只有下载完成的文件才算存在
	public static boolean Exist(String filename) {
		return new File(filename).isFile();
	}

	public static void Delete(String filename) {
		new File(filename).delete();
		new File(filename + sPartial).delete();
	}
}
