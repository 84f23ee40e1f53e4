/*
 * Downloads a URL over HttpURLConnection on a thread started by the constructor. Each chunk goes
 * to IDownloadCallback.ReadCallback, which is where the data is written. ConnectCallback receives
 * this object before mPosition is read, which is the window for SetContinue to set a resume
 * offset; a non-zero offset becomes a Range header. Each run reports its end through DoneCallback
 * or ErrorCallback, and the connection is disconnected in finally.
 */
package com.cm.update;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在自己的线程里下载url，通过IDownloadCallback通知进度和结果
 */
public class WWWDownload implements Runnable {

	private final String mUrl;
	private final IDownloadCallback mCallback;
	private int mPosition = 0;

	public WWWDownload(String url, IDownloadCallback callback) {
		mUrl = url;
		mCallback = callback;
		new Thread(this).start();
	}

	// 断点续传：从position开始下载
	public void SetContinue(int position) {
		mPosition = position;
	}

	@Override
	public void run() {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(mUrl).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			if (!mCallback.ConnectCallback(this)) {
				mCallback.ErrorCallback(mUrl, " connect canceled");
				return;
			}
			if (mPosition > 0)
				con.setRequestProperty("Range", "bytes=" + mPosition + "-");

			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				mCallback.ErrorCallback(mUrl, " http " + code);
				return;
			}

			// Totals include the resume offset. Resuming at 100 with a 900-byte body gives a size
			// of 1000, and progress starts at 100.
			int size = mPosition + con.getContentLength();
			int read_len = mPosition;
			long start_time = System.currentTimeMillis();
			byte[] buffer = new byte[16 * 1024];
			InputStream is = con.getInputStream();
			int len;
			while ((len = is.read(buffer)) > 0) {
				if (!mCallback.ReadCallback(buffer, len)) {
					is.close();
					mCallback.ErrorCallback(mUrl, " write failed");
					return;
				}
				read_len += len;
				mCallback.ProgressCallback(read_len, size, System.currentTimeMillis(), start_time);
			}
			is.close();
			mCallback.DoneCallback(mUrl);
		} catch (Exception e) {
			mCallback.ErrorCallback(mUrl, " " + e);
		} finally {
			if (con != null)
				con.disconnect();
		}
	}
}
