/*
 * Progress and outcome reports for unpacking, used by DataExtractor and
 * VersionUtil.ExtractAssetToSD.
 */
package com.cm.update;

public interface IExtractorCallback {
	void ProgressFileCallback(String filename);

	void ProgressCallback(int now, int max);

	void FinishCallback();

	void ErrorCallback(String msg);
}
