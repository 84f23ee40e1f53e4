/*
 * Checked exception with no message or fields; its type alone carries the meaning.
 */
package com.cm.update;

/**
 * apk里没有数据包，sd卡上也没有数据：需要安装完整的apk
 */
public class UpdateApkException extends Exception {
	private static final long serialVersionUID = 1L;
}
