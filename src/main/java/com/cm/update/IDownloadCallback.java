/*
 * Calls that WWWDownload makes from its download thread; the two boolean methods let the receiver
 * stop a download.
 */
package com.cm.update;

public interface IDownloadCallback {
	// 连接之前调用，返回false放弃下载
	boolean ConnectCallback(WWWDownload down);

	// 每读到一段数据调用，返回false放弃下载
	boolean ReadCallback(byte[] data, int len);

	void ProgressCallback(int read_len, int size, long now_time, long start_time);

	void DoneCallback(String url);

	void ErrorCallback(String url, String error);
}
