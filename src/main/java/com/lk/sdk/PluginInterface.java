/*
 * Concrete channel plugin that binds BasePluginInterface to PlatformState and forwards each
 * abstract operation to the PlatformState singleton. Its generic argument is what
 * setMessageObjName reflects on to find PlatformState.getInstance.
 */
package com.lk.sdk;

/**
 * 给百度项目提供，只留百度渠道方法
 */
public class PluginInterface extends BasePluginInterface<PlatformState> {

	private static PluginInterface instance;

	/**
	 * Created lazily; Unity code reaches the plugin through getInstance.
	 */
	public static PluginInterface getInstance() {

		if (null == instance) {
			instance = new PluginInterface();
		}
		return instance;
	}

	public void pay(String orderID, String amount, String customInfo,
			String productName, String productDesc, String productID,
			String rate, String notifyURL, String ext) {
		// Arguments are reordered: orderID goes to code, customInfo to ext, and amount to
		// feeAmt.
		PlatformState.getInstance().pay(rate, productName, orderID,
				customInfo, amount, productDesc);
	}

	public void logout(String mCallbackMethodName) {
		PlatformState.getInstance().logout();
	}

	/**
	 * Notifies the game it is leaving the platform before the SDK is destroyed.
	 */
	public void deinit() {
		PlatformState.getInstance().onLeavePlatform();
		PlatformState.getInstance().destory();
	}

	/**
	 * The screenOrientation argument is ignored.
	 */
	public void userCenter(String screenOrientation) {
		PlatformState.getInstance().userCenter();
	}

	protected void onInit(String info) {
		PlatformState.getInstance().init();
	}

	public void login(String mCallbackMethodName) {
		PlatformState.getInstance().login();
	}

}
